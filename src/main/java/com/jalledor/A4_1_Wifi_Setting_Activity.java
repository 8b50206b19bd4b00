/*
 * Reconfigures a remote device's Wi-Fi over HTTP: it edits the device's wireless SSID and WPA
 * passphrase and picks a repeater network for it. On resume, GetStatusThread reads status.asp from
 * my.getServerIP() and fills in the repeater SSID, its encryption flag and the optional status
 * fields. The repeater row opens A4_3_SitesSurveyActivity, and its result supplies the command
 * that the repeater OK button sends. Both OK buttons go through runSetTask. It cancels any running
 * AsyncSetTask and starts a new one that sends the GET requests off the UI thread. onPostExecute
 * then finishes the screen, shows the success dialog or shows an alert, depending on the reply;
 * background updates to views are posted with runOnUiThread.
 */
package com.jalledor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalledor.tools.TestThread;
import com.jalledor.tools.Validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements the my* lifecycle hooks of KeyEventActivity and relies on the inherited my, ui,
 * context, activity and main fields, so those must be ready before myCreateView runs.
 */
public class A4_1_Wifi_Setting_Activity extends KeyEventActivity {    
    private static final String TAG = "A4-1";
    /**
     * A compile-time constant; while it is false, every Log call guarded by it is skipped.
     */
    private static final boolean isDebug = false;
    /**
     * Decides whether myCreateView builds the repeater status block; while it is false, tv_now_*
     * stay null and the status parser's updates to them are dropped by setTextViewString.
     */
    private boolean isShowStatus = false;
    
    /**
     * Non-cancelable spinner shown for the whole life of an AsyncSetTask; myDestroy dismisses it
     * and sets it to null, so later tasks check it for null first.
     */
    private ProgressDialog popupDialog;
    /**
     * Only released here: myStop closes its socket and clears it when it is set.
     */
    private TestThread testThread;
    private Dialog successDialog;
    
    private FrameLayout fl_top_bar;
    private FrameLayout fl_back;
    private FrameLayout fl_wireless_submit;
    private FrameLayout fl_repeater_submit;
    private TextView tv_wireless_submit;
    private TextView tv_repeater_submit;
    
    private EditText et_ssid;
    private EditText et_new_pw;
    private EditText et_confirm_pw;
    /**
     * Display limit passed with every SSID to MyData.getValidString before it is shown in a
     * TextView.
     */
    private static final int MAX_LENGTH = 18;
    /**
     * Connect timeout of 3 s and read timeout of 15 s, applied to both the setting task and the
     * status fetch.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 15000;
    /**
     * URL templates whose first %s is the device IP from my.getServerIP(); in the two SET
     * templates, the second %s takes a URL-encoded value.
     */
    private static final String reInitFormat = "http://%s/RE_INIT.chipsipcmd";
    private static final String statusFormat = "http://%s/status.asp";
    private static final String setSSIDFormat = "http://%s/WLAN0_SSID=%s.SET.chipsipcmd";
    private static final String checkWPSFormat = "http://%s/CONF_SAVING.chipsipcmd";
    private static final String setPSKFormat = "http://%s/WLAN0_WPA_PSK=%s.SET.chipsipcmd";
    /**
     * Reluctant capture of the text between the html tags; doInBackground uses matches(), so the
     * whole joined body must be a single html element, while onPostExecute uses find().
     */
    private static final String HTML_FORMAT = "<html>(.*?)</html>";
    /**
     * Exact body text the device returns from the saving command when it refuses to save;
     * doInBackground returns it as the task result so that it reaches the user as an alert.
     */
    private static final String WPS_MESSAGE = "Please press WPS button before saving settings";
    /**
     * Returned by doInBackground when the wireless batch completes, or when the connection drops
     * during the re-init step; onPostExecute also treats any repeater reply containing this word
     * as success.
     */
    private static final String SUCCESS = "Success";
    /**
     * Task type for the wireless batch; it equals CHECK_WPS only by coincidence, because task
     * types and command indexes are separate sets of values.
     */
    private static final int WIFI_SETTING = 0;
    /**
     * SET_SSID, SET_PSK, CHECK_WPS, CONF_SAVING and REINIT are fixed slots 0 to 4 in the
     * five-element command array, and doInBackground sends them in that slot order.
     */
    private static final int SET_SSID = 1;
    private static final int SET_PSK = 2;
    private static final int REINIT = 4;
    private static final int CHECK_WPS = 0;
    private static final int CONF_SAVING = 3;
    
    /* 頁面用變數 */
    private String new_ssid;
    /**
     * Values taken from the form when OK is pressed; new_ssid is also overwritten with the SSID
     * returned from the site survey.
     */
    private String new_wpa_psk;
    
    /**
     * Set once the status fetch starts and never cleared afterwards, so later resumes of this
     * instance start no new fetch unless the thread has been interrupted.
     */
    private Thread getStatusThread;
    /**
     * At most one setting task is kept; runSetTask cancels the previous one before it stores a new
     * one.
     */
    private AsyncSetTask asyncSetTask;
    private Drawable draw_top_btn1;
    private Drawable draw_top_btn2;
    
    /**
     * Compiled in init and shared by the UI thread and the task thread; java.util.regex.Pattern
     * can be used by several threads at once.
     */
    private Pattern mPattern;
    
