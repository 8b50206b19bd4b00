/*
 * Lists the wireless networks that the device at the server IP reports in a site survey, and
 * returns the one the user picks to the calling screen as a ready-made repeater command. On
 * resume, runLoadSitesTask starts AsyncLoadSitesTask, which downloads the survey XML over HTTP.
 * APInfoXMLParser parses it, entries with unsupported encryption are dropped, and the rest are
 * sorted by SSID and handed to MyListAdapter. Tapping an open network finishes at once with
 * RESULT_OK and the extras "now_ssid" and "command". Tapping an encrypted one opens a shared
 * password dialog that checks the key first. The fields now_ssid, now_encrypt and now_channel
 * carry the selection from the item click to that dialog.
 */
package com.jalledor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.APInfo;
import com.jalledor.tools.APInfoXMLParser;
import com.jalledor.tools.Validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class A4_3_SitesSurveyActivity extends KeyEventActivity {

	@Override
	void myStart() {

	}

	@Override
	void myRestart() {

	}

	@Override
	void myResume() {
		// When the current tab marker is HOME it is switched to SETTING, and changeBtnBg redraws
		// the buttons from the old tab to the new one.
		if(my.now_act == MyData.HOME) {
			my.now_act = MyData.SETTING;
			changeBtnBg(MyData.HOME, my.now_act);			
		}
				
		if(my != null && my.isConnected())
		{
			if(my.remoteInfo != null && my.remoteInfo.isConnected())
			{
				// Runs on every resume, so the list is cleared and the survey is fetched again
				// each time the screen returns.
				runLoadSitesTask();
			}
			else
			{
				showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);				
			}
		}
		else
		{
			showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);			
		}
		
	}

	@Override
	void myPause() {

	}

	@Override
	void myStop() {
		// Cancelling with AsyncTask.cancel(true) means onPostExecute is not called, so a load
		// interrupted by stopping never fills the list; the progress dialog is dismissed here
		// instead.
		closeLoadSitesTask();
	}

	@Override
	void myDestroy() {

	}
	
	private static final boolean isDebug = false;
	private static final String TAG = "A4_3";
	
	/**
	 * Timeouts in milliseconds: 5000 for reading from the socket and 3000 for opening the
	 * connection.
	 */
	private static final int SOCKET_TIMEOUT = 1000 * 5;
	private static final int CONNECT_TIMEOUT = 1000 * 3;
    
	private static final String XML_ROOT_TAG = "AP_LIST";		
	private static final String getSitesFormat = "http://%s/:.xml:Sitesurvey";

	/**
	 * The placeholders are the server IP, the URL-encoded SSID, the channel, an ENC_TYPE code from
	 * the constants below and the URL-encoded password; open networks send type 0 with password
	 * "0".
	 */
	private static final String setRepeaterFormat = "http://%s/RPT_SSID=%s.RPT_CHN=%d.ENC_TYPE=%d.ENC_PWD=%s.set_repeater.chipsipcmd";

	/**
	 * Codes 0 to 8 are what the device receives as ENC_TYPE. WEP_TYPE only comes from
	 * getEncryptType and is replaced by one of codes 1 to 4 once the key length is known.
	 * NOT_SUPPORTED marks survey entries that are left out of the list.
	 */
	private static final int NONE = 0;
	private static final int WEP_64_ASCII = 1;
	private static final int WEP_64_HEX = 2;
	private static final int WEP_128_ASCII = 3;
	private static final int WEP_128_HEX = 4;
	
	private static final int WPA_PSK_TKIP = 5;
	private static final int WPA_PSK_AES = 6;
	private static final int WPA2_PSK_TKIP = 7;
	private static final int WPA2_PSK_AES = 8;
	private static final int WEP_TYPE = 9;
	private static final int NOT_SUPPORTED = -1;

	/**
	 * WEP key lengths in characters; for example, a 13-character key is sent as WEP_128_ASCII (3)
	 * and a 26-character key as WEP_128_HEX (4).
	 */
	private static final int WEP_64_ASCII_LEN = 5;
	private static final int WEP_64_HEX_LEN = 10;
	private static final int WEP_128_ASCII_LEN = 13;
	private static final int WEP_128_HEX_LEN = 26;
	
	private FrameLayout fl_top_bar, fl_back;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	private ArrayList<APInfo> ap_list;
	private AsyncLoadSitesTask asyncLoadSitesTask;
	private Handler handler;
	private ProgressDialog popupDialog;
	private AlertDialog passwdDialog;
	private APInfoXMLParser mXMLParser;
	/**
	 * Selection state written by the list click handler and read later by the password dialog's OK
	 * handler.
	 */
	private String now_ssid, now_encrypt;
	/**
	 * Network the caller is currently on, read from the intent extras in init and shown above the
	 * list.
	 */
	private String origin_ssid;	
	private int now_channel;
	private boolean isEncrypted;
	private InputMethodManager inputMethodManager;
	private EditText et_passwd;
	private Drawable draw_top_btn1, draw_top_btn2;
	
	@Override
	void myCreateView() {

		// Must run first, because the header views below read origin_ssid and isEncrypted, and the
		// back button swaps the drawables that init loads.
		init();
						
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg,  0, 0, Gravity.TOP, 0, 0, 0, 0);
		
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		
		// The screen is finished on ACTION_DOWN rather than on release, returning RESULT_CANCELED
		// with an empty intent; ACTION_UP only restores the normal background.
		fl_back.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}			
				return true;
			}
			
		});
		
		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);

		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.SSID), 36, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		ImageView iv_check = ui.createImageView(main, 1, R.drawable.btn_check_on, 0, 0, 0, 0, Gravity.TOP|Gravity.LEFT, 50, 110, 0, 0, null);
		// The check mark and the SSID text show the current network only when the caller passed
		// "now_ssid"; otherwise the no-connection text is shown.
		iv_check.setVisibility(origin_ssid != null ? View.VISIBLE : View.GONE);

		TextView tv_ssid = ui.createTextView(main, 0, origin_ssid != null ? origin_ssid : getString(R.string.NO_CONNECTION), 32, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 110, 110, 0, 0);
		tv_ssid.setTypeface(my.font_face);

		FrameLayout fl_lock = ui.createFrameLayout(main, 0, 26, 35, Gravity.TOP|Gravity.RIGHT, 0, 110, 50, 0);
		fl_lock.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.lock_icon));
		fl_lock.setVisibility(isEncrypted ? View.VISIBLE : View.GONE);

		FrameLayout fl_line1 = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 179, 0, 0);
		fl_line1.setBackgroundColor(context.getResources().getColor(R.color.list_divider));

		TextView tv_select = ui.createTextView(main, 0, getString(R.string.SELECTING_WIFI), 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 10, 200, 0, 0);
		tv_select.setTypeface(my.font_face);

		FrameLayout fl_line2 = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 261, 0, 0);
		fl_line2.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
		
		// The adapter starts with no list and getCount returns 0 until a successful load calls
		// setList.
		adapter = new MyListAdapter(context);

		list = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT, 657, Color.GRAY, null, 0, Color.WHITE, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 263, 0, 0, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a click position that is past the adapter's current count.
				if(position < adapter.getCount())
				{
					// Saved into fields because, for encrypted networks, the command is built
					// later in the password dialog's OK handler.
					now_ssid = ap_list.get(position).getSSID();
					now_encrypt = ap_list.get(position).getEncrypt();
					now_channel = ap_list.get(position).getChannel();
					String cmd = null;

					if(ap_list.get(position).isEncrypt()) // 有密碼
					{
						if(passwdDialog != null)
						{
							// One dialog is reused for every network, so its title is reset to the
							// chosen SSID on each show.
							passwdDialog.setTitle(now_ssid);
							passwdDialog.show();
							et_passwd.requestFocus();						
						}
						
					}
					else
					{
						try {
							// URLEncoder turns spaces into "+", so these are replaced with %20;
							// for example, "My AP" becomes "My+AP" and then "My%20AP".
							cmd = String.format(setRepeaterFormat, my.getServerIP(), URLEncoder.encode(now_ssid, "UTF-8").replace("+", "%20"), now_channel, 0, "0");
						} catch (UnsupportedEncodingException e) {
							
						}												
						
						Intent intent = new Intent();
						intent.putExtra("now_ssid", now_ssid);
						intent.putExtra("command", cmd);
						setResult(RESULT_OK, intent);
						finish();
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}

				}
			}			
		}, null);

		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		list.setAdapter(adapter);
		
		// Non-cancellable spinner shown by the load task's onPreExecute and dismissed by
		// onPostExecute or by closeLoadSitesTask.
		popupDialog = new ProgressDialog(context);
        popupDialog.setMessage(context.getText(R.string.SYNCHRONIZING));
        popupDialog.setCancelable(false);
        popupDialog.setIndeterminate(true);
        popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));        
        
        createPasswdDialog();
	}

	@Override
	void myChangeView(boolean setLandscape) {

	}
	
	/**
	 * Reads the caller's extras and preloads the two back-button backgrounds that the touch
	 * listener swaps between.
	 */
	private void init()
	{
		origin_ssid = getIntent().getStringExtra("now_ssid");
		isEncrypted = getIntent().getBooleanExtra("isEncrypted", false);
		
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);		
		
		handler = new Handler();
		ap_list = new ArrayList<APInfo>();
		mXMLParser = new APInfoXMLParser();
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
    private void runLoadSitesTask()
    {
		// The adapter holds this same ArrayList after setList, so clearing it and notifying
		// empties the visible list before the new load begins.
		ap_list.clear();
		adapter.notifyDataSetChanged();
		// Cancels any earlier load so that only one task can add to ap_list at a time.
		closeLoadSitesTask();
		
		asyncLoadSitesTask = new AsyncLoadSitesTask();
		asyncLoadSitesTask.execute(String.format(getSitesFormat, my.getServerIP()));	
    }
    
    private void closeLoadSitesTask()
    {
    	if(asyncLoadSitesTask != null)
    	{
    		asyncLoadSitesTask.cancel(true);
    		asyncLoadSitesTask = null;
    		if(popupDialog != null) popupDialog.dismiss();
    	}
    }
    
    /**
     * Builds the single password dialog that every encrypted network reuses. OK is registered as
     * the negative button and CANCEL as the positive one, so each takes the position of that
     * button role.
     */
    private void createPasswdDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv_pw = ui.createTextView(ll_main, 0, getString(R.string.PASSWORD), 26, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT|Gravity.CENTER_VERTICAL,  Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 15, 0, 0);
		tv_pw.setTypeface(my.font_face);
		
		et_passwd = ui.createEditText(ll_main, 0, "", 0, "", 30, 590, 80, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 5, 0, 5, 10, 0, true, 0, null);

		// Input is restricted by the shared filter set kept in my.
		et_passwd.setFilters(my.validInputFilters);
		et_passwd.setTextColor(Color.BLACK);

		et_passwd.setFocusable(true);
		
		builder.setView(ll_main);
		
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				String cmd = null;
				String pwd = et_passwd.getText().toString();
				int encrypt_len = 0, encrypt_type = NONE;
				boolean pwd_check_ok = false;
								
				// An empty field shows the length error and leaves pwd_check_ok false, so no
				// command is built.
				if(Validation.hasText(et_passwd))
				{
					// The encryption string comes from the network chosen in the list click.
					encrypt_type = getEncryptType(now_encrypt);					
					
					if(encrypt_type == WEP_TYPE)
					{
						encrypt_len = pwd.length();
											
						// WEP key type is derived from the key length
						switch(encrypt_len)
						{
						case WEP_64_ASCII_LEN:
							encrypt_type = WEP_64_ASCII;
							pwd_check_ok = true;
							break;
							
						case WEP_64_HEX_LEN:
							encrypt_type = WEP_64_HEX;
							pwd_check_ok = true;							
							break;
							
						case WEP_128_ASCII_LEN:
							encrypt_type = WEP_128_ASCII;
							pwd_check_ok = true;
							break;
							
						case WEP_128_HEX_LEN:
							encrypt_type = WEP_128_HEX;							
							pwd_check_ok = true;
							break;
							
						// Any other length, such as 8, clears the field and shows the length error
						// without producing a command.
						default:
							encrypt_type = NOT_SUPPORTED;
							et_passwd.getText().clear();
							showMyAlertDialog(true, getString(R.string.PASSWORD_LENGTH_ERROR), null);
							break;							
						}
					}
					else if(encrypt_type == NOT_SUPPORTED)
					{
						// An unsupported type clears the field and only logs an error; no alert is
						// shown and no command is built.
						et_passwd.getText().clear();
						Log.e(TAG, "Encryption not supported");
					}
					else
					{
						// WPA and WPA2 passwords are accepted at any non-empty length, and
						// encrypt_type keeps the code from getEncryptType.
						pwd_check_ok = true;
					}
				}
				else
				{
					showMyAlertDialog(true, getString(R.string.PASSWORD_LENGTH_ERROR), null);					
				}
				
				if(pwd_check_ok)
				{
					try {
						// The password is encoded the same way as the SSID, so a space in it is
						// sent as %20.
						cmd = String.format(setRepeaterFormat, my.getServerIP(), URLEncoder.encode(now_ssid, "UTF-8").replace("+", "%20"), now_channel, encrypt_type, URLEncoder.encode(pwd, "UTF-8").replace("+", "%20"));
					} catch (UnsupportedEncodingException e) {
						
					}					
					
					et_passwd.getText().clear();
					inputMethodManager.hideSoftInputFromWindow(et_passwd.getWindowToken(), 0);
					dialog.dismiss();
					
					Intent intent = new Intent();
					intent.putExtra("now_ssid", now_ssid);
					intent.putExtra("command", cmd);
					setResult(RESULT_OK, intent);
					finish();
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				}
				
				// Runs on every path, so after a rejected password the dialog still closes and the
				// user must tap the network again.
				inputMethodManager.hideSoftInputFromWindow(et_passwd.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing here means the next network's dialog starts with an empty field.
				et_passwd.getText().clear();
				inputMethodManager.hideSoftInputFromWindow(et_passwd.getWindowToken(), 0);
				dialog.dismiss();
			}			
		});
		
		passwdDialog = builder.create();
        passwdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Forces the soft keyboard open as soon as the dialog appears, so the password can
                // be typed straight away.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        
    }
    
    /**
     * Maps the device's encryption strings to ENC_TYPE codes by exact match; for example,
     * "WPA-PSK(aes/tkip)" gives WPA_PSK_AES. Mixed "WPA-PSK/WPA2-PSK" strings map to the WPA2
     * codes, and any unlisted string gives NOT_SUPPORTED. str must not be null, since equals is
     * called on it.
     */
    private int getEncryptType(String str)
    {
    	return (str.equals("no")? NONE :
    		str.equals("WEP")? WEP_TYPE :
    		str.equals("WPA-PSK(tkip)")? WPA_PSK_TKIP :
    		(str.equals("WPA-PSK(aes/tkip)")|| str.equals("WPA-PSK(aes)"))? WPA_PSK_AES :
    		str.equals("WPA2-PSK(tkip)") || str.equals("WPA-PSK/WPA2-PSK(tkip)") ? WPA2_PSK_TKIP :
    		(str.equals("WPA2-PSK(aes/tkip)") || str.equals("WPA2-PSK(aes)") || str.equals("WPA-PSK/WPA2-PSK(aes/tkip)") || str.equals("WPA-PSK/WPA2-PSK(aes)"))? WPA2_PSK_AES :
    		NOT_SUPPORTED);
    }
	
    /**
     * Row adapter for the site list: myView_create builds each row's views once, and
     * myView_setting fills them for a position from the list passed to setList.
     */
    private class MyListAdapter extends MyBaseAdapter {

    	private ArrayList<APInfo> list;

    	public MyListAdapter(Context context) {
    		super(context, R.layout.main, R.id.mainlayout);
    	}

    	@Override
    	public int getCount()
    	{
    		return  list!=null? list.size() : 0;
    	}
    	
		public void setList(ArrayList<APInfo> list)
		{
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {

			// Slot 0 is the row frame, slot 1 is the SSID label inside it and slot 2 is the lock
			// icon; myView_setting depends on this order.
			holder.v = new View[3];

			holder.v[0] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.FILL_PARENT, 80, Gravity.CENTER, 0, 0, 0, 0);

			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, "", 32, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.color.black, Gravity.LEFT|Gravity.CENTER_VERTICAL,  Gravity.LEFT|Gravity.CENTER_VERTICAL, 50, 0, 0, 0);

			((TextView)holder.v[1]).setTypeface(my.font_face);

			holder.v[2] = ui.createFrameLayout(holder.main, 0, 26, 35, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 50, 0);
			holder.v[2].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.lock_icon));									

		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			
    		TextView tv_label = (TextView)holder.v[1];
    		FrameLayout fl_lock = (FrameLayout)holder.v[2];
    		
    		// Skips positions outside the current list.
    		if(position < list.size())
    		{
		    	tv_label.setTextColor(Color.BLACK);
		    	
				String ssid = list.get(position).getSSID();				
				if(ssid != null)
				{
					tv_label.setText(ssid);
				}
				
				String encrypt = list.get(position).getEncrypt();
							
				if(encrypt != null)
				{
					// The lock is hidden only for "no", the same string getEncryptType maps to
					// NONE.
					fl_lock.setVisibility(encrypt.equals("no")? View.GONE : View.VISIBLE);
				}
				
    		}    		
		}
	
    }
    
    /**
     * Downloads the survey XML on a worker thread. result_status is stored during doInBackground
     * and checked again in onPostExecute.
     */
    private class AsyncLoadSitesTask extends AsyncTask<String, Void, String>
    {
    	private int result_status;
    	protected void onPreExecute()
    	{   
    		// The show is posted through the handler that init created on the UI thread.
    		handler.post(new Runnable() {
				@Override
				public void run() {
					if(popupDialog != null) popupDialog.show();
				}    			
    		});			
    		
    	}
    	
    	protected String doInBackground(String... cmds) {

    		HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
			
			StringBuilder builder = new StringBuilder();
			
			if(isDebug) Log.d(TAG, "request = " + cmds[0]);
			HttpGet get = new HttpGet(cmds[0]);
			get.setParams(httpParams);
    		
			try
			{
				HttpResponse response = client.execute(get);
				
				StatusLine statusLine = response.getStatusLine();  
				result_status = statusLine.getStatusCode(); 

				if(isDebug) Log.d(TAG, "result_status = " + result_status);
				
				// Only a 200 status returns a body; any other status falls through to return null,
				// which leaves the list empty with no alert.
				if(result_status == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();   //取出回應字串 
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line = "";
					// readLine drops line breaks, so the XML arrives as a single string without
					// newlines.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					content.close();
					return builder.toString();
				}
				
			}catch(IOException e) {
				if(e != null && e.getMessage()!= null)
				{
					if(isDebug) Log.e(TAG, e.getMessage());
				}				
				// doInBackground runs off the UI thread, so the alert is routed through
				// runOnUiThread.
				showAlertOnUIThread(getString(R.string.CONNECTION_FAILED));
			}finally
			{
				// Shuts the client down on every exit path, including the early return of the
				// body.
				client.getConnectionManager().shutdown();
			}
			
			return null;
    	}
    	
    	protected void onPostExecute(String result)
    	{    		
    		if(popupDialog != null)
    		{
    			popupDialog.dismiss();
    		}
    		
    		if(result!=null && ap_list != null && result_status == HttpStatus.SC_OK)
    		{
    			// The parser's per-field collections are read in parallel, with index i in each
    			// one describing the same network.
    			mXMLParser.parse(result, XML_ROOT_TAG);
    		
	    		for( int i = 0 ; i < mXMLParser.index.getLength() ; i++)
	    		{
	    			int encrypt_type = getEncryptType(mXMLParser.encrypt.getData(i));
	    			
	    			// Entries whose encryption has no code are dropped, so every listed network
	    			// can be turned into a command.
	    			if(encrypt_type != NOT_SUPPORTED)
	    			{
			       		final APInfo info = new APInfo(
			       				mXMLParser.index.getData(i)
			    				, mXMLParser.ssid.getData(i)
			    				, mXMLParser.bssid.getData(i)
			    				, mXMLParser.mode.getData(i)
			    				, mXMLParser.channel.getData(i)
			    				, mXMLParser.encrypt.getData(i)
			    				, mXMLParser.signal.getData(i)
			    				, mXMLParser.ie61.getData(i)
			    				);
			        	
			        	ap_list.add(info);
	    			}
	        	}
	    		
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						// Sorts case-sensitively with String.compareTo, so "Zeta" comes before
						// "alpha"; each entry's SSID must not be null for the comparison.
						Collections.sort(ap_list, new Comparator<APInfo>() {
							@Override
							public int compare(APInfo ap1, APInfo ap2) {
								return ap1.getSSID().compareTo(ap2.getSSID());
							}							
						});
						
			    		// Hands over the shared ap_list itself, so later clears in
			    		// runLoadSitesTask empty the adapter's list as well.
			    		adapter.setList(ap_list);
					}
	    		});
		
    		}
    	}
    }
    
	/**
	 * Lets background code show an alert by running showMyAlertDialog on the UI thread.
	 */
	private void showAlertOnUIThread(final String alert)
	{
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				showMyAlertDialog(true, alert, null);
			}
		});
	}	

}
