package com.jalledor;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import velbetor.lib.Velbetor_UI;

/**
 * Launch screen with no title bar that keeps the screen on and goes straight to A0_Login_Activity.
 */
public class index_Activity_first extends KeyEventActivity {

	@Override
	void mySetOrientationBeforeCreateView() 
	{
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Flags of -1 under the mask FLAG_KEEP_SCREEN_ON set that one flag and leave the other
		// window flags as they are.
		activity.getWindow().setFlags( -1, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    }
    
	@Override
	void myCreateView() 
	{
		Velbetor_UI.changeUi( activity, context, A0_Login_Activity.class );
	}
	
	@Override
	void myChangeView(boolean isTablet) {}
	@Override
	void myStart() {}
	@Override
	void myRestart() {}
	@Override
	void myResume() {}
	@Override
	void myPause() {}
	@Override
	void myStop() {}
	@Override
	void myDestroy() {}
}
