/*
 * Presents a scanner settings screen where the user picks one color mode and one DPI from two
 * single-choice lists, then sends them to the server as an XML SET request over a socket. init
 * reads the current values from my.remoteInfo into now_color and now_dpi. List clicks update those
 * indices and set isChanged. The submit button builds the request and runs AsyncSetTask, which
 * connects, writes the request and reads the reply until the stream ends. It then pulls out the
 * STATE text. On the UI thread, the reply "Success" commits the indices back to remoteInfo and
 * finishes the activity; any other STATE text is shown as an alert.
 */
package com.jalledor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.TestThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A4_2_Scan_Setting_Activity extends KeyEventActivity {
	private static final boolean isDebug = false;
	private static final String TAG="A4_2_Scan_Setting_Activity";
	/**
	 * Exact text the server's STATE element must carry for onPostExecute to treat the change as
	 * applied.
	 */
	private static final String SUCCESS = "Success";
	
	//其他宣告
	//--------------------------//	
	private Drawable draw_check_on , draw_check_off;
	private Drawable draw_top_btn1, draw_top_btn2;
	private ColorDrawable cdraw_line;
	
	
	//介面
	private FrameLayout fl_top_bar, fl_back, fl_submit;
	private TextView tv_submit;
	private Velbetor_UI.CustomListView colorList, dpiList;	
	private MyListAdapter colorAdapter, dpiAdapter;
	//client
	private TestThread testThread;
	private Socket mSocket;
	private AsyncSetTask asyncSetTask;
	//for settings
	private ProgressDialog popupDialog;
	/**
	 * Zero-based indices into the color_type and dpi_type arrays; isChanged stays false until a
	 * list click picks a row different from the current one.
	 */
	private int now_color, now_dpi;
	private boolean isChanged;
	private void init() {
		draw_check_on = ui.readBitmapDrawableForWR(R.drawable.btn_check_on);
		draw_check_off = ui.readBitmapDrawableForWR(R.drawable.btn_check_off);
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);	
		cdraw_line = new ColorDrawable(context.getResources().getColor(R.color.list_divider));
		isChanged = false;
		// The indices are read only when remoteInfo reports a live connection; otherwise they keep
		// their previous values, zero on first use.
		if(my!=null&&my.remoteInfo!=null&&my.remoteInfo.isConnected()) {
			now_color = my.remoteInfo.getColor();
			now_dpi = my.remoteInfo.getDPI();
		}
	}
	@Override
	void myCreateView() {
		init();	
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		//popupDialog
		popupDialog = new ProgressDialog(context);
		popupDialog.setMessage(context.getText(R.string.SETTINGING));
		popupDialog.setCancelable(false);
		popupDialog.setIndeterminate(true);
		popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		//top_bar		
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);	
			fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 15, 0 , 0, 0);	
			fl_back.setOnTouchListener(new View.OnTouchListener() {					
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Navigation back happens on ACTION_DOWN, so the pressed background shows
					// while the screen changes; ACTION_UP only restores the normal background.
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							fl_back.setBackgroundDrawable(draw_top_btn2);
							Velbetor_UI.changeUi(activity, context, A4_Setting_Activity.class, 
										Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_BACK);
						break;
						case MotionEvent.ACTION_UP:
							fl_back.setBackgroundDrawable(draw_top_btn1);		
						break;
					}
					return true;
				}
			});
			
				TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER,0,0,0,0);
				tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
				
			TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.SCAN), 36, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
			tv_title.setTypeface(my.font_face);
			tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		//left_top
		TextView tv_color = ui.createTextView(main, 0, getString(R.string.COLOR), 28, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 30, 115, 0, 0);
		tv_color.setTypeface(my.font_face);
		//line 1
		FrameLayout fl_line1 = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 170, 0, 0);
		fl_line1.setBackgroundColor(context.getResources().getColor(R.color.list_divider));		
		//colorList
		colorAdapter = new MyListAdapter(context, 
				Arrays.asList(context.getResources().getStringArray(R.array.color_type)),
				now_color);
		colorList = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT, 210, Color.rgb(0, 138, 181), null, 0, Color.WHITE, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 175, 0, 0, new AdapterView.OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the row that is already checked changes nothing, so isChanged is not
				// raised by reselecting the current value.
				if(position<colorAdapter.getCount()) {
					if(now_color!=position) {
						colorAdapter.setType(position);
						now_color = position;
						isChanged = true;
					}
				}
			}
		}, null);				
		colorList.setDivider(cdraw_line);
		colorList.setDividerHeight(1);
		// Re-marks the checked row from remoteInfo even when it is not connected, falling back to
		// row 0 when remoteInfo is absent.
		colorAdapter.setType((my!=null&&my.remoteInfo!=null) ? my.remoteInfo.getColor() : 0);
		colorList.setAdapter(colorAdapter);	
		//left_bottom
		TextView tv_dpi = ui.createTextView(main, 0, getString(R.string.DPI), 28, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 30, 380, 0, 0);	
		tv_dpi.setTypeface(my.font_face);
		//line 2
		FrameLayout fl_line2 = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 440, 0, 0);
		fl_line2.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
		//dpiList			
		dpiAdapter = new MyListAdapter(context,
					Arrays.asList(context.getResources().getStringArray(R.array.dpi_type)),
					now_dpi);
		dpiList = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT, 310, Color.rgb(0, 138, 181), null, 0, Color.WHITE, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 440, 0, 0, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position<dpiAdapter.getCount()) {
					if(now_dpi!=position) {	
						now_dpi = position;
						dpiAdapter.setType(position);
						isChanged = true;
					}
				}
			}
		}, null);		
		dpiList.setSelector(R.drawable.listview_highlight);
		dpiList.setDivider(cdraw_line);
		dpiList.setDividerHeight(1);
		// Same as the color list: the checkmark follows remoteInfo, or row 0 without it.
		dpiAdapter.setType((my!=null&&my.remoteInfo!=null) ? my.remoteInfo.getDPI() : 0);
		dpiList.setAdapter(dpiAdapter);
		//submit
		fl_submit = ui.createFrameLayout(main, R.drawable.form_bg_small, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 100);
		fl_submit.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// With no change selected, a press does nothing: no dialog and no request.
						if(isChanged) {
							// protocol values: color index offset by 3, dpi index capped at 1 and offset by 5
							int set_color = now_color + 3;
							// Example: dpi row 2 is capped to 1 and sent as 6; color row 0 is sent
							// as 3.
							int set_dpi = (now_dpi>1) ? 1 : now_dpi;
							set_dpi += 5;
							// The progress dialog is not cancelable, so it stays up until
							// onPostExecute dismisses it.
							if(popupDialog!=null&&!popupDialog.isShowing())
								popupDialog.show();
							runSetTask(String.format("<QUERY>\n" +
									  				 "<SET>\n" +
									  				 "<Scanner>\n" +
									  				 "<Color>%d</Color>\n" +
									  				 "<Dpi>%d</Dpi>\n" +
									  				 "</Scanner>\n" +
									  				 "</SET>\n" +
									  				 "</QUERY>\n",set_color,set_dpi));
						}
					break;
				}
				return true;
			}
		});
		tv_submit = ui.createTextView(fl_submit, 0, getString(R.string.OK), 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.GRAY, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		//bottom
		createBottom(main);		
	}

	@Override
	void myChangeView(boolean isLandscape) {
		
	}
	
	/**
	 * A null argument array is ignored. Any running task is cancelled first, so at most one
	 * request is in flight. Only the first string is sent.
	 */
	private void runSetTask(String ... cmd) {
		if(cmd!=null) {
			closeSetTask();
			asyncSetTask = new AsyncSetTask(context);
			asyncSetTask.execute(cmd);
		}
	}
	private void closeSetTask() {
		if(asyncSetTask!=null) {
			asyncSetTask.cancel(true);
			asyncSetTask = null;
		}
	}
	/**
	 * Runs the whole request and reply exchange off the UI thread. It returns the STATE text, or
	 * null on an I/O error or when no STATE line arrives.
	 */
	private class AsyncSetTask extends AsyncTask<String, Void, String>{

		public AsyncSetTask(Context context) {
			
		}
		
		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected String doInBackground(String... params) {
			String run_cmd = null;
			try {				
				String send = params[0];				
				// The socket is set to null after every request, so in practice each call opens a
				// new connection. The read timeout makes a silent server end in a
				// SocketTimeoutException, which is handled as a connection failure.
				if(mSocket==null||mSocket.isClosed()) {			
					mSocket = new Socket(my.getServerIP(), MyData.SCANNER_PORT);					
					mSocket.setSoTimeout(MyData.SOCKET_TIMEOUT);
				}
				// The writer's autoflush does not fire on write(), hence the explicit flush below.
				PrintWriter out = new PrintWriter(mSocket.getOutputStream(), true);
	            BufferedReader in = new BufferedReader(
	                                new InputStreamReader(mSocket.getInputStream()));				
	            out.write(send);
	            out.flush();
	            //receive data				
	            String buffer = null;
	            // Reading continues until readLine returns null, that is, until the server closes
	            // its side; a timeout before that ends in the catch.
	            while (true) {
	            	buffer = in.readLine();
	            	if (buffer != null) {
	            		// Only a line starting with <STATE> sets the result; if several arrive,
	            		// the last one wins. A line with no closing tag gives the rest of the line.
	            		if (buffer.startsWith("<STATE>")) {
		                    buffer = buffer.substring("<STATE>".length(), buffer.length());
		                    // Example: "<STATE>Success</STATE>" becomes "Success</STATE>" after
		                    // the prefix is cut. The last "<" is at index 7, giving "Success".
		                    int last_pos = buffer.lastIndexOf("<");
		                    run_cmd = last_pos < 0 ? buffer : buffer.substring(0, last_pos);
	                    }
		            } else {
		                break;
		            }
	            }				
	            // The socket is closed after every request, so the next call opens a fresh
	            // connection; when an exception skips this block, the finally below closes it.
	            if (mSocket != null) {
		            mSocket.close();
		            mSocket = null;
	            }
			}catch (IOException e) {				
				if(e!=null && e.getMessage()!=null) {	
				}		
				e.printStackTrace();
				// doInBackground runs on a worker thread, so the alert is posted to the UI thread.
				showAlertOnUIThread(getString(R.string.CONNECTION_FAILED));
				// Discards any STATE text read before the failure, so a broken exchange never
				// counts as success.
				run_cmd = null;
			}finally {
				try {
					// Covers the paths where an exception skipped the close in the try block.
					if(mSocket!=null) mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mSocket = null;
			}
			return run_cmd;
		}
	
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed for every outcome. A null result shows nothing more here;
			// only the catch path has already shown an alert.
			if(popupDialog!=null)
				popupDialog.dismiss();
            //if completed successfully
            if (result != null && my!=null && my.remoteInfo!=null) {			
            	if(result.equals(SUCCESS)) {
            		// Stores the list indices, not the offset values that were sent.
            		my.remoteInfo.setColor(now_color);
            		my.remoteInfo.setDPI(now_dpi);			
        			
        			Intent intent = new Intent();
        			// Tells the calling activity that the settings were applied.
        			intent.putExtra("isSuccess", true);
        	        setResult(RESULT_OK, intent);					
        			finish();
        			activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);						
            	}else {
            		// Any STATE text other than SUCCESS is shown to the user as the error message;
            		// the activity stays open for another try.
            		showAlertOnUIThread(result);
            	}
            }          
		}

	}
	
	/**
	 * Draws one row per string with a checkbox, checking only the row whose index equals now_type.
	 * setType moves the check and redraws.
	 */
	private class MyListAdapter extends MyBaseAdapter {
		private List<String> list;		
		private int now_type;

		public MyListAdapter(Context context, List<String> list, int now_type) {
			super(context, R.layout.main, R.id.mainlayout);				
			this.list = list;			
			this.now_type = now_type;			
		}
		@Override
		public int getCount() {
			return list.size();
		}
		public void setType(int now_type) {
			this.now_type = now_type;
			this.notifyDataSetChanged();
		}		

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slot 0 holds the row frame, slot 1 the label and slot 2 the checkbox; myView_setting
			// relies on these positions.
			holder.v = new View[3];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.FILL_PARENT, 80, Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.color.black, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 50, 0, 0, 0);
			((TextView)holder.v[1]).setTypeface(my.font_face);
			holder.v[2] = ui.createCheckBox(holder.main, 
	  			  					R.drawable.btn_check_off, 
	  			  					R.drawable.btn_check_off,
	  			  					false, false, false, 
	  			  					0, 0, 
	  			  					Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 40, 0, null);	  						
		}
		

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_label;
            CheckBox cb_label;
            tv_label = (TextView)holder.v[1];
            cb_label = (CheckBox)holder.v[2];
            // Positions past the list leave the recycled row unchanged.
            if(position<list.size()) {
            	tv_label.setText(list.get(position));
            	tv_label.setTextColor(Color.BLACK);						
				//check now type
				if(position==now_type) {
					cb_label.setChecked(true);
	    			cb_label.setBackgroundDrawable(draw_check_on);
				}else {
					cb_label.setChecked(false);
	    			cb_label.setBackgroundDrawable(draw_check_off);
				}  				   				
            }            
		}			
	}
	/**
	 * Safe to call from the background task; the dialog itself is always created on the main
	 * thread.
	 */
	private void showAlertOnUIThread(final String alert) {
		runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				showMyAlertDialog(true, alert, null);
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back asks for confirmation. OK returns an isExiting extra so the caller can exit too,
		// and Cancel only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Unity.createAlertDialog(context,
					 getString(R.string.EXIT),
					 getString(R.string.CHECK_EXIT),
					 "",
					 getString(R.string.OK),
					 getString(R.string.CANCEL), 
					 null, 
					 new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//直接退出
							Intent intent = new Intent();
							intent.putExtra("isExiting", true);
					        setResult(RESULT_OK, intent);					
							finish();
						}
					}, 
					new DialogInterface.OnClickListener() {								
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return true;			
		}else if(keyCode==KeyEvent.KEYCODE_HOME) {
			my.restorePref(this);
			finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	void myStart() {
		
	}

	@Override
	void myRestart() {
		
	}

	@Override
	void myResume() {
		// Coming from the home tab switches the current tab to settings and updates the tab button
		// backgrounds.
		if(my.now_act==MyData.HOME) {
			my.now_act = MyData.SETTING;
			changeBtnBg(MyData.HOME,my.now_act);			
		}
		// Without both a server connection and a connected remoteInfo, submit is disabled and
		// greyed, so no request can be sent from this screen.
		if(my==null || 
		   !my.isConnected() || 
		   (my.remoteInfo==null || !my.remoteInfo.isConnected())) {				
			showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
			fl_submit.setEnabled(false);
			tv_submit.setTextColor(getResources().getColor(R.color.disable_font));
			return;
		}
	}

	@Override
	void myPause() {
		
	}

	@Override
	void myStop() {
		
	}

	@Override
	void myDestroy() {
		// Tears down the dialog and any open sockets so nothing outlives the activity; each
		// reference is nulled after closing.
		if(popupDialog!=null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
		if(testThread!=null) {
			testThread.closeSocket();
			testThread = null;
		}
		if(mSocket!=null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

}
