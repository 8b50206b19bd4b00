/*
 * Shows an information screen: a top bar with a back button and a title, then one image scaled to
 * fit the screen height. All views are built in code through the inherited ui helper. The back
 * button swaps between two preloaded backgrounds while touched and goes to the settings screen.
 * The back key asks for confirmation and, on OK, returns an "isExiting" result to the screen that
 * opened it. The home key calls my.restorePref and ends the process.
 */
package com.jalledor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A4_4_InformationActivity extends KeyEventActivity {
	private Drawable draw_top_btn1 , draw_top_btn2;
	private FrameLayout fl_top_bar , fl_back;
	private LinearLayout ll_main;
	
	@Override
	void myCreateView() {

		// Both button states are loaded once here, so the touch listener only swaps references and
		// never decodes a bitmap during a touch.
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);		
		main.setBackgroundColor(Color.WHITE);
		
		ll_main = ui.createLinearLayout(main, 0, true, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP, 0, 0, 0, 0);
		
		fl_top_bar = ui.createFrameLayout(ll_main,R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					// Navigation starts on ACTION_DOWN, not on release; the ACTION_UP branch only
					// restores the normal background.
					Velbetor_UI.changeUi(activity, context, A4_Setting_Activity.class, 
							Velbetor_UI.EFFECTS.ACTIVITY_EFFECTS_BACK);						
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);					
					break;
				}
				// Returning true consumes the whole gesture, which is what lets the later
				// ACTION_UP reach this listener.
				return true;
			}
		});
		
		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
		
		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.about_us), 36, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		
		BitmapFactory.Options opts = ui.getImageWH(R.drawable.loading_bg, false);
		// Fits the image to 91% of the screen height. For example, screenHeight 1280, outHeight
		// 800 and scaleH 1.0 give 1280 / 800 * 0.91 = 1.456, so a 600 by 800 image becomes 873 by
		// 1164. Width and height share the factor, keeping the aspect ratio.
		float scale = (float) ((ui.screenHeight / (opts.outHeight * ui.scaleH))*0.91);
		
		FrameLayout fl_info = ui.createFrameLayout(ll_main, 0, (int) (opts.outWidth * scale),
				(int) (opts.outHeight * scale), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		fl_info.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.loading_bg));
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean rev = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Unity.createAlertDialog(context, getString(R.string.EXIT),
							getString(R.string.CHECK_EXIT), "",
							getString(R.string.OK),
							getString(R.string.CANCEL), null,
							new DialogInterface.OnClickListener() {
						//Confirm exit
						public void onClick(DialogInterface d, int which) {
								Intent intent = new Intent();
								intent.putExtra("isExiting", true);
								setResult(Activity.RESULT_OK, intent);
								finish();
						}
					},
							new DialogInterface.OnClickListener() {
						//Do not quit
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			);
			// Back counts as handled whether or not the user confirms, so the default back
			// handling never runs on this screen.
			rev = true;
		
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// my.restorePref runs before finish and System.exit because the exit ends the process
			// and no later line runs.
			my.restorePref(this);
			finish();
			System.exit(0);
		
		} else {
			rev = super.onKeyDown(keyCode, msg);
		}

		return rev;
	}

	@Override
	void myChangeView(boolean is_landscape) {
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// On return from the home tab, marks settings as the current tab and redraws the bottom
		// buttons; any other tab value is left alone.
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.SETTING;
			changeBtnBg(MyData.HOME , my.now_act);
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
	}
}
