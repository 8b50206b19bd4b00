/*
 * Top-level settings screen: each row of the setting_list string array, shown with an icon, opens
 * the Wi-Fi setting, scan setting or information screen for a result. A reply without data, or
 * with "isExiting" set, finishes this screen too, so a confirmed exit on a child closes both.
 * Wi-Fi and scan replies show a success or failure dialog based on "isSuccess". On resume, a
 * TestThread starts when the shared data reports a connection but the remote info does not; myStop
 * closes its socket and drops it.
 */
package com.jalledor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.TestThread;

import java.util.Arrays;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_Setting_Activity extends KeyEventActivity {	
	private static final boolean isDebug = false;
	/**
	 * These values are both row positions in the click listener and request codes in
	 * onActivityResult, so they must follow the order of R.array.setting_list.
	 */
	private static final int WIFI_SETTING = 0;
	private static final int SCAN_SETTING = 1 ;
	private static final int INFORMATION = 2;
	private ProgressDialog popupDialog;
	private FrameLayout fl_top_bar;
	private Drawable[] draw_labels;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	private TestThread testThread;

	
	private void init(){
		// Indexed by row position in myView_setting, so setting_list may hold at most three
		// entries, listed in the same order as these icons.
		draw_labels = new Drawable[3];
		draw_labels[0] = ui.readBitmapDrawableForWR(R.drawable.wifi);
		draw_labels[1] = ui.readBitmapDrawableForWR(R.drawable.scan_00);
		draw_labels[2] = ui.readBitmapDrawableForWR(R.drawable.information);	
	}
	
	@Override
	void myCreateView() {
		init();
		
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));				
		popupDialog = new ProgressDialog(context);
		popupDialog.setCancelable(false);
		popupDialog.setIndeterminate(true);
		popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(
				R.drawable.loading_rotate));

		fl_top_bar = ui.createFrameLayout(main,R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);


		TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.SETTING), 36, FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

		adapter = new MyListAdapter(context);
		list = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null,
				ViewGroup.LayoutParams.FILL_PARENT, 755, Color.rgb(0, 138, 181), null, 0, Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85, 0, 0,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The progress dialog is shown before the child screen starts; it is
						// dismissed and dropped in myStop.
						if (position < adapter.getCount()) {							
							if (popupDialog != null) {
								popupDialog.show();
							}
							switch(position){
							case WIFI_SETTING:
								Intent wifi_intent = new Intent(context, A4_1_Wifi_Setting_Activity.class);
								startActivityForResult(wifi_intent, WIFI_SETTING);
								// overridePendingTransition is called right after
								// startActivityForResult so the slide animation applies to this
								// launch.
								activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								break;
							case SCAN_SETTING:
								Intent intent = new Intent(context, A4_2_Scan_Setting_Activity.class);
								startActivityForResult(intent, SCAN_SETTING);
								activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								break;
							case INFORMATION:
								Intent info_intent = new Intent(context, A4_4_InformationActivity.class);
								startActivityForResult(info_intent, INFORMATION);
								activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
								break;
							}	
						}
					}
				}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		list.setAdapter(adapter);	
		createBottom(main);
		
	}

	@Override
	void myChangeView(boolean is_landscape) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finishes without returning an intent is treated like one that sets
		// "isExiting": this screen finishes and calls exit as well.
		if(  data == null || data.getBooleanExtra("isExiting", false)) {

			activity.finish();
			exit();
		
		}else{	
			// Only Wi-Fi and scan replies are handled. An INFORMATION reply that carries data
			// without the exit flag does nothing.
			switch(requestCode){
				case WIFI_SETTING:
				case SCAN_SETTING:
					// A missing "isSuccess" extra reads as false, so it shows the failure dialog.
					if(data.getBooleanExtra("isSuccess", false)){
						showMyAlertDialog(false, getString(R.string.SETTING_SUCCESS), null);
					}else{
						showMyAlertDialog(true, getString(R.string.SETTING_FAILED), null);
					}
					break;
			}
		}
	}
	
	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.SETTING;
			changeBtnBg(MyData.HOME , my.now_act);
		}

        // No second thread is started while testThread holds a thread that has not been
        // interrupted, so repeated resumes do not open extra connections.
        if(my !=null && my.isConnected()){
            if((my.remoteInfo == null || !my.remoteInfo.isConnected()) && (testThread==null||testThread.isInterrupted())){
                testThread = new TestThread(my,activity,context);
                testThread.start();
            }
        }
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
        // closeSocket runs before the reference is cleared, and clearing the field lets the next
        // myResume start a fresh thread.
        if(testThread!=null){
            testThread.closeSocket();
            testThread = null;
        }
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
		
	}

	@Override
	void myDestroy() {
	}	
	
	private class MyListAdapter extends MyBaseAdapter {
		private List<String> list;
		
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = Arrays.asList(context.getResources().getStringArray(R.array.setting_list));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[4];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.FILL_PARENT, 100,
					Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0],
					0, 85, 80, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 2, 0, 0);
			holder.v[2] = ui.createTextView((FrameLayout) holder.v[0], 0, "",
					30, FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, R.color.black,
					Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 150, 0, 0, 0);
			
			((TextView) holder.v[2]).setTypeface(my.font_face);

			holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 0,
					R.drawable.form_arrow, 0, 0, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, null);
			
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			FrameLayout fl_label = (FrameLayout) holder.v[1];
			TextView tv_label = (TextView) holder.v[2];

			if (position < list.size()) {
				// The same position picks both the icon and the label, so draw_labels and the
				// string array must list entries in the same order.
				fl_label.setBackgroundDrawable(draw_labels[position]);
				tv_label.setText(list.get(position));
				tv_label.setTextColor(Color.BLACK);
			}			
		}
	}	
}
