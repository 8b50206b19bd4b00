/*
 * Runs a one-shot connection check on the IntentService worker thread. For each intent it connects
 * to the host in the "ip" extra and the port in the "port" extra, sends a "ping" line and reads
 * one reply line. It then waits two seconds and closes the socket. The reply does not change what
 * happens next, and failures are only printed.
 */
package com.jalledor;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ConnectTestService extends IntentService {
    private static final String TAG = "ConnectTestService";
    private static final int SOCKET_TIMEOUT=4000;
    private static final boolean isDebug=false;

    public static final String NOTIFICATION = "com.jalledor";
    public static final String IP = "ip";
    public static final String PORT = "port";

    public ConnectTestService()
    {
        super("ConnectTestService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Socket socket = null;
        try{
            String hostname = workIntent.getStringExtra(IP);
            // Without a "port" extra, the port falls back to MyData.CHECK_PORT.
            int port=workIntent.getIntExtra(PORT, MyData.CHECK_PORT);
            SocketAddress sockaddr = new InetSocketAddress(hostname, port);
            socket = new Socket();            
            // connect gives up after SOCKET_TIMEOUT, 4000 ms, by throwing, and the IOException
            // handler prints it.
            socket.connect(sockaddr, SOCKET_TIMEOUT);
            BufferedReader reader= new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush is on, so println sends the line at once and the peer can answer before
            // readLine starts waiting.
            PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
            writer.println("ping");
            // No read timeout is set on the socket, so readLine waits until a full line arrives or
            // the peer closes the stream, which yields null.
            String recv= reader.readLine();

            if (recv == null) {
            }else if( recv != null && recv.equals("ok")) {
            }
            // Waits 2 seconds before closing. When an exception is thrown, closing the socket in
            // finally closes its streams as well.
            Thread.sleep(2000);
            reader.close();
            writer.close();
        }catch(InterruptedException ie){
            ie.printStackTrace();
        }catch (IOException i) {
            i.printStackTrace();
        }finally{
            try {
                // socket is still null only if the failure came before the Socket was created.
                if (socket != null) socket.close();
            } catch (IOException i) {
                i.printStackTrace();
            }
        }
    }
}
