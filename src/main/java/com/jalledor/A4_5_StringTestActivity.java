/*
 * Lists a fixed set of message strings and shows each one in the app's alert dialog when it is
 * tapped. init turns the resource ids in stringIds into stringList, and the inner adapter keeps a
 * reference to that list, so init must run before the adapter is built. The layout matches the
 * settings screen: a titled top bar, a list placed 85 pixels down with a height of 755, and the
 * shared bottom bar from createBottom.
 */
package com.jalledor;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_5_StringTestActivity extends KeyEventActivity {
	private ProgressDialog popupDialog;
	private FrameLayout fl_top_bar;
	private Velbetor_UI.CustomListView list;
	private MyListAdapter adapter;
	private List<String> stringList;
	/**
	 * Array order is row order: init copies these ids one to one into stringList, which the click
	 * listener and the adapter both index by row position.
	 */
	private int[] stringIds = {
		R.string.CONNECTION_FAILED,
		R.string.PLEASE_SELECT_FILE,
		R.string.MOVE_COMPLETE,
		R.string.SAVE_COMPLETE,
		R.string.SAVE_FAILED,
		R.string.DELETE_FILE_SUCCESS,
		R.string.WIFI_IS_NOT_EXIST,

		R.string.NO_CONNECTION,
		R.string.NOT_CONNECT_TO_A_WIFI,
		R.string.RENAME_ONLY_ONE_FILE,
		R.string.PLEASE_SELECT_MOVE_FILE,
		R.string.PLEASE_SELECT_FILE_FOLDER,
		R.string.PLEASE_TYPE_NEW_NAME,
		R.string.MAIL_ACCOUNT_NOT_ACCESS,
		R.string.ADD_FILE_SUCCESS,
		R.string.IMAGE_IS_NOT_EXIST,
		R.string.ENTER_PASSWORD,
		R.string.PASSWORD_LENGTH_ERROR,
		R.string.SETTING_SUCCESS,
		R.string.SETTING_FAILED,
		R.string.SETTING_FAILED_AND_REASON,
		R.string.PLEASE_PRESS_WPS_BUTTON,
		R.string.PASSWORD_NOT_MATCH,
		R.string.INPUT_AT_LEASE_8_CHARS,
		R.string.WAIT_AND_RERUN_STR,
		R.string.NOT_CONNECT_TO_AN_AP,
		R.string.NO_SCANNER,
		R.string.CONNECTION_FAILED_STR1,
		R.string.SCAN_WARNING,
		R.string.SCAN_ERROR1,
		R.string.SCAN_ERROR2,
		R.string.CHECK_EXIT,
		};

	
	private void init(){
		// A new list is made on each call, but the adapter holds the reference it took when
		// constructed, so calling init again afterwards would not change the rows.
		stringList = new ArrayList<String>();
		for(int stringId : stringIds){
			stringList.add(getString(stringId));
			}
		}
	

	@Override
	void myCreateView() {
		// Must run before the adapter is created below, because the adapter constructor copies the
		// stringList reference and getCount would fail on null.
		init();

		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));				
		// The progress dialog cannot be cancelled by the user and shows only the rotating
		// drawable. On this screen it is created here and dismissed and released in myStop.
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
						// The tapped row's position indexes stringList directly, so the dialog
						// shows exactly the message drawn in that row.
						showMyAlertDialog(true , stringList.get(position) , null);}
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
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// On return from the home tab, switches the current tab to settings and redraws the bottom
		// buttons.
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
		// The null check and the reset let myStop run more than once without touching an already
		// dismissed dialog. The dialog is not recreated until myCreateView runs again.
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
		
	}

	@Override
	void myDestroy() {
	}	
	
	/**
	 * Builds rows in two steps. myView_create makes the views once per holder and stores them in
	 * holder.v in this order: row frame, icon frame, label, arrow. myView_setting then fills the
	 * label for each position, relying on that order when it casts holder.v[2].
	 */
	private class MyListAdapter extends MyBaseAdapter {
		private List<String> list;
		
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = stringList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// The icon frame in slot 1 gets no background on this screen, so rows show only the
			// label and the arrow.
			holder.v = new View[4];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, ViewGroup.LayoutParams.FILL_PARENT, 100,
					Gravity.CENTER, 0, 0, 0, 0);
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0],
					0, 85, 80, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 2, 0, 0);
			holder.v[2] = ui.createTextView((FrameLayout) holder.v[0], 0, "",
					30, FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, R.color.black,
					Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 0, 0, 0);
			((TextView) holder.v[2]).setTypeface(my.font_face);
			holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 0,
					R.drawable.form_arrow, 0, 0, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 20, 0, null);
			
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_label = (TextView) holder.v[2];
			// Positions at or past the list end are skipped, and such a row keeps whatever text it
			// had before.
			if (position < list.size()) {
				tv_label.setText(list.get(position));
				// The color set here replaces the color value given when the label was created.
				tv_label.setTextColor(Color.BLACK);
			}			
		}
	}	
	
}