    /**
     * Serves as both the AsyncSetTask type for the repeater command and the request code for the
     * site survey activity.
     */
    private static final int SET_REPEATER = 2;
    /**
     * Full request URL taken from the site survey result; it stays null until a survey returns
     * RESULT_OK, and the repeater OK button does nothing while it is null.
     */
    private String setRepeaterCmd;
    private boolean rpIsEncrypted;   // this value is set at GetStatusThread
    /**
     * Written by the status thread from rp_ssid[0] and sent to the site survey as now_ssid, so the
     * survey can mark the current network.
     */
    private String repeater_ssid;

    /**
     * Greedy capture between =' and the last ';. For example, rp_ssid[0] ='HomeNet'; yields
     * HomeNet.
     */
    private static final String REPEATER_PATTERN = "='(.*)';";
    
    /**
     * Filled only from GetStatusThread; they exist only when isShowStatus is true.
     */
    private TextView tv_now_ssid;
    private TextView tv_now_state;
    private TextView tv_now_attain_ip;
    private TextView tv_now_ip;
    private TextView tv_now_subnet;
    private TextView tv_now_gateway;
    private TextView tv_selected_ssid;
    
    // Status
    private static final String WAN_START_TAG = "WAN Configuration";
    /**
     * Label texts searched for inside the WAN section of status.asp; the value itself is on a
     * following line.
     */
    private static final String WAN_ATTAIN_IP = "Attain IP Protocol";
    private static final String WAN_IP = "IP Address";
    private static final String WAN_SUBNET = "Subnet Mask";
    private static final String WAN_GATEWAY = "Default Gateway";
    /**
     * Captures a value cell such as <font size=2>value</td>. Greedy matching takes everything up
     * to the last </td> on the line.
     */
    private static final String WAN_PATTERN = "<font size=2>(.*)</td>";
    
    
    /**
     * Safe to call from any thread: the update is posted to the UI thread, and a null view (status
     * block not built) or a null value is silently skipped.
     */
    private void setTextViewString(final TextView tv, final String text){
    	runOnUiThread(new Runnable() {
        	public void run() {
        		if(tv != null && text != null){
        			tv.setText(text);
        		}
            }
        });
    }
    
    /**
     * Must run before the views are built, because the back button's touch handler swaps in these
     * drawables and the tasks use mPattern.
     */
    private void init() {
    	draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
    	draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
        mPattern = Pattern.compile(HTML_FORMAT);
        setRepeaterCmd = null;
        rpIsEncrypted = false;
    }
    
    /**
     * Builds the whole screen in code. The top bar, the wireless form and the repeater row are
     * always created; the status block is created only when isShowStatus is set.
     */
    @Override
    void myCreateView() {
    	// Clears the repeater command and the encryption flag so that the repeater OK button
    	// starts inert.
    	init();
        main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
        
        /* 創建彈出視窗 */
        popupDialog = new ProgressDialog(context);
        // Non-cancelable so that the user cannot interact with the form while the device is being
        // reconfigured.
        popupDialog.setMessage(context.getText(R.string.SETTINGING));
        popupDialog.setCancelable(false);
        popupDialog.setIndeterminate(true);
        popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
        
        // TOP BAR
        fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
        fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
        // Shows the pressed background on press and restores it on release, navigating away
        // immediately on press.
        fl_back.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        fl_back.setBackgroundDrawable(draw_top_btn2);
                        // Returns to A4_Setting_Activity on ACTION_DOWN rather than on release, so
                        // no task or validation runs before leaving.
                        Velbetor_UI.changeUi(activity, context, A4_Setting_Activity.class, Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_BACK);
                        break;
                    case MotionEvent.ACTION_UP:
                        fl_back.setBackgroundDrawable(draw_top_btn1);
                        break;
                }
                
