/*
 * Opens a fresh TCP connection to the server address stored in MyData on the scanner port,
 * collects reply lines until a closing RESPONSE tag or end of stream, and parses the text into a
 * RemoteInfo. For a connected reply it fills a missing MAC from the IP and a missing SSID from the
 * MAC, stores the result on the shared MyData and hands the SSID to the listener. Every failure
 * path reports null to the listener instead. An empty reply also posts a warning dialog to the
 * activity's UI thread, but only when the six-argument constructor enabled it. The socket is
 * closed both before connecting and in the finally block.
 */
package com.jalledor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.jalledor.MyData;
import com.jalledor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.SocketFactory;

/**
 * The connect and reads in run block, which is why showFailedDialog posts its dialog through
 * runOnUiThread instead of building it on this thread.
 */
public class TestThread extends Thread {
    private static final boolean isDebug = false;

    private final static String TAG = "TestThread";

    /**
     * Holds the last dialog shown by showFailedDialog; it is assigned on the UI thread.
     */
    private AlertDialog dialog;
    private Activity activity;
    private Context context;

    private Socket testSocket;
    private MyData my;

    /**
     * The three-argument constructor leaves this false and listener null, so that form shows no
     * dialog and calls back no one.
     */
    private boolean isShowDialog;
    private OnTaskCompleted listener;
    /**
     * Multiplier for the dialog's title height and text sizes; it stays zero with the short
     * constructor, where the dialog is never shown.
     */
    private double scaleFont;

    public TestThread(MyData my, Activity activity, Context context) {
        this.my = my;
        this.activity = activity;
        this.context = context;
    }

    public TestThread(MyData my, Activity activity, Context context, OnTaskCompleted listener, boolean isShowDialog, double scaleFont) {
        this.my = my;
        this.activity = activity;
        this.context = context;
        this.listener = listener;
        this.isShowDialog = isShowDialog;
        this.scaleFont = scaleFont;
    }

    @Override
    public void run() {
        try {
            StringBuilder msg;

            // Closes any socket left by an earlier run of this object before replacing the
            // reference.
            closeSocket();
            testSocket = SocketFactory.getDefault().createSocket();
            SocketAddress socketAddress = new InetSocketAddress(my.getServerIP(), MyData.SCANNER_PORT);
            // The connect waits at most 2000 ms; later reads use MyData.SOCKET_TIMEOUT, and when
            // that expires the SocketTimeoutException is an IOException and is handled by the
            // catch below.
            testSocket.connect(socketAddress, 2000);
            testSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);

            if (testSocket.isConnected()) {

                // ********************************************************************************************************
                // Read Response
                // ********************************************************************************************************
                InputStream is = testSocket.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                String line;
                msg = new StringBuilder();

                // Lines are joined without separators, so "<RESPONSE>", "x", "</RESPONSE>" reach
                // RemoteInfo as "<RESPONSE>x</RESPONSE>"; the end tag must fill the whole line, in
                // any case, and otherwise the loop runs until end of stream.
                while ((line = br.readLine()) != null) {
                    msg.append(line);

                    if (line.equalsIgnoreCase("</RESPONSE>")) {
                        testSocket.shutdownInput();
                        break;
                    }
                }

                // Empty when the server closed the connection without sending a line.
                if (msg.length() <= 0 || msg.equals("")) {
                    Log.e(TAG, "no response on remote server port " + MyData.SCANNER_PORT);
                    showFailedDialog(context.getString(R.string.CONNECTION_FAILED), scaleFont);
                    if (listener != null)
                        listener.onTaskCompleted(null);
                } else {

                    RemoteInfo remoteInfo = new RemoteInfo(msg.toString());

                    // With my null, a non-empty reply is parsed but the listener is never called.
                    if (my != null) {
                        if (remoteInfo.isConnected()) {
                            // The IP comes from the address that was connected to, not from the
                            // reply; the defaults chain, so with no MAC and no SSID both end up
                            // equal to the IP.
                            remoteInfo.setIP(my.getServerIP());
                            // Set default value
                            if (remoteInfo.getMAC() == null)
                                remoteInfo.setMAC(remoteInfo.getIP());
                            // Set default value
                            if (remoteInfo.getSSID() == null)
                                remoteInfo.setSSID(remoteInfo.getMAC());

                            my.remoteInfo = remoteInfo;
                            if (listener != null)
                                listener.onTaskCompleted(remoteInfo.getSSID());
                        } else if (listener != null) {
                            listener.onTaskCompleted(null);
                        }
                    }
                }
            }

        } catch (SocketException se) {
            // SocketException is a subclass of IOException, so it has to be caught first; both
            // branches log and report null.
            if (se != null && se.getMessage() != null)
                Log.d(TAG, se.getMessage());
            if (listener != null)
                listener.onTaskCompleted(null);


        } catch (IOException ioe) {
            if (ioe != null && ioe.getMessage() != null)
                Log.d(TAG, ioe.getMessage());
            if (listener != null)
                listener.onTaskCompleted(null);
        } finally {
            // Runs on every path, after the listener has already returned.
            closeSocket();
        }
    }

    /**
     * Clears the reference without closing when the socket never connected; if close throws, the
     * reference stays set.
     */
    public void closeSocket() {
        if (testSocket != null) {
            try {
                if (testSocket.isConnected())
                    testSocket.close();
                testSocket = null;
            } catch (IOException ioe) {
                if (ioe != null && ioe.getMessage() != null)
                    Log.d(TAG, ioe.getMessage());

            }
        }
    }

    /**
     * Does nothing unless dialogs are enabled, an activity was given and it is not finishing; the
     * building happens later on the UI thread.
     */
    public void showFailedDialog(final String msg, final double scaleFont) {
        if (isShowDialog && activity != null) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);

                        // Sizes scale from fixed bases: with scaleFont 1.5 the title is 63 px high
                        // with text size 60, and the message text is 48 (setTextSize's default
                        // unit is sp).
                        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                                (int) (42 * scaleFont));
                        TextView tv_title = new TextView(context);
                        tv_title.setLayoutParams(params);
                        tv_title.setGravity(Gravity.CENTER);
                        tv_title.setText(R.string.WARNING);
                        tv_title.setTextSize((int) (40 * scaleFont));

                        MyAlertDialog.setCustomTitle(tv_title);
                        MyAlertDialog.setMessage(msg);
                        // Not cancelable, so only the Close button dismisses it.
                        MyAlertDialog.setCancelable(false);
                        MyAlertDialog.setNegativeButton(R.string.CLOSE,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog = MyAlertDialog.show();
                        // The message view exists only once show() has created the dialog, so it
                        // is looked up afterwards.
                        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
                        tv.setTextSize((int) (32 * scaleFont));
                        tv.setGravity(Gravity.CENTER);
                    }

                });
            }

        }
    }

}
