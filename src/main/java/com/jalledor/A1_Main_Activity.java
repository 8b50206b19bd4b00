/*
 * Shows the files offered by a scanner reached over Wi-Fi, lets the user tick and download them,
 * and finds scanners on the local network. A GET_REMOTE_LIST message starts discovery: a TCP
 * listener thread accepts replies, which are parsed on the UI thread into RemoteInfo rows of a
 * picker dialog, while a UDP thread sends three broadcasts. Sync, download and connection-test
 * results all arrive in onTaskCompleted, which picks its branch from now_act, so now_act must be
 * set before each task starts. my.remote_file_list feeds the file list, and clicked_map maps
 * ticked rows to their URLs. Pausing or destroying the screen stops the threads and sockets.
 */
package com.jalledor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.AsyncDownloadTask;
import com.jalledor.tools.AsyncLoadTask;
import com.jalledor.tools.FilesXMLParser;
import com.jalledor.tools.MyFileInfo;
import com.jalledor.tools.OnTaskCompleted;
import com.jalledor.tools.RemoteInfo;
import com.jalledor.tools.TestThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A1_Main_Activity extends KeyEventActivity implements OnTaskCompleted{
	/**
	 * Filled with the server IP, this is the command handed to AsyncLoadTask to fetch the file
	 * listing.
	 */
	private final static String SYNC_FORMAT = "http://%s/:sda1:.xml:Sub";
	private final static String URL_FORMAT = "http://%s%s";
	/**
	 * The only message the handler handles; it shares the value 0 with SYNCHRONIZING, but one is a
	 * message code and the other a now_act state.
	 */
	private final static int GET_REMOTE_LIST = 0;
	/**
	 * Values of now_act, which onTaskCompleted switches on to tell which task called back.
	 */
	private static final int SYNCHRONIZING = 0;
	private static final int DOWNLOADING = 1;
	private static final int CONNECTING = 2;
	private static final String TAG = "A1_Main_Activity";
	/**
	 * Gates the logging, except one log line in AsyncSetTask.onPostExecute.
	 */
	private boolean isDebug = false;
	
	private FrameLayout fl_top_bar, fl_connect, fl_discover, fl_wifi, fl_btn, fl_download, fl_clear, fl_hint;
	private TextView tv_no_scanner, tv_ssid;
	private Velbetor_UI.CustomListView list, remoteListView;
	private MyListAdapter adapter;
	private MyRemoteListAdapter remoteListAdapter;
	private ArrayList<RemoteInfo> remoteInfoList;
	/**
	 * Key is the row position in my.remote_file_list and value is that row's download URL. It is
	 * cleared on sync and on discovery so old positions do not tick new rows.
	 */
	private HashMap<Integer, String> clicked_map;
	
	/**
	 * Set by runSyncTask, runDownloadTask and myResume, and reset to CONNECTING after a failed
	 * sync while periodic testing is on.
	 */
	private int now_act;
	private OnTaskCompleted listener;
	private AsyncLoadTask asyncLoadTask;
	private AsyncDownloadTask asyncDownloadTask;
	private AsyncSetTask asyncSetTask;
	private FilesXMLParser filesXMLParser;
	private DatagramSocket searchSocket;
	private ServerSocket serverSocket;
	private Thread searchThread, serverThread;
	private TestThread testThread;
	private ProgressDialog progressDialog, loadingDialog;
	private Dialog remoteListDialog;
	private Drawable draw_tick_on, draw_tick_off, draw_btn_unclick, draw_btn_click;
	private BitmapFactory.Options opts_tick;
	
	private Timer mTimer;
	/**
	 * Read from the launching intent. It is turned off for good once the user searches for or
	 * chooses a scanner.
	 */
	private boolean isPeriodicTesting;
	/**
	 * Volatile because the Timer thread reads it while the UI thread writes it.
	 */
	private volatile boolean isPaused;
	
	/**
	 * Built during field initialisation, which runs on the main thread, so this Handler delivers
	 * its messages on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case GET_REMOTE_LIST:{
					// Discovery needs a Wi-Fi connection; without one only an alert is shown.
					if(my != null && my.isConnected()){
						// A manual search replaces the periodic connection test, so the timer is
						// stopped here.
						if(isPeriodicTesting && mTimer != null){
							isPeriodicTesting = false;
							mTimer.cancel();
							mTimer = null;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tv_no_scanner.setVisibility(View.GONE);
							}
						});
						
						// An existing scanner list is cleared and dropped, and a missing one is
						// created. Replies then rebuild it in CommunicationThread.
						if(remoteInfoList != null){
							remoteInfoList.clear();
							remoteInfoList = null;
						}else remoteInfoList = new ArrayList<RemoteInfo>();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter still holds the old list object, now empty, so this
								// refresh shows no rows.
								remoteListAdapter.notifyDataSetChanged();
							}
						});
						
						// Ticked positions would point at the wrong rows once the file list is
						// rebuilt.
						if(clicked_map != null) clicked_map.clear();
						if(my != null && my.remote_file_list != null){
							fl_btn.setVisibility(View.GONE);
							my.remote_file_list.clear();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
						
						// The picker dialog is shown first, then the loading dialog over it.
						// SearchThread later dismisses the loading dialog.
						if(remoteListDialog != null) remoteListDialog.show();
						if(loadingDialog != null) loadingDialog.show();
						
						// In direct mode the device is not on an access point. The user is warned,
						// but the search still goes ahead.
						if(my.isDirectMode()){
							runOnUiThread(new Runnable() {
								public void run() {
									showMyAlertDialog(true, getString(R.string.NOT_CONNECT_TO_AN_AP), null);
								}
							});
						}
						
						// The TCP listener is started before the broadcasts so that scanners
						// answering them have a socket to connect to. Any earlier listener and
						// broadcaster are stopped first so their ports are free to bind again.
						stopServerThread();
						serverThread = new Thread(new ServerThread());
						serverThread.start();
						if(isDebug) Log.e(TAG, "TCP Listen");
						
						stopSearchThread();
						searchThread = new Thread(new SearchThread());
						searchThread.start();
						if(isDebug) Log.e(TAG, "UDP broadcast");
					}else{
						showMyAlertDialog(true, getString(R.string.WIFI_IS_NOT_EXIST), null);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Loads the drawables and reads the intent extra, so it must run before myCreateView builds
	 * any views. With periodic testing on, it also starts a timer that fires at once and then
	 * every 3000 ms.
	 */
	private void init(){
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.btn_check_on);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.btn_check_off);
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		opts_tick = ui.getImageWH(R.drawable.btn_check_off, false);
		listener = this;
		isPeriodicTesting = getIntent().getBooleanExtra("isPeriodicTesting", false);
		
		clicked_map = new HashMap<Integer, String>();
		filesXMLParser = new FilesXMLParser(activity, context);
		remoteInfoList = new ArrayList<RemoteInfo>();
		
		// The MAC and SSID are only looked up for logging.
		String mac = my.getMAC(my.getServerIP());
		if(isDebug) Log.e(TAG, "MagicScan MAC: " + mac);
		if(isDebug) Log.e(TAG, "MagicScan SSID: " + my.getSSID(mac));
		
		if(isPeriodicTesting){
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Every 3 seconds the connection test is restarted, but only while the
					// activity is in the CONNECTING state. The timer is cancelled once a scanner
					// is chosen or a list is requested; it does nothing while the screen is paused.
					if(isPeriodicTesting && now_act == CONNECTING && !isPaused){
						stopTestThread();
						testThread = new TestThread(my, activity, context, listener, false, 0);
						testThread.start();
					}
				}
			}, 0, 3000);
		}
	}
	
	/**
	 * Builds the top bar, the file list, the hint, the bottom Clear/Download bar, the scanner
	 * picker dialog and two progress dialogs.
	 */
	@Override
	void myCreateView() {
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		//top bar
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		// Tapping this button re-syncs the file list from the current server.
		fl_connect = ui.createFrameLayout(fl_top_bar, 0, 50, 50, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0);
		fl_connect.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.connect_btn));
		fl_connect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(my != null && my.isConnected()){
					if(my.remote_file_list != null){
						my.remote_file_list.clear();
						adapter.notifyDataSetChanged();
					}
					if(clicked_map != null) clicked_map.clear();
					if(isDebug) Log.e(TAG, " server ip: " + my.getServerIP());
					fl_hint.setVisibility(View.GONE);
					// runSyncTask sets now_act to SYNCHRONIZING before the task runs, so the
					// result reaches the sync branch of onTaskCompleted.
					runSyncTask(String.format(SYNC_FORMAT, my.getServerIP()));
				}
			}
		});
		
		fl_wifi = ui.createFrameLayout(fl_top_bar, 0, 60, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT, 75, 0, 0, 0);
		fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
		
		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.CONNECTION_STATUS), 24, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		
		tv_ssid = ui.createTextView(fl_top_bar, 0, my.isConnected() ? my.getSSID() : getString(R.string.NOT_CONNECT_TO_A_WIFI), 18, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 45, 0, 0);
		String notConnect = getString(R.string.NOT_CONNECT_TO_A_WIFI);
		if(isDebug) Log.e(TAG, "notConnect len: " + notConnect.length());
		// The size is chosen from the length of the not-connected text, even when an SSID is
		// shown. For example, 30 characters give 18 × scaleFont, 20 give 19 × scaleFont and 10
		// give 20 × scaleFont.
		if(notConnect.length() > 25){
			tv_ssid.setTextSize(18 * ui.scaleFont);
		}else if(notConnect.length() > 15){
			tv_ssid.setTextSize(19 * ui.scaleFont);
		}else{
			tv_ssid.setTextSize(20 * ui.scaleFont);
		}
		tv_ssid.setTypeface(my.font_face);
		tv_ssid.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_discover = ui.createFrameLayout(fl_top_bar, 0, 58, 52, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 10, 0);
		fl_discover.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.search));
		fl_discover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the same discovery as the dialog's refresh button.
				handler.sendEmptyMessage(GET_REMOTE_LIST);
			}
		});
		
		//list
		adapter = new MyListAdapter(context);
		list = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, adapter, ViewGroup.LayoutParams.FILL_PARENT, 760, 0, null, 0, Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85, 0, 0,
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row may be gone if the list was cleared between drawing and the click.
					if(my != null && my.remote_file_list != null && position < my.remote_file_list.size()){
						MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder)view.getTag();
						// Index 2 of the holder is the tick image created in
						// MyListAdapter.myView_create.
						ImageView iv = (ImageView)holder.v[2];
						if(isDebug) Log.e(TAG, "click position: " + position);
						// A second tap on a ticked row unticks it.
						if(clicked_map.containsKey(position)){
							clicked_map.remove(position);
							iv.setBackgroundDrawable(draw_tick_off);
						}else{
							clicked_map.put(position, my.remote_file_list.get(position).getURL());
							iv.setBackgroundDrawable(draw_tick_on);
						}
					}
				}
		}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		
		//hint
		fl_hint = ui.createFrameLayout(main, R.drawable.please_click, 0, 0, Gravity.TOP | Gravity.LEFT, 0, 67, 0, 0);
		// The hint is shown only while there are no files to list.
		fl_hint.setVisibility((my != null && my.remote_file_list != null && my.remote_file_list.size() > 0) ? View.GONE: View.VISIBLE);
		TextView tv_hint = ui.createTextView(fl_hint, 0, getString(R.string.PLEASE_CLICK), 18, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 5, 0, 0);
		tv_hint.setTypeface(my.font_face);
		
		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg, 0, 0, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 79);
		// The Clear/Download bar appears only when the list has files.
		fl_btn.setVisibility(adapter.getCount() > 0 ? View.VISIBLE: View.GONE);
		fl_clear = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 0, 0, 60, 0);
		fl_clear.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both buttons act on ACTION_DOWN. They return true to consume the gesture, which
				// is what lets ACTION_UP arrive and restore the normal background.
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: {
						if(my != null && my.remote_file_list != null){
							if(isDebug) Log.e("A1", "clear");
							my.remote_file_list.clear();
							adapter.notifyDataSetChanged();
						}
						fl_clear.setBackgroundDrawable(draw_btn_click);
						fl_btn.setVisibility(View.GONE);
						break;
					}
					case MotionEvent.ACTION_UP:{
						fl_clear.setBackgroundDrawable(draw_btn_unclick);
						break;
					}
				}
				return true;
			}
		});
		TextView tv_clear = ui.createTextView(fl_clear, 0, getString(R.string.CLEAR_LIST), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_clear.setTypeface(my.font_face);
		
		fl_download = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 95, 0, 0, 0);
		fl_download.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: {
						fl_download.setBackgroundDrawable(draw_btn_click);
						ArrayList<String> urls = new ArrayList<String>();
						// The URLs come out in HashMap order, not in list order.
						if(clicked_map.size() > 0){
							for(Map.Entry<Integer, String> entry : clicked_map.entrySet()){
								if(isDebug) Log.e(TAG, "Click key: " + String.valueOf(entry.getKey()) + " value: " + entry.getValue());
								urls.add(entry.getValue());
							}
							runDownloadTask(urls.toArray(new String[urls.size()]));
						}else{
							showMyAlertDialog(true, getString(R.string.PLEASE_SELECT_FILE), null);
						}
						break;
					}
					case MotionEvent.ACTION_UP:{
						fl_download.setBackgroundDrawable(draw_btn_unclick);
						break;
					}
				}
				return true;
			}
		});
		TextView tv_download = ui.createTextView(fl_download, 0, getString(R.string.DOWNLOAD), 20, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_download.setTypeface(my.font_face);
		
		createBottom(main);
		createRemoteListDialog();
		
		// Created here with the SYNCHRONIZING message; it cannot be cancelled by the user.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.SYNCHRONIZING));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		
		// Shown during discovery and dismissed by SearchThread, by a bind failure or by myPause.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
	}

	@Override
	void myChangeView(boolean isLandscape) {
	}
	
	/**
	 * An AsyncTask can execute only once, so each sync makes a new one after cancelling the
	 * previous task.
	 */
	private void createSyncTask(){
		closeSyncTask();
		asyncLoadTask = new AsyncLoadTask(context, this);
	}
	
	private void runSyncTask(String cmd){
		if(cmd != null){
			now_act = SYNCHRONIZING;
			createSyncTask();
			asyncLoadTask.execute(cmd);
		}
	}
	
	/**
	 * cancel(true) may interrupt the running task. If the task had already finished, isCancelled
	 * is false and the reference is kept, but createSyncTask overwrites it anyway.
	 */
	private void closeSyncTask(){
		if(asyncLoadTask != null){
			asyncLoadTask.cancel(true);
			if(asyncLoadTask.isCancelled()){
				asyncLoadTask = null;
			}
		}
	}
	
	private void createDownloadTask(){
		closeDownloadTask();
		asyncDownloadTask = new AsyncDownloadTask(context, my, this);
	}
	
	/**
	 * now_act is set before execute so the callback takes the DOWNLOADING branch.
	 */
	private void runDownloadTask(String[] urls){
		if(urls != null){
			now_act = DOWNLOADING;
			createDownloadTask();
			asyncDownloadTask.execute(urls);
		}
	}
	
	private void closeDownloadTask(){
		if(asyncDownloadTask != null){
			asyncDownloadTask.cancel(true);
			if(asyncDownloadTask.isCancelled()){
				asyncDownloadTask = null;
			}
		}
	}
	
	/**
	 * Closing the socket makes a pending send fail, and the interrupt breaks the one-second sleep
	 * between broadcasts, which ends the thread through InterruptedException.
	 */
	private void stopSearchThread(){
		if(searchThread != null){
			if(searchSocket != null && !searchSocket.isClosed()){
				searchSocket.close();
				searchSocket = null;
			}
			searchThread.interrupt();
			searchThread = null;
		}
	}
	
	/**
	 * Closing the server socket makes the blocked accept throw, which ends ServerThread's loop.
	 * The interrupt covers the gap before accept is reached.
	 */
	private void stopServerThread(){
		if(serverThread != null){
			if(serverSocket != null && !serverSocket.isClosed()){
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					serverSocket = null;
				}
			}
			
			serverThread.interrupt();
			// close() only wakes a thread blocked in accept; port 2502 is free once that thread has
			// ended, so the next listener waits for it.
			try {
				serverThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			serverThread = null;
		}
	}
	
	/**
	 * Binds the UDP port, sends three broadcast probes one second apart, each from its own short
	 * thread, then posts the end of the search to the UI thread. A bind failure is reported to the
	 * user; other errors are only logged.
	 */
	private class SearchThread implements Runnable{
		private int i;
		public void run() {
			try{
				if(searchSocket != null){
					searchSocket.close();
					searchSocket = null;
				}
				// Throws BindException if the port is already held, for example by a search that
				// has not yet closed its socket.
				searchSocket = new DatagramSocket(MyData.UDP_SERVER_PORT);
				searchSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);
				searchSocket.setBroadcast(true);
				if(isDebug) Log.e(TAG, "broadcast : " + "255.255.255.255");
				for(i=0; i<3; i++){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								DatagramPacket packet = new DatagramPacket("SearchMagicSacn".getBytes(),"SearchMagicSacn".length(), InetAddress.getByName(MyData.BROADCAST_IP),MyData.UDP_SERVER_PORT);
								if(searchSocket != null){
									searchSocket.send(packet);
									if(isDebug) Log.e(TAG, "send udp broadcast " + i);
								}
							}catch (UnknownHostException e) {
								e.printStackTrace();
								if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
							}catch (IOException e) {
								e.printStackTrace();
								if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
							}
						}
					}).start();
					
					Thread.sleep(1000);
				}
				
				// Probes go out at 0, 1 and 2 s and the loop ends at 3 s, so this runs about 6 s
				// after the search started. It shows "no scanner" only if no reply has been added
				// by then.
				handler.postDelayed(new Runnable() {
					public void run() {
						if(loadingDialog != null && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						
						if(remoteInfoList == null || remoteInfoList.size() == 0){
							tv_no_scanner.setText(R.string.NO_SCANNER);
							tv_no_scanner.setVisibility(View.VISIBLE);
						}
					}
				}, 3000);
				
				if(searchSocket != null){
					searchSocket.close();
				}
				
			}catch (InterruptedException e) {
				e.printStackTrace();
				if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
			}catch (BindException e) {
				// Port 2501 is taken: nothing is sent, so the loading dialog goes and the search is shown as failed.
				handler.post(new Runnable() {
					public void run() {
						if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
						showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
					}
				});
			}catch (SocketException e) {
				e.printStackTrace();
				if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Accepts connections on MyData.TCP_SERVER_PORT and hands each one to its own
	 * CommunicationThread, so the listener returns to accept at once.
	 */
	private class ServerThread implements Runnable{
		@Override
		public void run() {
			Socket socket = null;
			try {
				serverSocket = new ServerSocket(MyData.TCP_SERVER_PORT);
				if(isDebug) Log.e(TAG, "TCP " + serverSocket.getLocalPort() + " listening...");
				
				// The loop ends when this thread is interrupted, or when stopServerThread closes
				// the socket and accept throws.
				while (!Thread.currentThread().isInterrupted()) {
					if(isDebug) Log.e(TAG, "wait accept...");
					socket = serverSocket.accept();
					
					if(isDebug) Log.e(TAG, "accept: " + socket.getInetAddress().toString());
					CommunicationThread commThread = new CommunicationThread(socket);
					new Thread(commThread).start();
				}
				
				if(serverSocket != null) serverSocket.close();
			} catch (SocketTimeoutException ste) {
				if(isDebug && ste != null && ste.getMessage() != null) Log.e(TAG, "socket timeout : " + ste.getMessage());
			} catch (BindException be) {
				// Port 2502 is taken: no reply can come back, so the search is shown as failed.
				runOnUiThread(new Runnable() {
					public void run() {
						showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
					}
				});
			} catch (IOException e) {
				if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
			} 
		}
	}
	
	/**
	 * Reads one scanner's whole reply until the peer closes the connection, then adds it to the
	 * picker list on the UI thread.
	 */
	private class CommunicationThread implements Runnable {
		private Socket socket;
		private StringBuilder builder;
		
		public CommunicationThread(Socket clientSocket) {
			this.socket = clientSocket;
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				
				builder = new StringBuilder();
				
				while((line = reader.readLine()) != null){
					if(line.endsWith("<IP>")){
						line = line.substring(0, line.lastIndexOf("<IP>")) + "</IP>";
					}
					
					if(line.endsWith("<Version>")){
						line = line.substring(0, line.lastIndexOf("<Version>")) + "</Version>";
					}
					
					if(isDebug) Log.e(TAG, "line: " + line);
					builder.append(line);
				}
				
				if(remoteInfoList == null) remoteInfoList = new ArrayList<RemoteInfo>();
				// The lock covers only posting the Runnable. The list itself is read and changed
				// inside that Runnable on the UI thread.
				synchronized(remoteInfoList){
					if(isDebug) Log.e(TAG, "remoteInfoList: " + remoteInfoList.size());
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// builder is read only here, after the reading loop is done, so the
							// posted Runnable sees the complete reply.
							RemoteInfo info = new RemoteInfo(builder.toString());
							// Refresh or Cancel may have nulled the list since this was queued.
							if(remoteInfoList == null) remoteInfoList = new ArrayList<RemoteInfo>();
							
							// Replies without a MAC, or with a MAC already listed, are dropped, so
							// the three broadcasts do not produce duplicate rows.
							if(info.getMAC() != null && !isDuplicateRemoteInfo(info.getMAC())){
								remoteInfoList.add(info);
							}
							
							if(remoteInfoList.size() > 0){
								tv_no_scanner.setVisibility(View.GONE);
							}
							
							// The list object may have been replaced since the adapter was built,
							// so the adapter is pointed at the current one.
							remoteListAdapter.setList(remoteInfoList);
							remoteListAdapter.notifyDataSetChanged();
						}
					});
				}
			} catch (IOException e) {
				if(isDebug && e != null && e.getMessage() != null) Log.d(TAG, e.getMessage());
			} finally {
				try {
					// The connection is closed whether reading succeeded or failed.
					if(socket != null) socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only interrupts the thread and drops the reference. myPause also closes the test socket.
	 */
	private void stopTestThread(){
		if(testThread != null){
			testThread.interrupt();
			testThread = null;
		}
	}
	
	/**
	 * getCount reads my.remote_file_list live, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyListAdapter extends MyBaseAdapter{
		public MyListAdapter(Context context){
			super(context, R.layout.main, R.id.mainlayout);
		}
		@Override
		public int getCount() {
			return (my != null && my.remote_file_list != null) ? my.remote_file_list.size(): 0;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Index 0 is the row frame, 1 the file name and 2 the tick image.
			holder.v = new View[3];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, FrameLayout.LayoutParams.MATCH_PARENT, 70, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0);
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, "", 26, 550, FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, 10, 20, 0, 0);
			((TextView)holder.v[1]).setTypeface(my.font_face);
			
			holder.v[2] = ui.createImageView((FrameLayout)holder.v[0], 1, R.drawable.btn_check_off, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 15, 0, null);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			FrameLayout fl_main = (FrameLayout)holder.v[0];
			TextView tv_name = (TextView)holder.v[1];
			ImageView iv_tick = (ImageView)holder.v[2];
			
			if(my != null && my.remote_file_list != null && position < my.remote_file_list.size()){
				String path = my.remote_file_list.get(position).getAbsolutePath();
				// The shown name drops the first five characters of the stored path.
				tv_name.setText(path.substring(5));
				iv_tick.setBackgroundDrawable(clicked_map.containsKey(position) ? draw_tick_on: draw_tick_off);
				
				// A row is 70 units high, or 160 for the last row, plus 40 for each full 38
				// characters of path. For example, an 80-character path gives 70 + 2 × 40 = 150,
				// or 240 on the last row.
				int row_height = 70;
				if(getCount() > 0 && position == getCount()-1){
					row_height = 160;
				}
				
				if(path.length() > 38){
					row_height += (path.length() / 38) * 40;
				}
				
				set_object_width_height_gravity_position(fl_main, 0, FrameLayout.LayoutParams.MATCH_PARENT, row_height, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0, 0, 0, null, 0);
				
				// On the taller last row the tick is pinned to the top rather than centred.
				if(getCount() > 0 && position == getCount()-1){
					set_object_width_height_gravity_position(iv_tick, 0, opts_tick.outWidth, opts_tick.outHeight, Gravity.TOP | Gravity.RIGHT, 0, 15, 15, 0, null, 0);
				}else{
					set_object_width_height_gravity_position(iv_tick, 0, opts_tick.outWidth, opts_tick.outHeight, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 15, 0, null, 0);
				}
			}
		}
	}
	
	/**
	 * Holds a reference to the list it was given. When the activity replaces remoteInfoList,
	 * setList must be called to show the new one.
	 */
	private class MyRemoteListAdapter extends MyBaseAdapter{
		private ArrayList<RemoteInfo> infoList;
		
		public MyRemoteListAdapter(Context context, ArrayList<RemoteInfo> list){
			super(context, R.layout.main, R.id.mainlayout);
			infoList = list;
		}
		
		@Override
		public int getCount() {
			return infoList != null ? infoList.size(): 0;
		}
		
		public void setList(ArrayList<RemoteInfo> list){
			infoList = list;
			if(list != null && isDebug) Log.e(TAG, "info size: " + infoList.size());
			remoteListAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[2];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, 400, 60, Gravity.CENTER, 0, 0, 0, 0);
			// The text set here is a placeholder; myView_setting replaces it with the scanner's
			// SSID.
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, getString(R.string.SELECT_ALL), 30, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 3);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_name = (TextView)holder.v[1];
			
			if(infoList != null && position < infoList.size()){
				tv_name.setText(infoList.get(position).getSSID());
			}
		}
	}
	
	/**
	 * UI changes are posted with runOnUiThread, so this method works whichever thread calls it.
	 */
	@Override
	public void onTaskCompleted(String result) {
		switch(now_act){
			case SYNCHRONIZING:{
				// The file list is rebuilt only when the result is non-null, the task has finished
				// and the HTTP status is 200.
				if(my != null && my.remote_file_list != null && result != null && asyncLoadTask != null && asyncLoadTask.isFinished() && asyncLoadTask.getHTTPStatus() == HttpURLConnection.HTTP_OK){
					filesXMLParser.resetPaths();
					filesXMLParser.readXML(result, "utf-8");
					
					// The list is locked while it is cleared and refilled.
					synchronized(my.remote_file_list){
						my.remote_file_list.clear();
						if(my.getServerIP() != null){
							for(String path: filesXMLParser.getPaths()){
								if(isDebug) Log.e(TAG, "path: " + path +
										" MimeType: " + Unity.getFileMimeType(path) +
										" fileType: " + Unity.getFileType(path) +
										" ext: " + Unity.getFileExtension(path).equalsIgnoreCase("jpg"));
								
								Unity.fileType type = Unity.getFileType(path);
								// Only PDFs and .jpg images are kept: "/d/a.jpg" is listed, while
								// "/d/b.png" and "/d/c.txt" are dropped.
								if(type == Unity.fileType.PDF || (type == Unity.fileType.IMG && Unity.getFileExtension(path).equalsIgnoreCase("jpg"))){
									String url = String.format(URL_FORMAT, my.getServerIP(), path);
									MyFileInfo info = new MyFileInfo(Unity.getFileNameAndExtension(url));
									info.setAbsolutePath(path);
									info.setURL(url);
									info.setFileType(Unity.getFileType(url));
									my.remote_file_list.add(info);
								}
							}
						}
						
						// Sorting happens before the adapter refresh, so row positions, and the
						// positions stored in clicked_map, follow path order.
						MyData.sortFileListByPath(my.remote_file_list);
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								fl_btn.setVisibility(adapter.getCount() > 0 ? View.VISIBLE: View.GONE);
							}
						});
					}
				}else if(result != null && asyncLoadTask != null && asyncLoadTask.getHTTPStatus() != HttpURLConnection.HTTP_OK){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
						}
					});
					if(isPeriodicTesting){
						now_act = CONNECTING;
					}
				}
				break;
			}
			
			case DOWNLOADING:{
				if(result != null && asyncDownloadTask != null && asyncDownloadTask.isFinished() && asyncDownloadTask.getHTTPStatus() == HttpURLConnection.HTTP_OK){
					// A successful download moves the bottom navigation to DOWNLOAD, opens the
					// download screen and closes this one.
					changeBtnBg(my.now_act, MyData.DOWNLOAD);
					my.now_act = MyData.DOWNLOAD;
					Intent intent = new Intent();
					intent.setClass(context, A3_Download_Activity.class);
					activity.startActivity(intent);
					activity.finish();
				}else if(result != null && asyncDownloadTask.getHTTPStatus() != HttpURLConnection.HTTP_OK){
					showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
				}
				break;
			}
			
			case CONNECTING:{
				// A non-null result is text from the connection test; it is shown in the title,
				// cut to MyData.MAX_LENGTH.
				if(result != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
							tv_ssid.setText(MyData.getValidString(result, MyData.MAX_LENGTH));
						}
					});
				}else{
					// A null result means the test failed. The chosen scanner is reset, the
					// gateway SSID is shown, the file list is emptied and, unless periodic testing
					// is on, discovery starts.
					stopTestThread();
					if(my.remoteInfo != null){
						my.remoteInfo.reset();
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							if(my != null && ui != null){
								fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
								tv_ssid.setText(my.getGatewaySSID(context));
								
								if(adapter != null){
									if(my.remote_file_list != null && my.remote_file_list.size() > 0){
										my.remote_file_list.clear();
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					});
					
					if(!isPeriodicTesting){
						if(isDebug) Log.e(TAG, "get remote list");
						handler.sendEmptyMessage(GET_REMOTE_LIST);
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Builds the scanner picker at a design size of 455 × 450, scaled by ui.scaleW and ui.scaleH.
	 * For example, a scaleW of 1.5 gives a width of 682 pixels.
	 */
	private void createRemoteListDialog(){
		int dialog_width = 455, dialog_height = 450;
		
		remoteListDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		remoteListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout fl_main = new FrameLayout(context);
		set_object_width_height_gravity_position(fl_main, 0, dialog_width, dialog_height, Gravity.CENTER, 0, 0, 0, 0, ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		
		//refresh
		FrameLayout fl_refresh = ui.createFrameLayout(fl_main, 0, 42, 42, Gravity.TOP | Gravity.LEFT, 40, 15, 0, 0);
		fl_refresh.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.refresh_btn));
		fl_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh repeats the whole discovery, including emptying the current list.
				handler.sendEmptyMessage(GET_REMOTE_LIST);
			}
		});
		
		//cancel
		FrameLayout fl_cancel = ui.createFrameLayout(fl_main, 0, 40, 40, Gravity.TOP | Gravity.RIGHT, 0, 15, 40, 0);
		fl_cancel.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.cancel_btn));
		fl_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel drops the scanner list and stops the listener, the broadcaster and the
				// connection test before closing the dialog.
				if(remoteInfoList != null){
					remoteInfoList.clear();
					remoteInfoList = null;
				}
				stopServerThread();
				stopSearchThread();
				stopTestThread();
				remoteListDialog.dismiss();
			}
		});
		
		// The adapter starts with the list object that exists now. Later replacements reach it
		// through setList in CommunicationThread.
		remoteListAdapter = new MyRemoteListAdapter(context, remoteInfoList);
		remoteListView = ui.createListView(fl_main, null, null, ListView.CHOICE_MODE_SINGLE, null, 400, 350, 0, null, 0, Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 68, 0, 0,
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(remoteInfoList != null && position < remoteInfoList.size()){
						RemoteInfo info = remoteInfoList.get(position);
						if(my != null && info != null){
							// Choosing a scanner ends periodic testing for good.
							if(isPeriodicTesting && mTimer != null){
								isPeriodicTesting = false;
								mTimer.cancel();
								mTimer = null;
							}
							// The chosen RemoteInfo becomes the shared current scanner, and the
							// top bar shows its SSID with the green Wi-Fi icon.
							my.remoteInfo = info;
							tv_ssid.setText(info.getSSID());
							fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.wifi_green));
						}else{
							showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
						}
					}
					remoteListDialog.dismiss();
				}
			}, null);
		remoteListView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		remoteListView.setDividerHeight(1);
		remoteListView.setAdapter(remoteListAdapter);
		remoteListView.setBackgroundColor(Color.WHITE);
		
		// Hidden until SearchThread's delayed check finds no scanners, and hidden again as soon as
		// a reply is added.
		tv_no_scanner = ui.createTextView(fl_main, 0, getString(R.string.NO_SCANNER), 24, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_no_scanner.setTypeface(my.font_face);
		tv_no_scanner.setVisibility(View.GONE);
		
		remoteListDialog.setContentView(fl_main);
		Window window = remoteListDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams window_params = window.getAttributes();
        window_params.gravity = Gravity.CENTER;
        window.setLayout((int)(dialog_width * ui.scaleW), (int)(dialog_height * ui.scaleH));
        window.setAttributes(window_params);
	}
	
	/**
	 * Linear scan by MAC over the current list. The caller has already checked that mac is not
	 * null.
	 */
	private boolean isDuplicateRemoteInfo(String mac){
		if(remoteInfoList != null){
			for(RemoteInfo remoteInfo: remoteInfoList){
				if(isDebug) Log.e(TAG, "mac: " + mac + " remoteInfo.getMAC: " + remoteInfo.getMAC());
				if(mac.equals(remoteInfo.getMAC())){
					if(isDebug) Log.e(TAG, "mac is duplicated.");
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// Returning to this screen sets the bottom navigation back to HOME.
		if(my != null && my.now_act != MyData.HOME){
			changeBtnBg(my.now_act, MyData.HOME);
			my.now_act = MyData.HOME;
		}
		if(my != null && ui != null){
			if(fl_wifi != null) fl_wifi.setBackgroundDrawable(ui.readBitmapDrawableForWR(my.getWifiStateResId()));
			if(tv_ssid != null) tv_ssid.setText(my.isConnected() ? my.getSSID(): getString(R.string.NOT_CONNECT_TO_A_WIFI));
			if(my.isConnected()){
				// A new test starts only if none is running. It is called with true and the font
				// scale, while the timer's tests use false and 0.
				if(testThread == null || (testThread != null && testThread.isInterrupted())){
					// Set before start so the test result reaches the CONNECTING branch of
					// onTaskCompleted.
					now_act = CONNECTING;
					testThread = new TestThread(my, activity, context, this, true, ui.scaleFont);
					testThread.start();
				}
			}else{
				// Without Wi-Fi, the files and the chosen scanner from the last connection are
				// cleared.
				if(my.remote_file_list != null && my.remote_file_list.size() > 0){
					my.remote_file_list.clear();
					adapter.notifyDataSetChanged();
				}
				if(my.remoteInfo != null) my.remoteInfo.reset();
			}
		}
		// Cleared last, so the timer does not restart a test while the resume work above is still
		// running.
		isPaused = false;
	}

	@Override
	void myPause() {
		// The periodic test rests while the screen is paused; myResume lets it go on.
		isPaused = true;
		// Stops discovery and testing so their ports and sockets are released while the screen is
		// hidden.
		stopServerThread();
		stopSearchThread();
		stopTestThread();
		
		if(testThread != null){
			testThread.closeSocket();
			testThread = null;
		}
		// The scanner list is dropped; the next reply or search creates a new one.
		if(remoteInfoList != null){
			remoteInfoList.clear();
			remoteInfoList = null;
		}
		
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
		if(clicked_map != null){
			clicked_map.clear();
			clicked_map = null;
		}
		if(remoteListDialog != null){
			remoteListDialog.dismiss();
			remoteListDialog = null;
		}
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		// The timer is cancelled so its task stops firing after the screen is gone.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		closeSyncTask();
		closeDownloadTask();
		stopServerThread();
		stopSearchThread();
		stopTestThread();
	}

	/**
	 * Sends one settings query to the current server on MyData.SCANNER_PORT and reads lines until
	 * the peer closes the connection. It returns the text between "<STATE>" and the line's last
	 * '<': "<STATE>OK</STATE>" yields "OK". Any IOException, including a read timeout, gives null.
	 * Only a non-null result stores new_dpi in my.remoteInfo.
	 */
	private class AsyncSetTask extends AsyncTask<String, Void, String>{
		private Socket mSocket;
		private int new_dpi;
		
		public AsyncSetTask(int new_dpi){
			this.new_dpi = new_dpi;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String scan_set = null, query = null;
			
			try{
				query = params[0];
				if(isDebug) Log.e(TAG, "scan setting: " + query);
				// An existing open socket is reused; otherwise a new one is opened with
				// MyData.SOCKET_TIMEOUT, so a silent peer ends the read with an exception.
				if(mSocket == null || (mSocket != null && mSocket.isClosed())){
					mSocket = new Socket(my.getServerIP(), MyData.SCANNER_PORT);
					mSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);
				}
				
				PrintWriter out = new PrintWriter(mSocket.getOutputStream(), true);
				BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
				String line;
				
				out.write(query);
				// PrintWriter's auto-flush applies only to println, printf and format, so write
				// needs this explicit flush.
				out.flush();
				
				while((line = reader.readLine()) != null){
					if(isDebug) Log.e(TAG, "line: " + line);
					if (line.startsWith("<STATE>")){
		    			String result = line.substring("<STATE>".length(), line.length());
		    			int lastIndex = result.lastIndexOf("<");
		    			scan_set = result.substring(0, lastIndex);
					}
				}
				
				if(mSocket != null){
					mSocket.close();
					mSocket = null;
				}
			}catch(IOException e){
				if(e != null && e.getMessage() != null && isDebug) Log.d(TAG, e.getMessage());
				e.printStackTrace();
				if(isDebug) Log.e(TAG, "setting failed.");
				scan_set = null;
			}
			return scan_set;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Closes the socket if an exception in doInBackground left it open.
			if(mSocket != null){
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mSocket = null;
			}
			
			if(result != null){
				if(my != null && my.remoteInfo != null){
					Log.e(TAG, "new_dpi: " + new_dpi);
					my.remoteInfo.setDPI(new_dpi);
				}
			}
		}
	}
	
	/**
	 * The color code is sent offset by 3. A dpi level of 2 drops to 0 below
	 * MyData.MAX_TOTAL_MEMORY and to 1 otherwise, and a level of 1 drops to 0 below that limit. A
	 * query is sent only when color is 0 and the level changed, with the level sent as level + 5.
	 * For example, color 0 and dpi 2 on a low-RAM device give Color 3 and Dpi 5, and
	 * AsyncSetTask(0).
	 */
	private void runSetTask(int color, int dpi){
		long total_ram = 0;
		int origin_dpi = dpi;
		final int origin_color = color;
		int scan_dpi = 0;
		String setQuery = null;
		
		color += 3;
		scan_dpi = dpi;
		total_ram = my.getTotalRAM();
		
		if(isDebug) Log.e(TAG, "total ram: " + total_ram + " max: 1048576");
		
		if(scan_dpi == 2){
			if(total_ram < MyData.MAX_TOTAL_MEMORY){
				scan_dpi = 0;
			}else{
				scan_dpi = 1;
			}
		}else if(scan_dpi == 1 && total_ram < MyData.MAX_TOTAL_MEMORY){
			scan_dpi = 0;
		}
		
		if(isDebug) Log.e(TAG, "origin_dpi: " + origin_dpi + " set_dpi " + scan_dpi);
		if(origin_color == 0 && origin_dpi != scan_dpi){
			dpi = scan_dpi+5;
			setQuery = String.format("<QUERY>\n<SET>\n<Scanner>\n<Color>%d</Color>\n<Dpi>%d</Dpi>\n</Scanner>\n</SET>\n</QUERY>\n", color, dpi);
			if(isDebug) Log.e(TAG, "Set query: " + setQuery);
			closeSetTask();
			asyncSetTask = new AsyncSetTask(scan_dpi);
			asyncSetTask.execute(setQuery);
		}
	}
	
	/**
	 * Any earlier settings task is cancelled before a new one replaces it.
	 */
	private void closeSetTask(){
		if(asyncSetTask != null){
			asyncSetTask.cancel(true);
			asyncSetTask = null;
		}
	}
}