                // Consuming every event is needed to keep receiving the matching ACTION_UP for
                // this gesture.
                return true;
            }
        });
        TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
        
        TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.WIFI), 36, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        tv_title.setTypeface(my.font_face);
        tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
        
        // Form
        ScrollView mScrollView = ui.createScrollView(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 760, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0);
        // Fixed 760-unit-high scroll area placed 90 units below the top bar; the 1400-unit content
        // below it scrolls inside it.
        mScrollView.setBackgroundColor(Color.BLACK);
        LinearLayout ll_main = ui.createLinearLayout(mScrollView, 0, true, ViewGroup.LayoutParams.FILL_PARENT, 1400, Gravity.TOP, 0, 0, 0, 0);
        ll_main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
        
        // Label - Wireless
        TextView tv_wireless = ui.createTextView(ll_main, 0, getString(R.string.WIRELESS), 28, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 20, 20, 0, 0);
        tv_wireless.setTypeface(my.font_face);
        
        //Line 1
        FrameLayout fl_line1 = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0);
        fl_line1.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        
        // Form
        FrameLayout fl_form = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 240, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        
        // Label - SSID
        TextView tv_ssid = ui.createTextView(fl_form, 0, getString(R.string.SSID), 22 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 30, 27, 0, 0);
        tv_ssid.setTypeface(my.font_face);

        // EditText - SSID (precondition: compose with tv_ssid)
        et_ssid = ui.createEditText(fl_form, 0, (my != null && my.remoteInfo != null && my.remoteInfo.getSSID() != null) ? my.remoteInfo.getSSID(): "",0, "", 30, 280, 40, Gravity.TOP|Gravity.LEFT, 340, 19, 0, 0, 5, InputType.TYPE_CLASS_TEXT, false, 0, null);
        // The SSID field is prefilled from my.remoteInfo when available; otherwise it is empty.
        et_ssid.setFilters(my.validInputFilters);
        et_ssid.setBackgroundColor(Color.TRANSPARENT);
        // Attached after the prefill, so the prefilled text does not fire the watcher; the OK
        // button stays disabled until any of the three fields is edited.
        et_ssid.addTextChangedListener(textWatcher);
        

        // Line - SSID
        FrameLayout fl_line_ssid = ui.createFrameLayout(fl_form, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 80, 0, 0);
        fl_line_ssid.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        
        // Label - New Password
        TextView tv_new_pw = ui.createTextView(fl_form, 0, getString(R.string.NEW_PASSWORD), 22 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 30, 108, 0, 0);
        tv_new_pw.setTypeface(my.font_face);

        // EditText - New Password (precondition: compose with tv_new_pw)
        et_new_pw = ui.createEditText(fl_form, 0, "", R.string.REQUIRED, "", 30, 280, 40, Gravity.TOP|Gravity.LEFT, 340, 99, 0, 0, 5, InputType.TYPE_CLASS_TEXT, true, 0, null);
        et_new_pw.setFilters(my.validInputFilters);
        et_new_pw.setBackgroundColor(Color.TRANSPARENT);
        // The password fields share the watcher, but only the SSID length decides whether OK is
        // enabled.
        et_new_pw.addTextChangedListener(textWatcher);
        

        //Line Password
        FrameLayout fl_line_new_pw = ui.createFrameLayout(fl_form, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 160, 0, 0);
        fl_line_new_pw.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        
        // Label - Confirm Password
        TextView tv_confirm_pw = ui.createTextView(fl_form, 0, getString(R.string.CONFIRM_PASSWORD), 22 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 30, 187, 0, 0);
        tv_confirm_pw.setTypeface(my.font_face);

        // EditText - Confirm Password (precondition: compose with tv_confirm_pw)
        et_confirm_pw = ui.createEditText(fl_form, 0, "", R.string.REQUIRED, "", 30, 280, 40, Gravity.TOP|Gravity.LEFT, 340, 179, 0, 0, 5, InputType.TYPE_NULL, true, 0, null);
        et_confirm_pw.setFilters(my.validInputFilters);
        et_confirm_pw.setBackgroundColor(Color.TRANSPARENT);
        // Typing in the confirm field re-evaluates the OK state through the same SSID-only rule.
        et_confirm_pw.addTextChangedListener(textWatcher);        
        
        FrameLayout fl_line_pw = ui.createFrameLayout(fl_form, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 239, 0, 0);
        fl_line_pw.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        
        // Button - Wireless Submit
        fl_wireless_submit = ui.createFrameLayout(ll_main, R.drawable.form_bg_small, 0, 0, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 30, 0, 10);
        // Validates the password fields, builds the five-slot command array and hands it to
        // runSetTask as varargs.
        fl_wireless_submit.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                boolean changePw = false;
                //檢查
                if (Validation.hasText(et_new_pw) || Validation.hasText(et_confirm_pw)) {
                    // The password is checked only if either field has text, and it must be 8 to
                    // 63 characters and match the confirm field. For example, "abc1234" fails the
                    // first check, and "abc12345" typed twice passes.
                    if (et_new_pw.getText().length() < 8) {
                        showMyAlertDialog(true, getString(R.string.INPUT_AT_LEASE_8_CHARS), null);
                        return;
                    } else if (et_new_pw.getText().length() > 63) {
                        showMyAlertDialog(true, getString(R.string.PASSWORD_LENGTH_ERROR), null);
                        return;
                    } else if(!Validation.isTheSame(et_new_pw, et_confirm_pw)) {
                        showMyAlertDialog(true, getString(R.string.PASSWORD_NOT_MATCH), null);
                        return;
                    }
                    // When both fields are empty, changePw stays false, slot SET_PSK stays null
                    // and doInBackground skips it, so only the SSID is changed.
                    changePw = true;
                }
                
                //執行
                new_ssid = et_ssid.getText().toString();
                // Slot order decides the send order: check, SSID, passphrase, save, re-init.
                String[] cmds = new String[5];
                cmds[CHECK_WPS] = String.format(checkWPSFormat, my.getServerIP());
                try{
                    // URL encoding keeps spaces and symbols from breaking the path; for example,
                    // the SSID "My Net" becomes WLAN0_SSID=My+Net.
                    cmds[SET_SSID] = String.format(setSSIDFormat, my.getServerIP(), URLEncoder.encode(new_ssid, "UTF-8"));
                    if(changePw){
                        new_wpa_psk = et_new_pw.getText().toString();
                        cmds[SET_PSK] = String.format(setPSKFormat, my.getServerIP(), URLEncoder.encode(new_wpa_psk, "UTF-8"));
                    }
                }catch(UnsupportedEncodingException e){
                    // On failure, the slot that was being built stays null and is skipped by the
                    // task, while the other commands are still sent.
                    e.printStackTrace();
                }
                // The save step reuses the exact URL of the check step; the task compares both
                // replies with WPS_MESSAGE.
                cmds[CONF_SAVING] = cmds[CHECK_WPS];
                // Sent last because the device drops the connection while it applies this command,
                // which doInBackground treats as success through isReiniting.
                cmds[REINIT] = String.format(reInitFormat, my.getServerIP());
                runSetTask(WIFI_SETTING, cmds);
            }
        });
        tv_wireless_submit = ui.createTextView(fl_wireless_submit, 0, getString(R.string.OK), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.GRAY, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        // Starts disabled; changeButtonState also keeps it disabled while the remote device is not
        // connected.
        changeButtonState(fl_wireless_submit, tv_wireless_submit, false);
        
        // Label - Repeater Interface
        TextView tv_repeater_if = ui.createTextView(ll_main, 0, getString(R.string.REPEATER_INTERFACE), 28 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 20, 20, 0, 0);
        tv_repeater_if.setTypeface(my.font_face);
        
        // Line - Repeater Interface
        FrameLayout fl_line_repeater_if = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0);
        fl_line_repeater_if.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        
        // Button - Repeater SSID
        FrameLayout fl_repeater = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 90, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
        
        // Label - Repeater SSID
        TextView tv_repeater_ssid = ui.createTextView(fl_repeater, 0, getString(R.string.SSID), 22 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL|Gravity.LEFT, 30, 0, 0, 0);
        tv_repeater_ssid.setTypeface(my.font_face);

        //SelectSSID
        FrameLayout fl_selected_ssid = ui.createFrameLayout(fl_repeater, 0, 270, 90, Gravity.CENTER_VERTICAL|Gravity.LEFT, 340, 0, 0, 0);
        // Opens the site survey with the current repeater SSID and encryption flag; the choice
        // comes back through onActivityResult.
        fl_selected_ssid.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //更改狀態 轉至下一頁
                changeButtonState(fl_repeater_submit, tv_repeater_submit, false);
                Intent intent = new Intent(context, A4_3_SitesSurveyActivity.class);
                if(repeater_ssid != null){
                    intent.putExtra("now_ssid", repeater_ssid);
                }
                intent.putExtra("isEncrypted", rpIsEncrypted);
                // SET_REPEATER as the request code routes the result to the repeater case in
                // onActivityResult.
                startActivityForResult(intent, SET_REPEATER);
            }
        });
        tv_selected_ssid = ui.createTextView(fl_selected_ssid, 0, "", 22 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL|Gravity.LEFT, 0, 0, 0, 0);
        tv_selected_ssid.setTypeface(my.font_face);
        
        // The arrow image opens the same site survey with the same extras and request code.
        ui.createImageView(fl_repeater, 0, R.drawable.form_arrow, 0, 0, 0, 0, Gravity.CENTER_VERTICAL|Gravity.RIGHT, 0, 0, 20, 0, new OnClickListener() {
            public void onClick(View v) {
                //更改狀態 轉至下一頁
                Intent intent = new Intent(context, A4_3_SitesSurveyActivity.class);
                if(repeater_ssid != null){
                    intent.putExtra("now_ssid", repeater_ssid);
                }
                intent.putExtra("isEncrypted", rpIsEncrypted);
                startActivityForResult(intent, SET_REPEATER);
            }
        });
        
        // Line - Repeater
        FrameLayout fl_line_repeater_ssid = ui.createFrameLayout(fl_repeater, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 89, 0, 0);
        fl_line_repeater_ssid.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        //Status
        if(isShowStatus){
            // Title - Repeater Status
            TextView tv_repeater_status = ui.createTextView(ll_main, 0, getString(R.string.REPEATER_INTERFACE_STATUS), 28 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.GRAY, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 20, 40, 0, 0);
            tv_repeater_status.setTypeface(my.font_face);
            
            // Line - Repeater
            FrameLayout fl_line_repeater_status = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 3, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0);
            fl_line_repeater_status.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // Button - Repeater Status
            FrameLayout fl_repeater_status = ui.createFrameLayout(ll_main, 0, ViewGroup.LayoutParams.FILL_PARENT, 480, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
            
            // Repeater SSID
            TextView tvNowSSID = ui.createTextView(fl_repeater_status, 0, getString(R.string.SSID), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 20, 0, 0);
            tvNowSSID.setTypeface(my.font_face);
            
            tv_now_ssid = ui.createTextView(fl_repeater_status, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 340, 20, 0, 0);
            tv_now_ssid.setTypeface(my.font_face);
            
            // Line - SSID
            FrameLayout fl_line_NowSSID = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 80, 0, 0);
            fl_line_NowSSID.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // State
            TextView tv_state = ui.createTextView(fl_repeater_status, 0, getString(R.string.STATE), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 100, 0, 0);
            tv_state.setTypeface(my.font_face);

            tv_now_state = ui.createTextView(fl_repeater_status, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 340, 100, 0, 0);
            tv_now_state.setTypeface(my.font_face);
            
            // Line - State
            FrameLayout fl_line_state = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 160, 0, 0);
            fl_line_state.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // Attain IP Protocol
            TextView tv_attain = ui.createTextView(fl_repeater_status, 0, getString(R.string.ATTAIN_IP_PROTOCOL), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 180, 0, 0);
            tv_attain.setTypeface(my.font_face);
            
            FrameLayout fl_attain_ip = ui.createFrameLayout(fl_repeater_status, 0, 300, 80, Gravity.TOP|Gravity.LEFT, 340, 160, 0, 0);
            
            tv_now_attain_ip = ui.createTextView(fl_attain_ip, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.CENTER_VERTICAL|Gravity.LEFT, 0, 0, 0, 0);
            tv_now_attain_ip.setTypeface(my.font_face);
            
            // Line - Attain IP
            FrameLayout fl_line_attain = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 240, 0, 0);
            fl_line_attain.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // IP Address
            TextView tv_ip = ui.createTextView(fl_repeater_status, 0, getString(R.string.IP_ADDRESS), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 260, 0, 0);
            tv_ip.setTypeface(my.font_face);
            
            tv_now_ip = ui.createTextView(fl_repeater_status, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 340, 260, 0, 0);
            tv_now_ip.setTypeface(my.font_face);
            
            // Line - IP Address
            FrameLayout fl_line_ip = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 320, 0, 0);
            fl_line_ip.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // Subnet Mask
            TextView tv_subnet = ui.createTextView(fl_repeater_status, 0, getString(R.string.SUBNET_MASK), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 340, 0, 0);
            tv_subnet.setTypeface(my.font_face);
            
            tv_now_subnet = ui.createTextView(fl_repeater_status, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 340, 340, 0, 0);
            tv_now_subnet.setTypeface(my.font_face);
            
            // Line - Subnet Mask
            FrameLayout fl_line_subnet = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 400, 0, 0);
            fl_line_subnet.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
            
            // Gateway
            TextView tv_gateway = ui.createTextView(fl_repeater_status, 0, getString(R.string.DEFAULT_GATEWAY), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 50, 420, 0, 0);
            tv_gateway.setTypeface(my.font_face);
            
            tv_now_gateway = ui.createTextView(fl_repeater_status, 0, "", 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 340, 420, 0, 0);
            tv_now_gateway.setTypeface(my.font_face);
            
            //Line
            FrameLayout fl_line_gateway = ui.createFrameLayout(fl_repeater_status, 0, ViewGroup.LayoutParams.FILL_PARENT, 1, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 479, 0, 0);
            fl_line_gateway.setBackgroundColor(context.getResources().getColor(R.color.list_divider));
        }
        
        // Button - Repeater Submit
        fl_repeater_submit = ui.createFrameLayout(ll_main, R.drawable.form_bg_small, 0, 0, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 30, 0, 10);
        // Sends the stored site survey command as a single GET; before any survey result,
        // setRepeaterCmd is null and the click is ignored.
        fl_repeater_submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(setRepeaterCmd!=null){
                    runSetTask(SET_REPEATER, setRepeaterCmd);
                }
            }
        });
        tv_repeater_submit = ui.createTextView(fl_repeater_submit, 0, getString(R.string.OK), 30 , ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.GRAY, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        // Starts disabled; it is enabled only after a survey returns a command and while the
        // device stays connected.
        changeButtonState(fl_repeater_submit, tv_repeater_submit, false);
        
        // The bottom bar comes from the base class and is highlighted by changeBtnBg in myResume
        // and in the success dialog.
        createBottom(main);
    }

    @Override
    void myChangeView(boolean landscape) {
        
    }
    
    /**
     * Takes one or more request URLs and starts a new task for them after cancelling the one still
     * running; a null array starts nothing.
     */
    private void runSetTask(int type, String... cmd){
        if(cmd!=null){
            // cancel(true) interrupts the old task's thread, so a sleeping wireless batch ends
            // through its InterruptedException path.
            closeSetTask();
            asyncSetTask = new AsyncSetTask(context, type);
            asyncSetTask.execute(cmd);
        }
    }
    
    /**
     * Cancels the current task and clears the reference so that runSetTask can store a new one.
     */
    private void closeSetTask(){
        if(asyncSetTask!=null){
            asyncSetTask.cancel(true);
            asyncSetTask = null;
        }
    }
    
    /**
     * Connection state overrides the request: if my.remoteInfo is missing or disconnected, the
     * button is disabled and greyed even when enable is true.
     */
    private void changeButtonState(FrameLayout fl_submit, TextView tv_submit, boolean enable) {
        if(my.remoteInfo != null && my.remoteInfo.isConnected()){
            fl_submit.setEnabled(enable);
            tv_submit.setTextColor(enable? getResources().getColor(R.color.submit) :getResources().getColor(R.color.disable_font));
        }else{
            fl_submit.setEnabled(false);
            tv_submit.setTextColor(getResources().getColor(R.color.disable_font));
        }
        
    }
    
    /**
     * Created when the activity object is constructed, so it is already non-null when myCreateView
     * attaches it to the fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs on every keystroke in any of the three fields; for example, clearing the SSID
        // disables OK even while the password is being typed.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (et_ssid.getText().length() > 0)
                changeButtonState(fl_wireless_submit, tv_wireless_submit, true);
            else
                changeButtonState(fl_wireless_submit, tv_wireless_submit, false);
        }

        public void afterTextChanged(Editable s) {
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK is handled; a cancelled survey leaves the repeater button disabled and
        // keeps the previous command.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case SET_REPEATER:
                    // The chosen SSID replaces new_ssid and is shown after passing through
                    // MyData.getValidString with MAX_LENGTH.
                    new_ssid = data.getStringExtra("now_ssid");
                    tv_selected_ssid.setText(MyData.getValidString(new_ssid, MAX_LENGTH));
                    // The survey returns a complete request URL, which the repeater OK button
                    // passes to runSetTask unchanged.
                    setRepeaterCmd = data.getStringExtra("command");
                    // Enabled only if the device is still connected, as changeButtonState
                    // enforces.
                    changeButtonState(fl_repeater_submit, tv_repeater_submit, true);
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    /**
     * Lets the task thread show an error alert by posting it to the UI thread; onPostExecute also
     * uses it, which only delays the alert to a later pass of the UI loop.
     */
    private void showAlertOnUIThread(final String alert){
        runOnUiThread(new Runnable() {
            public void run() {
                showMyAlertDialog(true, alert, null);
            }
        });
    }
    
    /**
     * Builds and shows, on the UI thread, a modal dialog whose only way out is its Close button,
     * which resets the connection state and returns to the main screen.
     */
    private void showSuccessDialog(){
        runOnUiThread(new Runnable() {
            private FrameLayout fl_close;
            
            public void run() {
                // Dialog
                successDialog = new Dialog(context);
                // The dialog is made non-cancelable so that the Back key cannot leave it open over
                // a device that is reinitialising.
                successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                successDialog.setCancelable(false);
                
                //FrameLayout(Border)
                FrameLayout fl_dialog = new FrameLayout(context);
                ViewGroup.LayoutParams params_ll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                fl_dialog.setLayoutParams(params_ll);
                fl_dialog.setBackgroundColor(getResources().getColor(R.color.dialog_border));
                
                //FrameLayout(Main)
                FrameLayout fl_main = ui.createFrameLayout(fl_dialog, 0, 584, 664, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 3, 0, 0);
                fl_main.setBackgroundColor(getResources().getColor(R.color.dialog_bg));
                
                //Frame (Image)
                FrameLayout fl_image = ui.createFrameLayout(fl_main, 0, 580, 420, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
                fl_image.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.wifi_direct_20140122_f));
                
              //TextView (Message)
                TextView tv_msg = ui.createTextView(fl_main, 0, getString(R.string.WAIT_AND_RERUN_STR), (ui.screenSize>6.0? 14 : 20), ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT , Color.BLACK, Gravity.CENTER_VERTICAL|Gravity.LEFT, Gravity.TOP|Gravity.LEFT, 10, 425, 0, 0);
                tv_msg.setTypeface(my.font_face);
                
                //FrameLayout(CLOSE)
                fl_close = ui.createFrameLayout(fl_main, R.drawable.black_btn, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 10);
                // Acts on press: it clears the remote file list and remoteInfo, moves the bottom
                // bar highlight to HOME and opens A1_Main_Activity with isPeriodicTesting set.
                fl_close.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: 
                                // The file list is checked for null, but remoteInfo is
                                // dereferenced directly, so it must still be set when Close is
                                // pressed.
                                if(my.remote_file_list!=null) my.remote_file_list.clear();
                                my.remoteInfo.reset();
                                // changeBtnBg receives the old tab first and the new one second,
                                // so now_act is updated only after the call.
                                changeBtnBg(my.now_act,MyData.HOME);
                                my.now_act = MyData.HOME;
                                Bundle extra = new Bundle();
                                extra.putBoolean("isPeriodicTesting", true);
                                Velbetor_UI.changeUi(activity, context, A1_Main_Activity.class, extra);
                                successDialog.dismiss();
                                break;
                        }
                        
                        return true;
                    }
                });
                
              //TextView (CLOSE)
                TextView tv_close = ui.createTextView(fl_close, 0, getString(R.string.CLOSE), 24, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
                tv_close.setTypeface(my.font_face);
                
              //Put view into Dialog
                successDialog.setContentView(fl_dialog);
                
                //Configure window params
                Window window = successDialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Centres the window, then raises it; for example, with scaleH 1.5 the y offset
                // drops by 45 px.
                WindowManager.LayoutParams window_params = window.getAttributes();
                
                window_params.gravity = Gravity.CENTER;
                window_params.y -= (int)(30 * ui.scaleH);
                
                // Sizes the window in design units scaled to the screen; for example, scaleW and
                // scaleH of 1.5 give 885 by 1005 px.
                window.setLayout((int)(590*ui.scaleW), (int)(670*ui.scaleH));
                window.setAttributes(window_params);
                
                successDialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back asks for confirmation. OK finishes with RESULT_OK and isExiting set to true, Cancel
        // only dismisses the dialog, and the key is consumed in both cases.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Unity.createAlertDialog(context, getString(R.string.EXIT), getString(R.string.CHECK_EXIT),
                    "", getString(R.string.OK), getString(R.string.CANCEL), null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // The caller can read isExiting from the result to close as well.
                            intent.putExtra("isExiting", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return true;
        }else if (keyCode==KeyEvent.KEYCODE_HOME){
        	// Restores the saved preferences before finishing and ending the process.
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
        // Makes SETTING the active bottom tab when the screen is entered while HOME is marked
        // active.
        if(my.now_act ==MyData.HOME){
        	my.now_act = MyData.SETTING;
        	changeBtnBg(MyData.HOME,my.now_act);
        }
    
    	// Without a live connection, an alert is shown and no status fetch is started.
    	if(my == null || !my.isConnected() || my.remoteInfo == null || !my.remoteInfo.isConnected()){
            showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
        }else{
            // Starts the status fetch only if none has been started yet or the earlier thread has
            // been interrupted.
            if(getStatusThread == null || getStatusThread.isInterrupted()){
                getStatusThread = new Thread(new GetStatusThread(String.format(statusFormat,my.getServerIP())));
                getStatusThread.start();
            }
        }
    }

    @Override
    void myPause() {
        
    }

    @Override
    void myStop() {
        // Closes the test thread's socket when one is held, and drops the reference.
        if( testThread != null ){
            testThread.closeSocket();
            testThread = null;
        }
        // Keeps the soft keyboard hidden when the window is shown again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    @Override
    void myDestroy() {
        // Dismissing the dialogs before the activity is destroyed keeps their windows from
        // outliving it; popupDialog is also set to null, which makes later tasks skip it.
        if(popupDialog != null){
            popupDialog.dismiss();
            popupDialog = null;
        }
        if(successDialog != null){
            successDialog.dismiss();
        }
    }
    
    /**
     * Sends the device commands on a background thread and returns SUCCESS, a device message, the
     * raw repeater reply or null; the type chosen in the constructor picks the path.
     */
    private class AsyncSetTask extends AsyncTask<String, Void, String>{
        private int type;
        /**
         * Set just before the REINIT request is sent, so an IOException from that request or a
         * later one counts as success instead of failure.
         */
        private boolean isReiniting;

        public AsyncSetTask(Context context, int type) {
            this.type = type;
            isReiniting = false;
        }
        
        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before any request is sent; onPostExecute dismisses it.
            if(popupDialog != null) popupDialog.show();
        }
        
        @Override
        protected String doInBackground(String... params) {
            // A new client is built for each task and shut down in the finally block, so no
            // connection survives the task.
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
            StringBuilder builder = new StringBuilder();
            try{
                switch(type){
                    case WIFI_SETTING:
                        // Sends each non-null slot in order; a non-200 reply is ignored and the
                        // loop goes on to the next command.
                        for(int i=0; i < params.length; i++){
                            if(params[i]==null) continue;
                            HttpGet get = new HttpGet(params[i]);
                            get.setParams(httpParams);
                            // The index is compared with REINIT before execute, so the flag is
                            // already set if that call throws.
                            if(i==REINIT){
                                isReiniting = true;
                            }
                            HttpResponse response = client.execute(get);
                            
                            StatusLine statusLine = response.getStatusLine();
                            
                            // Only 200 replies are read; their lines are joined without newlines,
                            // which lets the html pattern span the whole body.
                            if(statusLine.getStatusCode() == 200){
                                HttpEntity entity = response.getEntity();
                                InputStream content = entity.getContent();
                                
                                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                                String line;
                                while((line = reader.readLine()) != null){ builder.append(line); }
                                content.close();
                                
                                // matches() needs the joined body to be exactly one html element;
                                // any other body is ignored and the batch continues.
                                Matcher matcher = mPattern.matcher(builder);
                                if(matcher.matches()){
                                    String s = matcher.group(1);
                                    switch(i){
                                        // A refusal from the check or save step ends the batch
                                        // early with the message as the result, which
                                        // onPostExecute shows as an alert.
                                        case CHECK_WPS: if(s.equals(WPS_MESSAGE)) return s; break;
                                        case CONF_SAVING: if(s.equals(WPS_MESSAGE)) return s; break;
                                        default: break;
                                    }
                                }
                            }
                            // Clearing the builder keeps one reply from mixing into the next
                            // command's match.
                            builder.setLength(0);
                            
                            // Puts a 100 ms pause between commands; a cancel during this pause
                            // lands in the InterruptedException handler.
                            Thread.sleep(100);
                        }
                        // Reached when no step returned early, including the case where some
                        // replies were not 200.
                        return SUCCESS;
                    
                    case SET_REPEATER:
                        // Sends only the first URL; the reply body, or an empty string for a
                        // non-200 status, is returned for onPostExecute to interpret.
                        HttpGet get = new HttpGet(params[0]);
                        get.setParams(httpParams);
                        HttpResponse response = client.execute(get);
                        
                        if(response.getStatusLine().getStatusCode()==200){
                            InputStream content = response.getEntity().getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                            String line;
                            while((line = reader.readLine()) != null){ builder.append(line); }
                            content.close();
                        }
                        
                        return builder.toString();
                    default: break;
                }
            }catch (InterruptedException e){
                if(isDebug && e!=null && e.getMessage()!=null) Log.e(TAG, e.getMessage());
                // An interrupt, such as a cancel from runSetTask, shows the failure alert, and the
                // task returns null.
                showAlertOnUIThread(getString(R.string.SETTING_FAILED));
            }catch (IOException e){
                if(isDebug && e!=null && e.getMessage()!=null) Log.e(TAG, e.getMessage());
                // the device drops the connection while re-initializing
                if(isReiniting) {
                    return SUCCESS;
                }else{
                    // Any IOException before the re-init step shows the failure alert and makes
                    // the task return null.
                    showAlertOnUIThread(getString(R.string.SETTING_FAILED));
                }
            }finally{
                // Runs on every exit path, including the early returns above.
                client.getConnectionManager().shutdown();
            }
            // Null makes onPostExecute only dismiss the spinner, because the alert has already
            // been posted.
            return null;
        }
        
        @Override
        protected void onPostExecute(String result){
            // Dismissed before the result is examined, so an alert or the success dialog never
            // appears behind the spinner.
            if(popupDialog != null)
                popupDialog.dismiss();
            
            if(result != null){
                if(isDebug) Log.d(TAG, "result = " + result);
                // An exact SUCCESS finishes the wireless case with isSuccess set and a slide-back
                // animation, and shows the success dialog for the repeater case.
                if(result.equals(SUCCESS)){
                    switch(type){
                        case WIFI_SETTING:
                            Intent intent = new Intent();
                            intent.putExtra("isSuccess", true);
                            setResult(RESULT_OK, intent);
                            finish();
                            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                            break;
                            
                        case SET_REPEATER:
                            showSuccessDialog();
                            break;
                    }
                }else if(result.contains(SUCCESS)){
                    // Any other reply that contains Success, such as a repeater page with that
                    // word in it, is also treated as success.
                    showSuccessDialog();
                }else if(result.startsWith("<html>")){
                    // find() accepts the html element anywhere in the body and shows its inner
                    // text; a body with no match shows nothing.
                    Matcher matcher = mPattern.matcher(result);
                    if(matcher.find()) showAlertOnUIThread(matcher.group(1));
                }else{
                    // Any other result, such as WPS_MESSAGE returned by the wireless batch, is
                    // shown as it is.
                    showAlertOnUIThread(result);
                }
            }
        }
    }
    
    /**
     * Fetches status.asp once and reads it line by line. Repeater encryption, SSID and state come
     * from the script lines; WAN values come from the table rows that follow each label.
     */
    private class GetStatusThread implements Runnable{
        private String url;
        
        public GetStatusThread(String url){
            this.url = url;
        }
        
        @Override
        public void run() {
            // Uses the same timeouts as the setting task, and the client is shut down in the
            // finally block.
            HttpClient client = new DefaultHttpClient();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
            StringBuilder builder = new StringBuilder();
            
            HttpGet get = new HttpGet(url);
            get.setParams(httpParams);
            
            try {
                HttpResponse response = client.execute(get);
                StatusLine statusLine = response.getStatusLine();
                
                if(statusLine.getStatusCode() == 200){
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    
                    // Status
                    boolean isWANInfo = false;
                    // These flags form a small state machine: a WAN label line sets one flag, and
                    // the next line that matches the value pattern fills the view and clears that
                    // flag.
                    boolean isAttainIp = false;
                    boolean isWanIp = false;
                    boolean isWanSubnet = false;
                    boolean isWanGateway = false;
                    	
                    // Compiled once per fetch instead of once per line.
                    Pattern pattern = Pattern.compile(WAN_PATTERN); 
                    Pattern repeaterPattern = Pattern.compile(REPEATER_PATTERN);
                    
                    // The branch order matters: while any WAN flag or isWANInfo is set, rp_* lines
                    // are not examined until the gateway value ends the WAN section.
                    while((line = reader.readLine()) != null){
                    	if(isAttainIp){
                    		// The protocol cell is matched on the trimmed line without the font
                    		// tag; for example, "DHCP</td>" gives DHCP.
                    		Pattern p = Pattern.compile("(.*)</td>"); 
                    		Matcher matcher = p.matcher(line.trim());
                    		if(matcher.find()){
                    			setTextViewString(tv_now_attain_ip ,matcher.group(1));
                    			isAttainIp = false;
                    		}
                    	}else if(isWanIp){
                    		Matcher matcher = pattern.matcher(line);
                    		if(matcher.find()){
                    			setTextViewString(tv_now_ip ,matcher.group(1));
                    			isWanIp = false;
                    		}
                    	}else if(isWanSubnet){
                    		Matcher matcher = pattern.matcher(line);
                    		if(matcher.find()){
                    			setTextViewString(tv_now_subnet ,matcher.group(1));
                    			isWanSubnet = false;
                    		}
                    	}else if(isWanGateway){
                    		Matcher matcher = pattern.matcher(line);
                    		if(matcher.find()){
                    			setTextViewString(tv_now_gateway ,matcher.group(1));
                    			// The gateway is the last WAN value read, so clearing isWANInfo
                    			// here lets later lines reach the repeater checks.
                    			isWanGateway =false;	
                    			isWANInfo = false;
                    		}
                       }else if(isWANInfo){
                    		// Each label arms one flag, and the value is read from a later line,
                    		// because label and value are in separate cells.
                    		if(line.contains(WAN_ATTAIN_IP)){
                    			isAttainIp = true;
                    		}else if(line.contains(WAN_IP)){
                    			isWanIp = true;
                    		}else if(line.contains(WAN_SUBNET)){
                    			isWanSubnet = true;
                    		}else if(line.contains(WAN_GATEWAY)){
                    			isWanGateway = true;
                    		}
                    	}else if(line.contains(WAN_START_TAG)){
                    		isWANInfo = true;
                    	}else if(line.trim().contains("rp_encrypt[0] ='") ){
                    	    Matcher matcher = repeaterPattern.matcher(line.trim());
                    	    if(matcher.find()){
                    	        String encrypt = matcher.group(1);  //"no" if not encrypt
                    	        // Written on this thread and read by the UI thread when the survey
                    	        // is opened.
                    	        rpIsEncrypted = !encrypt.equals("no") ; 
                    	    }
                    	}else if(line.trim().contains("rp_ssid[0] ='") ){
                            Matcher matcher = repeaterPattern.matcher(line.trim());
                            if(matcher.find()){
                                // Updates the selector text and, when the status block exists, the
                                // status SSID field.
                                repeater_ssid = matcher.group(1);
                                setTextViewString(tv_selected_ssid, MyData.getValidString(repeater_ssid, MAX_LENGTH));
                                setTextViewString(tv_now_ssid, MyData.getValidString(repeater_ssid, MAX_LENGTH));//create at isShowStatus==true
                            }
                        }else if(line.trim().contains("rp_state[0] ='")){
                            Matcher matcher = repeaterPattern.matcher(line.trim());
                            if(matcher.find()){
                                String state = matcher.group(1);  
                                setTextViewString(tv_now_state ,state);
                            }
                            // rp_state[0] ends the read, so any lines after it in the page are
                            // never parsed.
                            break;//finish
                        }
                    }
                    // Closed after the loop, including when it stops early at rp_state.
                    content.close();
                    builder.length();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs whether the fetch succeeded or threw, so the thread ends without open
                // connections.
                client.getConnectionManager().shutdown();
            }
        }
    }
}
