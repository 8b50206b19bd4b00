/*
 * Shows a loading screen with a background image and a title, then after one second opens the main
 * activity and closes this one. The base activity drives it through the hook methods, and all of
 * them except the view-building one are left empty here.
 */
package com.jalledor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class A0_Login_Activity extends KeyEventActivity
{

	@Override
	void mySetOrientationBeforeCreateView()
	{
		super.mySetOrientationBeforeCreateView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	void myCreateView()
	{
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.loading_bg));
		
		TextView tv_title = ui.createTextView(main,0,getString(R.string.LOADING),40,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Color.BLACK,Gravity.CENTER_VERTICAL|Gravity.LEFT,Gravity.TOP|Gravity.CENTER_HORIZONTAL,10,340,0,0);
		tv_title.setTypeface(my.font_face);

        /* 建立Handler物件 */
		Handler handler = new Handler();		
		/* 參數: Runnable,延遲時間
		 * 在延遲時間後，加到MessageQueue裡面 */
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// Runs one second after the view is built; finishing afterwards drops this screen
				// from the back stack, so pressing back from the main screen does not return here.
				Intent intent = new Intent();
				intent.setClass( context, A1_Main_Activity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}, 1000);   
	}

	/**
	 * The layout is not rearranged when the orientation changes.
	 */
	@Override
	void myChangeView(boolean landscape)
	{	
	}

	@Override
	void myStart()
	{

	}

	@Override
	void myRestart()
	{

	}

	@Override
	void myResume()
	{

	}

	@Override
	void myPause()
	{

	}

	@Override
	void myStop()
	{

	}

	@Override
	void myDestroy()
	{

	}
}
