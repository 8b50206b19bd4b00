/*
 * Shows the files in the download folder as a four-column grid of thumbnails, folder icons and
 * PDF-badged previews. loadDownloadFileTask lists the folder in the background, sorts it by
 * modified time and hands the shared download_list to MyGridAdapter. Edit mode lets taps tick
 * cells into clicked_map, whose entries the delete button sends to the handler and the add button
 * sends as paths to B2_Select_Folder_Activity. Outside edit mode a tap opens
 * B1_Edit_Image_Activity, and its result either exits, deletes that one file through the same
 * handler message, or reloads. Every deletion and every OK result from B2 ends in a fresh load,
 * which also clears the selection.
 */
package com.jalledor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledor.tools.MyFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/** 已下載列表 */
public class A3_Download_Activity extends KeyEventActivity {
	private final static String TAG = "A3";
	/**
	 * Gates every Log.e call in this class; with false nothing is logged.
	 */
	private boolean isDebug = false;
	/**
	 * Message codes for the handler; SAVE_FILE is also the request code used when opening
	 * B2_Select_Folder_Activity.
	 */
	private final static int DELETE_FILE = 0;
	private final static int REGENERATE_THUMBNAIL = 1;
	private final static int SAVE_FILE = 2;

	private FrameLayout fl_top_bar, fl_btn, fl_delete, fl_add, fl_edit;
	private TextView tv_edit;
	private GridView fileList;
	private File download_path;
	private ArrayList<MyFileInfo> download_list;
	private MyGridAdapter adapter;
	private ProgressDialog loadingDialog;
	private Drawable draw_btn_click, draw_btn_unclick;
	private Drawable draw_folder, draw_tick_on, draw_tick_off;
	private Drawable draw_top_btn1, draw_top_btn2;
	/**
	 * Maps a grid position to the file shown there; keys are indexes into download_list, so they
	 * are only valid until the next load, which clears the map in onPreExecute.
	 */
	private HashMap<Integer, MyFileInfo> clicked_map;
	private boolean isEditMode;
	/**
	 * File last opened in the editor, kept so that a deletion reported back by the editor can be
	 * turned into a DELETE_FILE message.
	 */
	private MyFileInfo myFileInfo;

