/*
 * Provides an abstract base activity whose subclasses supply lifecycle and view-building hooks,
 * while this class wires the Android callbacks to them and prepares shared layout state. onCreate
 * keeps the screen on, takes the shared MyData from the application and inflates the main frame.
 * It then measures the usable screen size for the current orientation, retrying on the main thread
 * until valid values appear, before resetUiParams builds the shared views once and then the
 * orientation-specific part. Rotations rerun the measurement and always call myChangeView. Helpers
 * for scaled layout params, logging, date checks and dialogs rely on the ui scale factors set
 * here.
 */
package com.jalledor;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import velbetor.lib.Velbetor_UI;

/**
 *<p> page (screen) actions <br/>
 *<p> 處理當按鈕或時鍵被觸發, 螢幕旋轉, 創建的action <br/>
 */

public abstract class MyKeyEventActivity extends Activity{
	public Activity activity;
	public Context context;
	public FrameLayout main; //主要的view layout
	public MyData my; //存放變數
	/**
	 * Milliseconds during which the views under the main layout stay disabled after creation; only
	 * a value above zero, set before onCreate reaches the check, starts the delay.
	 */
	public int time = 0; //開啟按鈕前的等待時間
	/**
	 * Set once myCreateView has run, so later measurements, such as after a rotation, only call
	 * myChangeView.
	 */
	public boolean myCreateView_f = false;
	public Velbetor_UI ui; //存放位置資訊
	/**
	 * Updated by resetUiParams each time an orientation is applied: true for landscape, false for
	 * anything else.
	 */
	public boolean isLandscape_f = false;
	public boolean myChangeDefault = true; //是否要透過isLandscape_f判斷要呼叫myChangeView(true)或myChangeView(false)
	private boolean viewDisabled_f = false; //true from the disable message until the enable message, so views created in between are disabled too
	/**
	 * Called in onCreate before setContentView, so a subclass can set the orientation before the
	 * layout is inflated; empty by default.
	 */
	void mySetOrientationBeforeCreateView(){} //設定螢幕方向
	abstract void myStart(); //啟動時的processes
	abstract void myRestart(); 
	abstract void myStop(); //停止時的processes
	abstract void myPause();
	abstract void myResume(); //當離開螢幕後回到這頁時的processes
	abstract void myCreateView(); //建立newView物件
	abstract void myChangeView(boolean newIsLandscape_f); //螢幕旋轉時的processes
	abstract void myDestroy(); //摧毀時的processes

	//////////////////////////////////Don't touch below