	/**
	 * Loads the drawables and creates the empty list and map; myCreateView calls it first because
	 * the listeners and the adapter read these fields.
	 */
	private void init() {
		draw_folder = ui.readBitmapDrawableForWR(R.drawable.folder_icon);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.select_02);
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.select_01);

		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);

		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);

		download_list = new ArrayList<MyFileInfo>();
		clicked_map = new HashMap<Integer, MyFileInfo>();
		isEditMode = false;
	}

	@Override
	void myCreateView() {
		init();
		main.setBackgroundColor(Color.WHITE);

		Intent intent = getIntent();
		// A caller can set isDeleted to show the deletion-success alert as soon as this screen
		// opens.
		boolean isDeleted = intent.getBooleanExtra("isDeleted", false);
		if (isDeleted)
			showMyAlertDialog(false, getString(R.string.DELETE_FILE_SUCCESS),
					null);

		// One shared, non-cancelable spinner: shown by the load task, the delete and add buttons;
		// dismissed by onPostExecute, the handler and onActivityResult.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources()
				.getDrawable(R.drawable.loading_rotate));

		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0,
				Gravity.TOP, 0, 0, 0, 0);

		fl_edit = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1,
				0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0,
				15, 0);

		// Edit mode flips on ACTION_DOWN, not on release; returning true consumes the gesture so
		// ACTION_UP still arrives to restore the button background.
		fl_edit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_edit.setBackgroundDrawable(draw_top_btn2);
					changeEditMode();
					break;
				case MotionEvent.ACTION_UP:
					fl_edit.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});

		tv_edit = ui.createTextView(fl_edit, 0, getString(R.string.EDIT), 22,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_edit.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);

		fileList = ui.createGridView(main, 0, ViewGroup.LayoutParams.FILL_PARENT,
				750, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 90,
				0, 0, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The position is checked against the live list because myStop or a reload
						// can empty or null it while the grid is still showing.
						if (download_list != null
								&& position < download_list.size()) {
							if (isEditMode) {
								// holder.v[4] is the tick frame built in myView_create; changing
								// its background here updates the tapped cell without redrawing
								// the whole grid.
								MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) view.getTag();
								FrameLayout fl = (FrameLayout) holder.v[4];
								if (clicked_map.containsKey(position)) {
									clicked_map.remove(position);
									fl.setBackgroundDrawable(draw_tick_off);
								} else {
									clicked_map.put(position,
											download_list.get(position));
									fl.setBackgroundDrawable(draw_tick_on);
								}
							} else {
								// Remembered for onActivityResult, which only gets the position
								// back from the editor.
								myFileInfo = download_list.get(position);
								Bundle bundle = new Bundle();
								bundle.putString("path",
										download_list.get(position)
												.getAbsolutePath());
								bundle.putInt("position", position);
								bundle.putBoolean("isCoping", true);
								Intent intent = new Intent(
										A3_Download_Activity.this,
										B1_Edit_Image_Activity.class);
								intent.putExtras(bundle);
								// Request code 6 is matched by the second case in
								// onActivityResult.
								startActivityForResult(intent, 6);
								activity.overridePendingTransition(
										R.anim.slide_right_in,
										R.anim.slide_left_out);
							}
						}

					}

				});

		fileList.setNumColumns(4);

		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg, 0,
				0, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 79);

		fl_delete = ui.createFrameLayout(fl_btn, R.drawable.btn_delete_bg,
				140, 65, Gravity.CENTER, 0, 0,
				60, 0);

		fl_delete.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Deletion is not done here but posted to the handler, with clicked_map itself
					// as "deleted_map" and showMsg true so a success alert follows a complete
					// deletion.
					if (clicked_map.size() > 0) {
						loadingDialog.show();
						Message msg = new Message();
						msg.what = DELETE_FILE;
						msg.getData().putSerializable("deleted_map", clicked_map);
						msg.getData().putBoolean("showMsg", true);
						handler.sendMessage(msg);
					} else
						showMyAlertDialog(true,
								getString(R.string.PLEASE_SELECT_FILE), null);
					break;
				}

				return true;
			}
		});

		ui.createImageView(fl_delete, 0, R.drawable.rubbish_bin_btn, 0, 0, 0,
				0, Gravity.CENTER, 0, 0, 0, 0, null);

		fl_add = ui.createFrameLayout(fl_btn, R.drawable.btn_bg,
				140, 65, Gravity.CENTER,
				95, 0, 0, 0);

		fl_add.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_add.setBackgroundDrawable(draw_btn_click);
					// Paths are gathered in the HashMap's iteration order, not in grid order.
					ArrayList<String> paths = new ArrayList<String>();
					if (clicked_map.size() > 0) {
						if (loadingDialog != null && !loadingDialog.isShowing())
							loadingDialog.show();

						for (Map.Entry<Integer, MyFileInfo> entry : clicked_map
								.entrySet()) {
							if (isDebug) {
								Log.e(TAG, "Click key: " + entry.getKey()
										+ " value: "
										+ entry.getValue().getAbsolutePath());
							}

							paths.add(entry.getValue().getAbsolutePath());
						}

						Intent intent = new Intent(A3_Download_Activity.this,
								B2_Select_Folder_Activity.class);
						Bundle bundle = new Bundle();
						bundle.putStringArray("paths",
								paths.toArray(new String[paths.size()]));
						intent.putExtras(bundle);
						// An OK result for SAVE_FILE makes onActivityResult reload the list.
						startActivityForResult(intent, SAVE_FILE);
						activity.overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_left_out);
					} else
						showMyAlertDialog(true,
								getString(R.string.PLEASE_SELECT_FILE), null);
					break;
				case MotionEvent.ACTION_UP:
					fl_add.setBackgroundDrawable(draw_btn_unclick);
					break;
				}
				return true;
			}
		});

		TextView tv_add = ui.createTextView(fl_add, 0,
				getString(R.string.ADD_TO), 18, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0,
				0, 0, 0);
		tv_add.setTypeface(my.font_face);

		// The delete/add bar stays hidden until changeEditMode shows it.
		fl_btn.setVisibility(View.GONE);
		createBottom(main);

		// loading data
		new loadDownloadFileTask().execute();
	}

	@Override
	void myChangeView(boolean isPortrait) {

	}

	/**
	 * Toggles edit mode; entering it clears any earlier selection, and both directions show or
	 * hide the bottom bar and make the adapter redraw ticks.
	 */
	private void changeEditMode() {
		isEditMode = !isEditMode;
		if (isEditMode) {
			tv_edit.setText(R.string.CANCEL);
			clicked_map.clear();
		} else
			tv_edit.setText(R.string.EDIT);

		fl_btn.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

		if (adapter != null)
			adapter.setIsShowTick(isEditMode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK change nothing, but the loading dialog is still dismissed
		// below.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SAVE_FILE:
				if (isDebug)
					Log.e(TAG, "B2 Callback");
				new loadDownloadFileTask().execute();
				break;
			case 6:
				// The editor asks for the whole app to close by returning isExiting.
				boolean isExiting = data.getBooleanExtra("isExiting", false);
				if (isExiting) {
					activity.finish();
					exit();
				} else {
					boolean isDeleting = data.getBooleanExtra("isDeleting",
							false);
					if (isDeleting) {
						int position = data.getIntExtra("position", -1);

						if (isDebug)
							Log.e(TAG, "del position: " + position);

						// A single-entry map keyed by the returned position stands in for
						// clicked_map, so the handler's DELETE_FILE path serves both the delete
						// button and the editor; showMsg defaults to false here, unlike the
						// handler's default of true.
						if (position >= 0 && clicked_map != null
								&& myFileInfo != null) {
							HashMap<Integer, MyFileInfo> map = new HashMap<Integer, MyFileInfo>();
							map.put(position, myFileInfo);

							if (isDebug)
								Log.e(TAG, "clicked map size: " + map.size()
										+ " myFileInfo: "
										+ myFileInfo.getAbsolutePath());

							Message message = new Message();
							message.what = DELETE_FILE;
							Bundle extra = new Bundle();
							extra.putBoolean("showMsg", data.getBooleanExtra(
									"showMsg", false));
							extra.putSerializable("deleted_map", map);
							message.setData(extra);
							handler.sendMessage(message);
						}
					} else
						new loadDownloadFileTask().execute();
				}
				break;
			}
		}

		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	@Override
	void myStart() {

	}

	@Override
	void myRestart() {

	}

	@Override
	void myResume() {
		// fileList is only assigned in myCreateView, so null here means the views were never built
		// and the app switches to A1_Main_Activity instead.
		if (fileList == null) {
			my.now_act = MyData.HOME;
			Velbetor_UI.changeUi(activity, context, A1_Main_Activity.class);
		} else if (download_list == null)
			// 重新整理檔案
			new loadDownloadFileTask().execute();

		// Coming back from the home state marks this screen as DOWNLOAD and updates the bottom
		// buttons from HOME to it.
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.DOWNLOAD;
			changeBtnBg(MyData.HOME, my.now_act);
		}
	}

	@Override
	void myPause() {

	}

	@Override
	void myStop() {
		// Releases the list on stop; the lock makes this wait for a background rebuild in
		// progress, and nulling it makes myResume reload.
		if (download_list != null) {
			synchronized (download_list) {
				download_list.clear();
			}
			download_list = null;
		}
	}

	@Override
	void myDestroy() {
		// Called last; the loading dialog is dismissed so it is not left attached to a finished
		// activity.
		if (clicked_map != null) {
			clicked_map.clear();
			clicked_map = null;
		}

		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	// ------------------------------

	class loadDownloadFileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Hides the grid while loading, clears selections because positions will shift, and
			// drops the adapter until onPostExecute builds a new one.
			fileList.setVisibility(View.GONE);

			if (loadingDialog != null)
				loadingDialog.show();

			if (download_list == null)
				download_list = new ArrayList<MyFileInfo>();
			clicked_map.clear();
			adapter = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// myStop may null download_list while this runs, so the list is read once.
			ArrayList<MyFileInfo> list = download_list;
			if (my.isMounted && !activity.isFinishing()
					&& my.DOWNLOAD_PATH != null && list != null) {
				// DOWNLOAD_PATH is only read when the storage is mounted and the activity is not
				// finishing; otherwise the list keeps its old contents.
				download_path = new File(my.DOWNLOAD_PATH);

				// This background read, myStop and the handler's DELETE_FILE path all clear
				// download_list, so the list is locked while it is rebuilt; the adapter reads the
				// same list instance on the UI thread.
				synchronized (list) {
					list.clear();
					if (download_path != null && download_path.isDirectory()) {
						// listFiles() returns null if the directory cannot be read, which leaves
						// the list empty.
						File[] images = download_path.listFiles();

						if (images != null)
							for (File image : images) {
								list.add(new MyFileInfo(image));
							}

						// Sorts in place by modified time, so grid positions follow that order.
						MyData.sortListByModifiedTime(list);
					} // end of if
				} // end of synchronized

			} // end of if

			return null;
		} // end of doinback

		@Override
		protected void onPostExecute(Void result) {
			// If the screen was left while loading, myDestroy has nulled the dialog and myStop the
			// list; myResume loads again when the screen comes back.
			if (loadingDialog != null)
				loadingDialog.dismiss();
			if (download_list == null)
				return;
			// The adapter holds the same list instance, so later clears of download_list by myStop
			// or the handler are seen by getCount.
			adapter = new MyGridAdapter(context, download_list);
			adapter.setIsShowTick(isEditMode);

			fileList.setAdapter(adapter);
			fileList.setVisibility(View.VISIBLE);
		}
	}

	private class MyGridAdapter extends MyBaseAdapter {
		/**
		 * Size of the thumbnail box; the cell adds 10 pixels and the black border 4, leaving a
		 * 2-pixel frame around the white area.
		 */
		private int ITEM_WIDTH = 140, ITEM_HEIGHT = 180;
		private ArrayList<MyFileInfo> list;
		private boolean isShowTick;

		public MyGridAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
		}

		public MyGridAdapter(Context context, ArrayList<MyFileInfo> list) {
			super(context, R.layout.main, R.id.mainlayout);
			this.list = list;
		}

		@Override
		public int getCount() {
			// Reads the size live from the shared list rather than a copy.
			return list.size();
		}

		/**
		 * Called from changeEditMode and onPostExecute; redraws every visible cell so ticks appear
		 * or disappear together.
		 */
		public void setIsShowTick(boolean isShowTick) {
			this.isShowTick = isShowTick;
			notifyDataSetChanged();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Slots: 0 the cell, 1 the black border, 2 the white thumbnail area, 3 the image, 4
			// the tick, 5 the PDF badge; onItemClick and myView_setting rely on these indexes.
			holder.v = new View[6];
			holder.v[0] = ui.createFrameLayout(holder.main, 0,
					ITEM_WIDTH + 10, ITEM_HEIGHT + 10, Gravity.CENTER, 0, 10, 0, 0);

			// border
			holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0,
					ITEM_WIDTH + 4, ITEM_HEIGHT + 4, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
			holder.v[1].setBackgroundColor(Color.BLACK);

			holder.v[2] = ui.createFrameLayout((FrameLayout) holder.v[0], 0,
					ITEM_WIDTH, ITEM_HEIGHT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 2, 0, 0);
			holder.v[2].setBackgroundColor(Color.WHITE);

			holder.v[3] = ui.createImageView((FrameLayout) holder.v[2], 0, 0, 0,
					0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null, false);

			holder.v[4] = ui.createFrameLayout((FrameLayout) holder.v[2], 0, 40,
					39, Gravity.TOP | Gravity.RIGHT, 0, 0, 0, 0);

			holder.v[5] = ui.createFrameLayout((FrameLayout) holder.v[2], 0, 60,
					60, Gravity.TOP | Gravity.LEFT, 10, 10, 0, 0);

			holder.v[5].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.pdf_icon));
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			// Cells are recycled, so every branch below resets the image and the badge visibility
			// for the current position.
			FrameLayout fl_thumb = (FrameLayout) holder.v[2];
			ImageView iv_thumb = (ImageView) holder.v[3];
			FrameLayout fl_tick = (FrameLayout) holder.v[4];
			FrameLayout fl_pdf = (FrameLayout)holder.v[5];

			fl_thumb.setBackgroundColor(Color.WHITE);

			if (position < list.size()) {
				 Unity.fileType type = list.get(position).getFileType();
				 int mWidth = ITEM_WIDTH;
				 int mHeight = ITEM_HEIGHT;
				 switch (type) {
				 case IMG:
					 File image = new File(list.get(position)
					 .getAbsolutePath());
	
					 if (image != null && image.isFile()) {
						 // Image thumbnails are looked up as ".icon_" plus the file name in
						 // THUMBNAIL_PATH, the same prefix REGENERATE_THUMBNAIL passes to
						 // createThumbnail.
						 File thumbnail_file = new File(
						 my.THUMBNAIL_PATH, ".icon_" + image.getName());
						 // When no thumbnail exists, the recycled cell's image is cleared and one is
						 // made through REGENERATE_THUMBNAIL.
						 if (thumbnail_file != null &&
						 thumbnail_file.isFile()) {
	
							 Bitmap bitmap =
							 Unity.getBitmapFromFile(thumbnail_file, 1).get();
	
							 // Fits the thumbnail into the 140x180 box keeping its aspect: a
							 // 400x300 bitmap gives 140 by 140/400*300 = 105, while a 300x400 one
							 // gives 180/400*300 = 135 by 180.
							 if (bitmap.getWidth() > bitmap.getHeight()) {
							 mWidth = ITEM_WIDTH;
							 mHeight = (int) ((float) ITEM_WIDTH /
							 bitmap
							 .getWidth() * bitmap.getHeight());
							 } else {
							 mWidth = (int) ((float) ITEM_HEIGHT /
							 bitmap
							 .getHeight() * bitmap.getWidth());
							 mHeight = ITEM_HEIGHT;
							 }
	
							 set_object_width_height_gravity_position(iv_thumb, 0,
							 mWidth, mHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, new BitmapDrawable(
							 bitmap), 0);
	
						 } else {
						 if (isDebug)
						 Log.e(TAG, "regenerate image: "
						 + image.getAbsolutePath());
						 iv_thumb.setBackgroundResource(0);
						 Message msg = new Message();
						 msg.what = REGENERATE_THUMBNAIL;
						 msg.getData().putString("path", image.getAbsolutePath());
						 // After the handler makes the thumbnail it calls notifyDataSetChanged,
						 // which runs this method again and takes the branch above.
						 handler.sendMessage(msg);
						 }
					 }
					 fl_pdf.setVisibility(View.GONE);
					 break;
				 case PDF:
					 File pdf = new File(list.get(position).getAbsolutePath());
					 if(pdf != null && pdf.isFile()){
						 // PDF thumbnails use ".icon_" plus the name from Unity.getFileName plus
						 // ".jpg"; unlike images, no thumbnail is requested when it is missing.
						 String fileName = ".icon_" + Unity.getFileName(pdf.getAbsolutePath()) + ".jpg";
						 File thumbnail_file = new File(my.THUMBNAIL_PATH, fileName);
						 if(isDebug)
							 Log.e(TAG, "pdf thumb path: " + thumbnail_file.getAbsolutePath());
						 if (thumbnail_file != null &&
							 thumbnail_file.isFile()) {
		
							 Bitmap bitmap = Unity.getBitmapFromFile(thumbnail_file, 1).get();
		
							 if (bitmap.getWidth() > bitmap.getHeight()) {
							 mWidth = ITEM_WIDTH;
							 mHeight = (int) ((float) ITEM_WIDTH /
							 bitmap
							 .getWidth() * bitmap.getHeight());
							 } else {
							 mWidth = (int) ((float) ITEM_HEIGHT /
							 bitmap
							 .getHeight() * bitmap.getWidth());
							 mHeight = ITEM_HEIGHT;
							 }
		
							 set_object_width_height_gravity_position(iv_thumb, 0,
							 mWidth, mHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, new BitmapDrawable(
							 bitmap), 0);
						 } else
							 iv_thumb.setBackgroundResource(0);
					 }
					 fl_pdf.setVisibility(View.VISIBLE);
					 break;
				 case FOLDER:
					 // Folders show draw_folder sized to the full 140x180 box.
					 set_object_width_height_gravity_position(iv_thumb, 0, mWidth,
					 mHeight, Gravity.CENTER, 0, 0, 0, 0, draw_folder, 0);
					 fl_pdf.setVisibility(View.GONE);
					 break;
				 default:
					 iv_thumb.setBackgroundResource(0);
					 fl_pdf.setVisibility(View.GONE);
					 break;
				 }
	
				 // The tick state comes from clicked_map, so a recycled cell shows the selection
				 // of its new position.
				 fl_tick.setBackgroundDrawable(clicked_map
				 .containsKey(position) ? draw_tick_on : draw_tick_off);
				 fl_tick.setVisibility(isShowTick ? View.VISIBLE : View.GONE);
			}
		}

	}

	/**
	 * Created with no Looper, so messages run on the thread that constructed the activity, the UI
	 * thread; file deletion and thumbnail creation both happen there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File file;
			switch (msg.what) {
			case DELETE_FILE:
				// The delete button sends showMsg true and the editor path sends its own value; a
				// missing flag counts as true.
				boolean showMsg = msg.getData().getBoolean("showMsg", true);
				boolean isDeleted = true;
				HashMap<Integer, MyFileInfo> deletedMap = (HashMap<Integer, MyFileInfo>) msg
						.getData().getSerializable("deleted_map");
				if (deletedMap != null && deletedMap.size() > 0) {
					for (Map.Entry<Integer, MyFileInfo> entry : deletedMap
							.entrySet()) {
						if (isDebug)
							Log.e(TAG,
									"Click key: " + entry.getKey() + " value: "
											+ entry.getValue().getAbsolutePath());
						// Besides the file itself, its thumbnail is deleted, and for a PDF also
						// the page image found under getPdfImagePath.
						file = new File(entry.getValue().getAbsolutePath());
						// Files that cannot be written or deleted clear isDeleted; the list is
						// reloaded from disk afterwards either way, so the grid shows what
						// actually remains.
						if (file != null && file.canWrite()) {
							if (!file.delete())
								isDeleted = false;
							if (isDebug)
								Log.e(TAG, "del file path: " + file.getAbsolutePath());
							File newThumbFile = new File(
									my.getThumbnailPath(file.getAbsolutePath()));
							if (isDebug)
								Log.e(TAG, "del thumbnail path: "
										+ newThumbFile.getAbsolutePath());
							newThumbFile.delete();
							if(Unity.getFileType(file.getAbsolutePath()) == Unity.fileType.PDF){
								File originPdfImage = new File(my.getPdfImagePath(file.getName()));
								if(originPdfImage != null && originPdfImage.isFile())
									originPdfImage.delete();
							}
						} else {
							if (isDebug)
								Log.e(TAG, "Can't delete " + file.getName());
							isDeleted = false;
						}
					}
				}

				// Selections and the list are cleared because positions become invalid once files
				// are gone; the reload below rebuilds both.
				if (clicked_map != null)
					clicked_map.clear();

				if (download_list != null)
					synchronized (download_list) {
						download_list.clear();
					}

				// The success alert is shown only when every file was deleted.
				if (showMsg && isDeleted)
					showMyAlertDialog(false,
							getString(R.string.DELETE_FILE_SUCCESS), null);

				// 重新整理檔案
				new loadDownloadFileTask().execute();

				// The reload's onPostExecute dismisses the loading dialog.
				return;

			case REGENERATE_THUMBNAIL:
				String path = msg.getData().getString("path");
				if (isDebug)
					Log.e(TAG, "regenerate path: " + path);

				// The thumbnail is built on the UI thread; the final argument 200 is passed
				// straight through to Unity.createThumbnail. The grid is redrawn only when one was
				// made, so an image that cannot be decoded is not asked for again and again.
				String thumb = Unity.createThumbnail(path, my.THUMBNAIL_PATH, ".icon_",
						200);

				if (adapter != null && thumb != null)
					adapter.notifyDataSetChanged();
				break;
			}

			// Every other message ends by dismissing the loading dialog.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();

		} // end of msg
	};

}