	private Handler h = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewDisabled_f = msg.what==0;
			setViewDisabled(activity.findViewById(R.id.mainlayout), msg.what!=0);
		}		
	};
	/**
	 * Walks the view tree depth first, setting the enabled state on each descendant but not on the
	 * view passed in; a null or non-group view is a no-op.
	 */
	private void setViewDisabled(View view, boolean enabled) {
		if(view!=null && view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i ++) {
				View child = ((ViewGroup)view).getChildAt(i);
				if(child!=null) {
					child.setEnabled(enabled);
					setViewDisabled(child, enabled);
				}
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//啟動螢幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		activity = this; 
		context = this; 
		// The application object must be a MyData or this cast fails; its fields are shared by
		// every activity built on this class.
		my = (MyData) getApplicationContext(); //取得my值
		ui = my.setVelbetorUI(activity, context); //給控制項用的
		mySetOrientationBeforeCreateView();
		setContentView(R.layout.main); //此邊開始建立View容器
		main = (FrameLayout)activity.findViewById(R.id.mainlayout);
		// Measured only while font_scale is unset, and stored on the shared MyData so later
		// activities skip it: a probe set to 10 sp reports its size in pixels, so where 1 sp is 2
		// pixels the scale becomes 20/10 = 2.
		if(my.font_scale <= 0){
			//記錄字的放大比例
			TextView tv_probe = ui.createTextView(main, 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.TOP|Gravity.LEFT, 0, 105, 0, 0);
			tv_probe.setTextSize(10);
			my.font_scale = tv_probe.getTextSize()/10;
		}
		// Passing -1 makes the measurement read the current orientation itself; false means
		// myChangeView runs only if myChangeDefault is set.
		getRealWH_FromOrientation(-1, false);

		// The disable message is queued before the thread starts, so it is handled before the
		// enable message sent after the sleep; an interrupt just ends the wait early.
		if (0 < time) {
			h.sendEmptyMessage(0); //disable view
			Thread t = new Thread(){
				public void run() {
					// Sleep for time milliseconds then enable view.
					super.run();
					try {
						Thread.sleep(time);  
					} catch (InterruptedException e) {}
					h.sendEmptyMessage(1); //enable view.
				}
			};
			t.start();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		log(0, "onConfigurationChanged newConfig = " + newConfig.orientation);
		// The reported orientation and true are passed so the matching orientation view is rebuilt
		// even when myChangeDefault is false.
		getRealWH_FromOrientation(newConfig.orientation, true);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sizes are measured only when the stored height for this orientation is not positive or both
	 * orientations hold the same height; otherwise the stored values are reused and the UI is
	 * reset at once.
	 */
	private void getRealWH_FromOrientation(int orientation, boolean changeView_f) {
		if(0 > orientation) orientation = getResources().getConfiguration().orientation;

		if((ORIENTATION_LANDSCAPE == orientation && 0 >= my.realHeight) || (ORIENTATION_PORTRAIT == orientation && 0 >= my.realHeight_v) || my.realHeight == my.realHeight_v){
			// Runs after layout via main.post, since the visible frame is not known before; width
			// comes from the visible frame and height is the display height minus the frame's top,
			// so 1920 minus 50 gives 1870.
			Runnable r = new Runnable() {
				public void run() {				
					DisplayMetrics dm = getResources().getDisplayMetrics();
					Rect rect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					// Orientation is read again rather than taken from the caller, so the values
					// land under the orientation actually in effect when the runnable runs.
					int orientation = getResources().getConfiguration().orientation;
					int width = rect.right-rect.left;
					int height = dm.heightPixels-rect.top;
					if(ORIENTATION_LANDSCAPE  == orientation){
						my.realWidth = width;
						my.realHeight = height;	
					}else if(ORIENTATION_PORTRAIT  == orientation){
						my.realWidth_v = width;
						my.realHeight_v = height;
					}
					
					// Values are still invalid when the height is not positive or both
					// orientations share a width or height, so the runnable reposts itself every
					// 20 ms; removeCallbacks first keeps only one copy queued.
					if((ORIENTATION_LANDSCAPE  == orientation && 0 >= my.realHeight) || (ORIENTATION_PORTRAIT  == orientation && 0 >= my.realHeight_v) || my.realWidth == my.realWidth_v || my.realHeight == my.realHeight_v){
						//尚未取得正確值, 再做一次
						h.removeCallbacks(this);
						h.postDelayed(this, 20);
					}else{
						resetUiParams(orientation, changeView_f);
					}
				}
			};
			main.post(r);
		}else{
			resetUiParams(orientation, changeView_f); 
		}
	}
	/**
	 * Sets isLandscape_f and passes ui the pair for the orientation (960,600 for landscape,
	 * 640,920 otherwise), creates the shared views the first time only, then calls myChangeView
	 * for a rotation or when myChangeDefault is set.
	 */
	private void resetUiParams(int orientation, boolean changeView_f) {
		//設定參數值
		if(ORIENTATION_LANDSCAPE  == orientation){
			isLandscape_f = true;
			ui.param_app_need_when_calculate(my, 960, 600); //設定UI計算參數(比例)	
		}else{
			isLandscape_f = false;
			ui.param_app_need_when_calculate(my, 640, 920); //設定UI計算參數(比例)
		}

		//建立沒有方向之分的newView
		if(!myCreateView_f){
			myCreateView_f = true;
			myCreateView();
			// If the delayed-enable window is still open, the views just created are disabled too,
			// since the handler only reached views that existed when message 0 arrived.
			if(viewDisabled_f) setViewDisabled(main, false);
		}
		
		//依方向建各自的View
		if(ORIENTATION_LANDSCAPE  == orientation){
			if(changeView_f || myChangeDefault){
				myChangeView(true);
			}
		}else{
			if(changeView_f || myChangeDefault){
				myChangeView(false);
			}
		}
	}

	/**
	 * Each lifecycle callback runs the subclass hook before the superclass method.
	 */
	protected void onStart() {
		myStart();
		super.onStart();
	}

	protected void onRestart() {
		myRestart();
		super.onRestart();
	}

	protected void onResume() {
		myResume();
		super.onResume();
	}

	protected void onPause() {
		myPause();
		super.onPause();
	}

	protected void onStop() {
		myStop();
		super.onStop();
	}

	protected void onDestroy() {
		myDestroy();
		// Runs after myDestroy, so the subclass hook runs before ui's recycleBitmap.
		if(ui != null){
			ui.recycleBitmap(0);
		}
		super.onDestroy();
	}

	/**
	 * Back finishes with a slide transition and reports the key as handled; Home saves preferences
	 * through restorePref and ends the process, so nothing after System.exit runs; other keys go
	 * to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			finish();
			flag = true;
			activity.overridePendingTransition(
					R.anim.slide_left_in, R.anim.slide_right_out);
		}
		if(keyCode == KeyEvent.KEYCODE_HOME){
			my.restorePref(MyKeyEventActivity.this);
			finish();
			System.exit(0);
		}

		if(!flag)
			flag = super.onKeyDown(keyCode, msg);
		return flag;
	}

	public void exit(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The tag names the class, method and line of frame 3 of the current stack trace. Levels equal
	 * to a Log constant go to the matching Log call; any other value, such as the 0 used in
	 * onConfigurationChanged, is printed to System.out instead.
	 */
	public void log(int level, String msg) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		String tag = "class:" + ste.getClassName() + " method:" + ste.getMethodName() + " line:"
				+ ste.getLineNumber() + " ";
		switch (level) {
		case Log.VERBOSE:
			Log.v(tag, msg);
			break;
		case Log.DEBUG:
			Log.d(tag, msg);
			break;
		case Log.INFO:
			Log.i(tag, msg);
			break;	
		case Log.WARN:
			Log.w(tag, msg);
			break;
		case Log.ERROR:
			Log.e(tag, msg);
			break;	
		case Log.ASSERT:
			Log.wtf(tag, msg);
			break;
		default: System.out.println("[" + tag + "] " + msg);
		break;
		}
	}

	/**
	 * Flag picks the params type: 0 FrameLayout, 1 LinearLayout, 2 AbsListView, any other value
	 * changes nothing. Positive sizes are scaled and non-positive ones such as MATCH_PARENT kept;
	 * drawType 1 scales both by scaleW, 2 both by scaleH, others width by scaleW and height by
	 * scaleH, so with scaleW 1.5 and drawType 1, 100 by 50 becomes 150 by 75.
	 */
	@SuppressWarnings("deprecation")
	public void set_object_width_height_gravity_position(View v,
			int drawType, int width, int height, int gravity,
			int left, int top, int right, int bottom,
			Drawable background, int flag){
		FrameLayout.LayoutParams fl_params0 = new FrameLayout.LayoutParams(width, height);
		LinearLayout.LayoutParams fl_params1 = new LinearLayout.LayoutParams(width, height);
		AbsListView.LayoutParams fl_params2 = new AbsListView.LayoutParams(width, height);
		int modify_width, modify_height;

		// drawType 2: width follows scaleH; drawType 1: height follows scaleW
		switch (drawType) {
		default: modify_width = width;
		if(0<width)	modify_width = (int)(width*ui.scaleW);
		break;
		case 2:
			modify_width = width;
			if(0<width)	modify_width = (int)(width*ui.scaleH);
			break;	
		}
		switch (drawType) {
		case 1:
			modify_height = height;
			if(0<height)	modify_height = (int)(height*ui.scaleW);
			break;
		default: modify_height = height;
		if(0<height)	modify_height = (int)(height*ui.scaleH);
		}

		// For flags 0 and 1 the params, with left and right margins scaled by scaleW and top and
		// bottom by scaleH, are applied only when gravity is not -1; the background is set either
		// way.
		if(flag==0){
			if(0<width)	fl_params0.width = modify_width; 
			if(0<height) fl_params0.height = modify_height; 
			if(null != background) v.setBackgroundDrawable(background);
			if(-1 != gravity){
				fl_params0.gravity = gravity;
				fl_params0.leftMargin = (int)(left*ui.scaleW);
				fl_params0.topMargin = (int)(top*ui.scaleH);
				fl_params0.rightMargin = (int)(right*ui.scaleW);
				fl_params0.bottomMargin = (int)(bottom*ui.scaleH);						
				v.setLayoutParams(fl_params0);
			}
		}else if(flag==1){
			if(0<width)	fl_params1.width = modify_width; 
			if(0<height) fl_params1.height = modify_height; 
			if(null != background) v.setBackgroundDrawable(background);
			if(-1 != gravity){
				fl_params1.gravity = gravity;
				fl_params1.leftMargin = (int)(left*ui.scaleW);
				fl_params1.topMargin = (int)(top*ui.scaleH);
				fl_params1.rightMargin = (int)(right*ui.scaleW);
				fl_params1.bottomMargin = (int)(bottom*ui.scaleH);						
				v.setLayoutParams(fl_params1);
			}
		}else if(flag==2){
			if(0<width)	fl_params2.width = modify_width; 
			if(0<height) fl_params2.height = modify_height; 
			if(null != background) v.setBackgroundDrawable(background);
			v.setLayoutParams(fl_params2);
		}
	}

	/**
	 * Month is 1-based and converted to Calendar's 0-based value; seconds and milliseconds stay
	 * those of now, so a target equal to the current minute yields the current instant and returns
	 * false.
	 */
	public boolean checkDateAfterToday(int year, int month, int day, int hour, int min){
		Calendar c = Calendar.getInstance();
		Date today = c.getTime();
		c.set(year, month-1, day, hour, min);
		Date toDate = c.getTime();			 
		return toDate.after(today);
	}

	/**
	 * The OK button's listener is empty; the dialog closes through the default button behavior.
	 */
	public void ShowMsgDialog(String Msg) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(getString(R.string.WARNING)); //title
		MyAlertDialog.setMessage(Msg); //message
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		MyAlertDialog.setNeutralButton(getString(R.string.OK), OkClick);
		MyAlertDialog.show();
	}

	/**
	 * The dialog cannot be cancelled by back or outside touches, so it closes only through the
	 * Close button, whose default listener dismisses it when none is given.
	 */
	public void showMyAlertDialog (boolean isShowTitle, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);		
		if(isShowTitle){
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (20.0*ui.scaleFont));
			TextView tv_title = new TextView(context);
			tv_title.setLayoutParams(params);
			tv_title.setGravity(Gravity.CENTER);
			tv_title.setText(R.string.WARNING);
			tv_title.setTextSize((int) (40.0*ui.scaleFont));
			MyAlertDialog.setCustomTitle(tv_title); //title
		}
		MyAlertDialog.setMessage(msg); //message
		MyAlertDialog.setCancelable(false);
		MyAlertDialog.setNegativeButton(R.string.CLOSE, (null == listener)?new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}:listener);
		// The message view exists only after show, so its size is set afterwards: 20 when
		// ui.screenSize is above 6, otherwise 32, times scaleFont.
		TextView tv = (TextView) MyAlertDialog.show().findViewById(android.R.id.message);
		tv.setTextSize((int) (((ui.screenSize > 6) ? 20:32)  * ui.scaleFont));
		tv.setGravity(Gravity.CENTER);
	}

	public void SetOrientation() {
	}
}
