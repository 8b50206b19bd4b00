/*
 * Shows the contents of one folder as a list, and lets the user browse into subfolders, open files
 * for editing, and delete, rename, move or create entries. loadImageFileTask reads the folder
 * named by my.now_image_path in the background into image_list, sorts it, then builds a fresh
 * MyListAdapter over that list. A row click either opens a folder and reloads, or starts
 * B1_Edit_Image_Activity for a file. In edit mode, a row click instead toggles that row in
 * clicked_map, which is keyed by list position. The delete, rename and move actions read
 * clicked_map, clear it, and reload, because positions are only valid for the listing they came
 * from. myCreateView calls init first, since the touch listeners and dialogs depend on the
 * drawables and dialogs that init creates.
 */
package com.jalledor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.MyFileInfo;
import com.jalledor.tools.Validation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * The my* methods are the hooks this activity fills in for KeyEventActivity. myCreateView builds
 * the screen and starts the first folder load, and myDestroy releases the list, the selection and
 * the dialogs.
 */
public class A2_Folder_Activity extends KeyEventActivity{
	//debug
	private boolean isDebug = false;
	private static final String TAG = "A2";
	//View
	private FrameLayout fl_top_bar, fl_back,fl_edit,fl_btn,fl_options;
	private FrameLayout fl_delete;
	private TextView tv_edit,tv_folder_title;
	/**
	 * Indeterminate and not cancelable. It is shown before every reload and before a delete, and
	 * loadImageFileTask.onPostExecute dismisses it. It is null after myDestroy.
	 */
	private ProgressDialog loadingDialog;
	//Data
	private BitmapFactory.Options opts_folder;
	/**
	 * Entries of the current folder, without the hidden ".icon_" thumbnails. The adapter holds
	 * this same list object, so the background task refills what the adapter displays. The list
	 * view is hidden while that happens. A null value means myDestroy has run.
	 */
	private ArrayList<MyFileInfo> image_list;
	/**
	 * The directory most recently read by loadImageFileTask.
	 */
	private File image_path;
	/**
	 * Switches row clicks between selecting entries and opening them, and controls the sub bar,
	 * the back button and the tick marks.
	 */
	private boolean isEditMode;
	/**
	 * Selected entries keyed by their position in image_list. A key is only meaningful for the
	 * listing it was taken from, so each delete, rename, move result and folder creation clears
	 * it.
	 */
	private HashMap<Integer,MyFileInfo> clicked_map;
	/**
	 * Replaced on every completed load. It stays null until the first load finishes, and
	 * onActivityResult checks for that before acting.
	 */
	private MyListAdapter adapter;
	private Velbetor_UI.CustomListView list;
	/**
	 * Set in init when ui.screenSize is above 6. It picks smaller text and field heights in the
	 * create-folder and rename dialogs.
	 */
	private boolean isPad;
	//Dialog
	private Dialog fileManageDialog;
	private FrameLayout fl_create, fl_rename, fl_move, fl_selectall, fl_cancel;
	private AlertDialog createFolderDialog,renameDialog;
	private EditText et_new_folder, et_new_filename;
	/**
	 * Forces the soft keyboard open when a name dialog is shown, and hides it when a name dialog's
	 * buttons are used.
	 */
	private InputMethodManager inputMethodManager;
	//Drawable
	private Drawable draw_tick_off,draw_tick_on,draw_folder;
	private Drawable draw_btn_unclick,draw_btn_click;
	private Drawable draw_top_btn1,draw_top_btn2;
	private Drawable draw_cancel1,draw_cancel2;
	private Drawable draw_option_btn1,draw_option_btn2;
	/**
	 * DELETE_FILE is a message code for handler. MOVE_FILES is the request code for the folder
	 * picker, whose result onActivityResult handles together with request code 0.
	 */
	private static final int DELETE_FILE = 0, MOVE_FILES = 1;
	
	/**
	 * Created on the activity's thread, so the delete work in handleMessage runs synchronously on
	 * the UI thread. The same handler also runs the delayed reloads and the delayed reopening of
	 * dialogs.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case DELETE_FILE:
					boolean isDeleted = true;
					for(Map.Entry<Integer, MyFileInfo> entry : clicked_map.entrySet()){
						if(isDebug)Log.e(TAG,"Click key: " + entry.getKey() + " value: " + entry.getValue().getAbsolutePath());
						File file = new File(entry.getValue().getAbsolutePath());
						// An entry that is not writable or not removed clears isDeleted, so the
						// success alert appears only when every selected entry was deleted.
						if(file != null && file.canWrite()){
							// A folder is removed through Unity.rmRecursive. It counts as deleted
							// only if that call returns true and the folder no longer exists
							// afterwards.
							if(entry.getValue().getFileType() == Unity.fileType.FOLDER){
								//folder
								boolean isRemoved = Unity.rmRecursive(file,true);
								if(!isRemoved || file.exists()){
									if(isDebug)Log.e(TAG,"Can't delete " + entry.getValue().getName());
									isDeleted = false;
								}
							}else{
								//file
								if(isDebug)Log.e(TAG,"delete " + entry.getValue().getName());
								// Only the file's own delete result affects isDeleted. The
								// thumbnail below, and for a PDF the separate image from
								// my.getPdfImagePath, are removed without checking the result, so
								// a missing thumbnail is not reported as a failure.
								if(!file.delete())isDeleted = false;
								if(isDebug)Log.e(TAG,"file path: " + file.getAbsolutePath());
								File newThumbFile = new File(my.getThumbnailPath(file.getAbsolutePath()));
								if(isDebug)Log.e(TAG,"thumbnail path: " + newThumbFile.getAbsolutePath());
								newThumbFile.delete();
								if(Unity.getFileType(file.getAbsolutePath()) == Unity.fileType.PDF){
									File originPdfImage = new File(my.getPdfImagePath(file.getName()));
									if(originPdfImage != null && originPdfImage.isFile()){
										originPdfImage.delete();
									}
								}
							}
						} else {
							if(isDebug)Log.e(TAG,"Can't delete " + file.getName());
							isDeleted = false;
						}
					}
					
					// A failed delete shows no message. In both cases the selection is dropped and
					// the folder is reloaded, so the list shows whatever remains on disk.
					if(isDeleted){
						showMyAlertDialog(false, getString(R.string.DELETE_FILE_SUCCESS), null);
					}
					
					clicked_map.clear();
					// The reload's onPostExecute dismisses the loading dialog that the delete
					// button showed.
					new loadImageFileTask().execute(my.now_image_path);
					break;
			}
		};
	};
	
	@Override
	void myCreateView() {
		// Must come first, because the listeners below use the drawables and the dialogs that init
		// creates.
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		//loading
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		//top layer bar
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0,0, Gravity.TOP,0,0,0,0);
		//back
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0,0, Gravity.LEFT|Gravity.CENTER_VERTICAL,15, 0,0,0);
		// Acts on ACTION_DOWN, not on a completed click. It sets my.now_image_path to the value of
		// Unity.getFilePath, which the debug log calls the parent path, and then reloads.
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_back.setBackgroundDrawable(draw_top_btn2);
		        	if(isDebug)Log.e(TAG,"now path:" + my.now_image_path);
		        	my.now_image_path = Unity.getFilePath(my.now_image_path);
		        	if(isDebug)Log.e(TAG,"parent path:" + my.now_image_path);
		        	new loadImageFileTask().execute(my.now_image_path);
		        	// The root check is a plain string comparison, so the path must match
		        	// my.IMAGE_PATH exactly as text for the back button and the title to be
		        	// hidden.
		        	if(my.now_image_path.equals(my.IMAGE_PATH)){
		        		fl_back.setVisibility(View.GONE);
		        		tv_folder_title.setVisibility(View.GONE);
		        	}else{
		        		String folder_name = Unity.getFileName(my.now_image_path);
		        		tv_folder_title.setText(MyData.getValidString(folder_name,20));
	        		}
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_back.setBackgroundDrawable(draw_top_btn1);
		            break;
				}
			// Returning true consumes ACTION_DOWN, which is what lets the matching ACTION_UP reach
			// this listener and restore the normal background.
			return true;
			}
		});
		// Hidden at the root folder and while editing. changeEditMode and the move result apply
		// the same rule again.
		fl_back.setVisibility((isRootDirectory() || isEditMode)? View.GONE: View.VISIBLE);
		TextView tv_back = ui.createTextView(fl_back,0,getString(R.string.BACK),
		 		26,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT,Gravity.CENTER, 0,0, 0,0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
		//folder title
		tv_folder_title = ui.createTextView(fl_top_bar,0,"",
		 		28,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT,Gravity.CENTER, 0,0, 0,0);
		tv_folder_title.setShadowLayer(1, 2, 2, Color.BLACK);
		tv_folder_title.setVisibility(View.GONE);
		//edit
		fl_edit = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0,0, Gravity.RIGHT|Gravity.CENTER_VERTICAL,0, 0,15,0);
		// Toggles edit mode on ACTION_DOWN. ACTION_UP only restores the button background.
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
		
		tv_edit = ui.createTextView(fl_edit,0,getString(R.string.EDIT),
		 		22,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT,Gravity.CENTER, 0,0, 0,0);
		tv_edit.setShadowLayer(1, 2, 2, Color.BLACK);
		//list
		list = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null, FrameLayout.LayoutParams.MATCH_PARENT, 750, 
			0,null,0, Color.WHITE, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0, 
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
					// Positions at or beyond image_list.size() are ignored.
					if(position < image_list.size()){
						if(isEditMode){
							// The row's tick view lives at holder.v[6], as built in myView_create.
							// Its drawable is flipped here directly, while clicked_map records the
							// choice so that myView_setting redraws it the same way.
							MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder)view.getTag();
							FrameLayout fl = (FrameLayout)holder.v[6];
							if(clicked_map.containsKey(position)){
								clicked_map.remove(position);
								fl.setBackgroundDrawable(draw_tick_off);
							}else{
								clicked_map.put(position, image_list.get(position));
								fl.setBackgroundDrawable(draw_tick_on);
							}
						}else{
							MyFileInfo file = image_list.get(position);
							if(file.getFileType() == Unity.fileType.FOLDER){
								fl_back.setVisibility(View.VISIBLE);
								tv_folder_title.setText(MyData.getValidString((file.getName()),20));
								tv_folder_title.setVisibility(View.VISIBLE);
								// The child path is the current path plus "/" and the folder name.
								// For example, "R" with folder "Trips" becomes "R/Trips". The back
								// button relies on Unity.getFilePath to undo this step.
								StringBuilder folder_path = new StringBuilder();
								folder_path.append(my.now_image_path).append("/").append(file.getName());
								my.now_image_path = folder_path.toString();
								new loadImageFileTask().execute(my.now_image_path);
							}else{
								// The editor receives the file path, isOverwriting=true and the
								// row position under request code 7. onActivityResult reads
								// "position" back when the editor asks for a delete.
								Bundle extras = new Bundle();
								extras.putString("path", image_list.get(position).getAbsolutePath());
								extras.putBoolean("isOverwriting", true);
								extras.putInt("position", position);
								Intent intent= new Intent(activity,B1_Edit_Image_Activity.class);
								intent.putExtras(extras);
								startActivityForResult(intent, 7);
								activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
							}
						}
					}
				}}, null);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		
		//sub bar
		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg, 0,0, Gravity.BOTTOM|Gravity.RIGHT,0, 0,0,79);
		//delete
		fl_delete = ui.createFrameLayout(fl_btn, R.drawable.btn_delete_bg, 140,65,Gravity.CENTER,0,0,60,0);
		fl_delete.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	// With nothing selected, only an alert is shown. Otherwise the loading dialog
		        	// appears and DELETE_FILE is queued, so the deletion runs in a later handler
		        	// pass rather than inside this touch callback.
		        	if(clicked_map.size() > 0){
		        		loadingDialog.show();
		        		handler.sendEmptyMessage(DELETE_FILE);  
		        	}else{
		        		showMyAlertDialog(true,getString(R.string.PLEASE_SELECT_FILE_FOLDER),null);
		        	
		        	}
		            break;
				}
			return true;
			}
		});
		ui.createImageView(fl_delete, 0, R.drawable.rubbish_bin_btn, 0,0, 0,0,Gravity.CENTER,0,0,0,0, null);
		//options
		fl_options = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140,65,Gravity.CENTER,95,0,0,0);
		fl_options.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_options.setBackgroundDrawable(draw_btn_click);
		        	// The options dialog opens on ACTION_DOWN. Each of its rows then dismisses it
		        	// on its own ACTION_UP.
		        	if(fileManageDialog != null)fileManageDialog.show();
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_options.setBackgroundDrawable(draw_btn_unclick);
		            break;
				}
			return true;
			}
		});
		TextView tv_options = ui.createTextView(fl_options,0,getString(R.string.OPTIONS),
		 		20,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT,Gravity.CENTER, 0,0, 0,0);
		tv_options.setTypeface(my.font_face);
		// The sub bar with delete and options is visible only in edit mode. changeEditMode
		// switches it.
		fl_btn.setVisibility(View.GONE);
		//bottom
		createBottom(main);
		
		// First load of the folder that init chose.
		new loadImageFileTask().execute(my.now_image_path);
	}

	@Override
	void myChangeView(boolean landscape) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. The early return also covers the state after
		// myDestroy, when clicked_map is null.
		if (resultCode == RESULT_OK){
			if(adapter == null || clicked_map == null)return;
			switch (requestCode) {		   
				case 7:
					if(isDebug)Log.e(TAG,"overwrite file callback.");
					// On "isExiting", this activity is finished and exit() is called. No other
					// flag from the editor is then read.
					if(data.getBooleanExtra("isExiting", false)){
						if(isDebug)Log.e(TAG,"exit app");
						activity.finish();
						exit();
					}else{
						if(data.getBooleanExtra("isDeleting", false)){
							if(isDebug)Log.e(TAG,"delete file");
							// A delete request from the edit screen selects that single position
							// and reuses the normal delete path; -1 means no position was sent.
							// A selection kept from edit mode is dropped so only this file goes.
							int position = data.getIntExtra("position", -1);
							if(isDebug)Log.e(TAG,"position: " + position);
							if(position >= 0){
								clicked_map.clear();
								clicked_map.put(position, image_list.get(position));
								handler.sendEmptyMessage(DELETE_FILE);
							}
						} else {
							if(isDebug)Log.e(TAG,"refresh list");
							// Neither an exit nor a delete request, so the file may have been
							// changed. The list is reloaded after 500 ms while the loading dialog
							// is showing.
							loadingDialog.show();
							handler.postDelayed(new Runnable(){
		                    	@Override
		    					public void run() {
		                    		new loadImageFileTask().execute(my.now_image_path);
								}
		                    }, 500);
						}
					}
					break;
				// Request code 0 and MOVE_FILES share a path. It reapplies the back-button rule,
				// drops the selection and reloads after 500 ms. isEditMode is kept as it was.
				case 0:
				case MOVE_FILES:
					fl_back.setVisibility((isRootDirectory() || isEditMode)? View.GONE: View.VISIBLE);
					clicked_map.clear();
					loadingDialog.show();	
					handler.postDelayed(new Runnable(){
                    	@Override
    					public void run() {
                    		new loadImageFileTask().execute(my.now_image_path);
						}
                    }, 500);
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
		// Coming from HOME marks this screen as FOLDER and updates the bottom bar. If image_list
		// is null (myDestroy has run), the app switches back to A1_Main_Activity with now_act set
		// to HOME.
		if(my.now_act == MyData.HOME){
			my.now_act = MyData.FOLDER;
			changeBtnBg(MyData.HOME,my.now_act);
		}
		if(image_list == null){
			my.now_act = MyData.HOME;
			Velbetor_UI.changeUi(activity,context,A1_Main_Activity.class);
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
		// Nulling these fields is the signal that loadImageFileTask, onActivityResult and myResume
		// check, so that work finishing after destruction stops early.
		if(image_list != null){
			image_list.clear();
			image_list = null;
		}
		if(clicked_map != null){
			clicked_map.clear();
			clicked_map = null;
		}
		if(fileManageDialog != null){
			fileManageDialog.dismiss();
			fileManageDialog = null;
		}
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	private void init(){
		draw_folder = ui.readBitmapDrawableForWR(R.drawable.folder_icon);
		draw_tick_off = ui.readBitmapDrawableForWR(R.drawable.select_02);
		draw_tick_on = ui.readBitmapDrawableForWR(R.drawable.select_01);
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_cancel1 = ui.readBitmapDrawableForWR(R.drawable.option_cancel1);
		draw_cancel2 = ui.readBitmapDrawableForWR(R.drawable.option_cancel2);
		draw_option_btn1 = ui.readBitmapDrawableForWR(R.drawable.option_btn1);
		draw_option_btn2 = ui.readBitmapDrawableForWR(R.drawable.option_btn2);
		//BitmapFactory
		opts_folder = ui.getImageWH(R.drawable.folder_icon,false);
		
		// A folder already in my.now_image_path is kept, so a re-created screen opens where
		// browsing stopped. Only a null or empty path falls back to my.IMAGE_PATH.
		if(my.now_image_path == null || my.now_image_path.equals(""))my.now_image_path = my.IMAGE_PATH;
		image_list = new ArrayList<MyFileInfo>();
		clicked_map = new HashMap<Integer,MyFileInfo>();
		isEditMode = false;
		// isPad must be set before createFolderDialog and createRenameDialog run, because both use
		// it to size their text.
		isPad = (ui.screenSize > 6)?true:false;
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		createFileManageDialog();
		createFolderDialog();
		createRenameDialog();
	}
	
	private void changeEditMode(){
		// Entering edit mode clears the selection, so no entries carry over from an earlier
		// session. Leaving edit mode keeps clicked_map as it is.
		isEditMode = !isEditMode;
		if(isEditMode){
			tv_edit.setText(R.string.CANCEL);
			clicked_map.clear();
		}else{
			tv_edit.setText(R.string.EDIT);
		}
		fl_btn.setVisibility((isEditMode)?View.VISIBLE:View.GONE);
		fl_back.setVisibility((isRootDirectory() || isEditMode)? View.GONE:View.VISIBLE);
		// The adapter is null before the first load. In that case onPostExecute applies isEditMode
		// itself.
		if(adapter != null)adapter.setIsShowTick(isEditMode);
	}
	
	private boolean isRootDirectory(){
		// Gives false when either path is null, so the back button stays visible in that case.
		return (my.now_image_path != null && my.IMAGE_PATH != null)?my.now_image_path.equals(my.IMAGE_PATH):false;
	}
	
	private void createFileManageDialog(){
		// A translucent, untitled dialog. Every row shows its pressed drawable and acts on
		// ACTION_DOWN, and all rows except cancel dismiss the dialog on ACTION_UP.
		fileManageDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		fileManageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int textSize = 22;
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main,0,455,465,Gravity.CENTER,0,0, 0,0,
		 		ui.readBitmapDrawableForWR(R.drawable.option_bg),0);
		//Title
		TextView tv_title = ui.createTextView(ll_main,0,getString(R.string.FILE_MANAGEMENT_OPTIONS),
		 		textSize,FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, getResources().getColor(R.color.option_title),
		 		Gravity.LEFT|Gravity.CENTER_VERTICAL,Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,25, 0,0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		//Create Folder
		fl_create = ui.createFrameLayout(ll_main, 0, 400,65,Gravity.CENTER,0,15,0,0);
		fl_create.setBackgroundDrawable(draw_option_btn1);
		fl_create.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_create.setBackgroundDrawable(draw_option_btn2);
		        	createFolderDialog.show();
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_create.setBackgroundDrawable(draw_option_btn1);
		        	fileManageDialog.dismiss();
		            break;
				}
			return true;
			}
		});
		ui.createTextView(fl_create, 0,getString(R.string.CREATE_FOLDER),
		 		textSize, FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK,
		 		Gravity.LEFT, Gravity.CENTER, 0,0, 0,3);
		//Rename
		fl_rename = ui.createFrameLayout(ll_main, 0, 400,65,Gravity.CENTER,0,10,0,0);
		fl_rename.setBackgroundDrawable(draw_option_btn1);
		fl_rename.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_rename.setBackgroundDrawable(draw_option_btn2);
		        	// Rename needs exactly one selected entry. Any other count, including zero,
		        	// only shows an alert.
		        	if(clicked_map != null && clicked_map.size() == 1){
		        		renameDialog.show(); 
	        		}else{
		        		showMyAlertDialog(true,getString(R.string.RENAME_ONLY_ONE_FILE),null);
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_rename.setBackgroundDrawable(draw_option_btn1);
		        	fileManageDialog.dismiss();
		            break;
				}
			return true;
			}
		});
		ui.createTextView(fl_rename, 0,getString(R.string.RENAME_FILE_OR_FOLDER),
		 		textSize, FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK,
		 		Gravity.LEFT, Gravity.CENTER, 0,0, 0,3);
		//Move
		fl_move = ui.createFrameLayout(ll_main, 0, 400,65,Gravity.CENTER,0,10,0,0);
		fl_move.setBackgroundDrawable(draw_option_btn1);
		fl_move.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_move.setBackgroundDrawable(draw_option_btn2);
		        	// The absolute paths of the selection, in map iteration order, go to
		        	// B2_Select_Folder_Activity with isMoveFilesMode=true. Its RESULT_OK comes
		        	// back as MOVE_FILES, which triggers a reload.
		        	ArrayList<String> paths = new ArrayList<String>();
		        	if(clicked_map.size() > 0){
		        		for(Map.Entry<Integer, MyFileInfo> entry : clicked_map.entrySet()){
							if(isDebug)Log.e(TAG,"Click key: " + entry.getKey() + " value: " + entry.getValue().getAbsolutePath());
							paths.add(entry.getValue().getAbsolutePath());
		        		}
		        		Intent intent = new Intent(context,B2_Select_Folder_Activity.class);
						Bundle extras = new Bundle();
						extras.putBoolean("isMoveFilesMode", true);
						extras.putStringArray("paths", paths.toArray(new String[paths.size()]));
						intent.putExtras(extras);
						startActivityForResult(intent, MOVE_FILES);
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		        	}else{
		        		showMyAlertDialog(true,getString(R.string.PLEASE_SELECT_MOVE_FILE),null);
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_move.setBackgroundDrawable(draw_option_btn1);
		        	fileManageDialog.dismiss();
		            break;
				}
			return true;
			}
		});
		ui.createTextView(fl_move, 0,getString(R.string.MOVE_FILE_FOLDER),
		 		textSize, FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK,
		 		Gravity.LEFT, Gravity.CENTER, 0,0, 0,3);
		//Select All
		fl_selectall = ui.createFrameLayout(ll_main, 0, 400,65,Gravity.CENTER,0,10,0,0);
		fl_selectall.setBackgroundDrawable(draw_option_btn1);
		fl_selectall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_selectall.setBackgroundDrawable(draw_option_btn2);	        	
		        	// Puts every index from 0 to size-1 into the selection. notifyDataSetChanged
		        	// makes every row redraw its tick from clicked_map.
		        	clicked_map.clear();
		        	for(int i = 0; i < image_list.size(); i++){
		        		clicked_map.put(i, image_list.get(i));
		        	}
		        	adapter.notifyDataSetChanged();
		        	break;
		        case MotionEvent.ACTION_UP:
		        	fl_selectall.setBackgroundDrawable(draw_option_btn1);
		        	fileManageDialog.dismiss();
		            break;
				}
			return true;
			}
		});
		ui.createTextView(fl_selectall, 0,getString(R.string.SELECT_ALL),
		 		textSize, FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.BLACK,
		 		Gravity.LEFT, Gravity.CENTER, 0,0, 0,3);
		//cancel
		fl_cancel = ui.createFrameLayout(ll_main, 0, 400,65,Gravity.CENTER,0,10,0,0);
		fl_cancel.setBackgroundDrawable(draw_cancel1);
		fl_cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	fl_cancel.setBackgroundDrawable(draw_cancel2);
		            break;
		        case MotionEvent.ACTION_UP:
		        	fl_cancel.setBackgroundDrawable(draw_cancel1);
		        	fileManageDialog.dismiss();
		            break;
				}
			return true;
			}
		});
		ui.createTextView(fl_cancel, 0,getString(R.string.CANCEL),
		 		textSize, FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT, Gravity.CENTER, 0,0, 0,3);
		
		fileManageDialog.setContentView(ll_main);
		Window window = fileManageDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams window_params = window.getAttributes();
		window_params.gravity = Gravity.CENTER;
		// The 455 by 465 size matches ll_main. It is multiplied by ui.scaleW and ui.scaleH so the
		// window fits the scaled content.
		window.setLayout((int)(455*ui.scaleW),(int)(465*ui.scaleH));
		window.setAttributes(window_params);
	}
	
	private void createFolderDialog(){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle(R.string.CREATE_FOLDER);
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		if(isDebug)Log.e(TAG,"isPad: " + isPad + " screen size: " + ui.screenSize);
		ui.createTextView(ll_main,0, getString(R.string.ENTER_FOLDER_NAME) ,
				isPad?22:30,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT|Gravity.CENTER_VERTICAL,Gravity.LEFT|Gravity.CENTER_VERTICAL,15, 5, 0,0);
		et_new_folder = ui.createEditText(ll_main,0,"",0, "", isPad?22:30,590,isPad?50:80,
				Gravity.LEFT|Gravity.CENTER_VERTICAL,0,15,0,5,10,0,false,0,null);
		et_new_folder.setFilters(my.validInputFilters);
		et_new_folder.setTextColor(Color.BLACK);
		
		builder.setView(ll_main);
		// The negative button, labeled CREATE_FOLDER, confirms the action, and the positive button
		// cancels. The same swap is used in createRenameDialog.
		builder.setNegativeButton(R.string.CREATE_FOLDER, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With an empty name, the dialog just closes. If the current folder is not
				// writable or mkdir fails, there is no reload and no message, but the field and
				// the selection are still cleared.
				if(Validation.hasText(et_new_folder)){
					File currentFolder = new File(my.now_image_path);
					if(currentFolder.canWrite()){
						File newFolder = new File(currentFolder, et_new_folder.getText().toString());
						if (newFolder.mkdir()){
							new loadImageFileTask().execute(my.now_image_path);
						}
					}
					et_new_folder.setText("");
					clicked_map.clear();
				}
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_new_folder.setText("");
				clicked_map.clear();
				adapter.notifyDataSetChanged();
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		createFolderDialog = builder.create();
		createFolderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Forces the keyboard up every time the dialog shows. Both buttons hide it again
				// through the field's window token.
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}
	
	private void createRenameDialog(){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setTitle(R.string.RENAME_FILE_OR_FOLDER);
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		ui.createTextView(ll_main,0, getString(R.string.ENTER_NEW_NAME) ,
				isPad?22:30,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, Color.WHITE,
		 		Gravity.LEFT|Gravity.CENTER_VERTICAL,Gravity.LEFT|Gravity.CENTER_VERTICAL,15, 5, 0,0);
		et_new_filename = ui.createEditText(ll_main,0,"",0, "", isPad?22:30,590,isPad?50:80,
				Gravity.LEFT|Gravity.CENTER_VERTICAL,0,15,0,5,10,0,false,0,null);
		et_new_filename.setFilters(my.validInputFilters);
		et_new_filename.setTextColor(Color.BLACK);
		builder.setView(ll_main);
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Validation.hasText(et_new_filename)){
					String newFileName = et_new_filename.getText().toString();
					// only the first selected entry is renamed
					for(Map.Entry<Integer, MyFileInfo> entry : clicked_map.entrySet()){
						File origFile = new File(entry.getValue().getAbsolutePath());
						String thumbExt = null;
						// An image is always given a ".jpg" name and a PDF a ".pdf" name, built
						// from Unity.getFileName of the typed name. Other types keep the name
						// exactly as typed, and thumbExt stays null for them.
						Unity.fileType type = Unity.getFileType(origFile.getAbsolutePath());
						switch(type){
							case IMG:
								if(Unity.getFileExtension(newFileName) != "jpg"){
									newFileName = Unity.getFileName(newFileName) + ".jpg";
								}
								thumbExt = ".jpg";
								break;
							case PDF:
								if(Unity.getFileExtension(newFileName) != "pdf"){
									newFileName = Unity.getFileName(newFileName) + ".pdf";
								}
								thumbExt = ".jpg";
								break;
						}
						File newFile = new File(my.now_image_path, newFileName);
						
						// An existing target is not overwritten. The field is emptied and the
						// dialog is reopened after 100 ms.
						if(newFile.exists()){
							et_new_filename.setText("");
							showDelayedDialog(renameDialog);
						}else{
							switch(type){
								case IMG:
								case PDF:
									// rename thumbnail
									String origPath = origFile.getAbsolutePath().substring(0,origFile.getAbsolutePath().lastIndexOf(File.separator));
									File origThumbFile = new File(origPath, ".icon_" + Unity.getFileName(origFile.getName()) + thumbExt);
									if(isDebug)Log.e(TAG,"orig thumb: " + origThumbFile.getAbsolutePath());
									File newThumbFile = new File(my.now_image_path, ".icon_" + Unity.getFileName(newFileName) + thumbExt);
									if(isDebug)Log.e(TAG,"new thumb: " + newThumbFile.getAbsolutePath());
									boolean renameThumbResult = origThumbFile.renameTo(newThumbFile);
									if(!renameThumbResult){
										if(isDebug)Log.e(TAG,"rename thumbnail fail");
									}
									break;
							}
							
							// A PDF also has a separate image located through my.getPdfImagePath.
							// That image is renamed with its result ignored, before the PDF
							// itself.
							if(type == Unity.fileType.PDF){
								File origPdfImage = new File(my.getPdfImagePath(origFile.getName()));
								File newPdfImage = new File(my.getPdfImagePath(newFileName));
								origPdfImage.renameTo(newPdfImage);
							}
							
							// The main file is renamed last. Only on success is the selection
							// cleared, the list reloaded and the dialog dismissed. On failure the
							// dialog is reopened with an empty field.
							if(origFile.renameTo(newFile)){
								clicked_map.clear();
								et_new_filename.setText("");
								inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
								new loadImageFileTask().execute(my.now_image_path);
								dialog.dismiss();
							}else{
								if(isDebug)Log.e(TAG,origFile.getAbsolutePath() + " rename to " + newFile.getAbsolutePath() + " is failed.");
								et_new_filename.setText("");
								showDelayedDialog(renameDialog);
							}
						}
						// Stops after one entry. Rename is reachable only when exactly one entry
						// is selected.
						break;
					}
				}else{
					// An empty name reopens the dialog instead of closing it.
					et_new_filename.setText("");
					showDelayedDialog(renameDialog);
				}
			}
		});
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_new_filename.setText("");
				clicked_map.clear();
				adapter.notifyDataSetChanged();
				inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		renameDialog = builder.create();
		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}
	
	/**
	 * AlertDialog buttons dismiss their dialog after the click handler returns, so calling show at
	 * once would not keep it open. Posting show 100 ms later reopens it after that dismissal.
	 */
	private void showDelayedDialog(final Dialog dialog){
		handler.postDelayed(new Runnable(){
        	@Override
			public void run() {
        		if(dialog != null)dialog.show();
			}
        }, 100);
	}
	
	/**
	 * Each row is built once in myView_create into an array of eight views. myView_setting then
	 * fills those views for the row's position, reading fileList, clicked_map and isEditMode from
	 * the activity.
	 */
	private class MyListAdapter extends MyBaseAdapter{
		private ArrayList<MyFileInfo> fileList;
		private boolean isShowTick;
		
		public MyListAdapter(Context context){
			super(context,R.layout.main,R.id.mainlayout);
		}
		
		public MyListAdapter(Context context, ArrayList<MyFileInfo> fileList){
			super(context,R.layout.main,R.id.mainlayout);
			this.fileList = fileList;
		}
		
		@Override
		public int getCount() {
			return fileList.size();
		}
		
		/**
		 * Redraws every row so the ticks and arrows follow the new mode.
		 */
		public void setIsShowTick(boolean isShowTick){
			this.isShowTick = isShowTick;
			notifyDataSetChanged();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Index meaning: 0 row frame, 1 image frame, 2 thumbnail, 3 title column, 4 name, 5
			// date, 6 tick, 7 arrow. The row click listener and myView_setting both depend on
			// these indices.
			holder.v = new View[8];
			//0 (FrameLayout)main
			holder.v[0] = ui.createFrameLayout(holder.main,0,FrameLayout.LayoutParams.MATCH_PARENT,110,
					Gravity.CENTER,0,0,0,0);
			//6 (FrameLayout)tick
			holder.v[6] = ui.createFrameLayout((FrameLayout)holder.v[0],0,40,38,
					Gravity.TOP|Gravity.LEFT,17,35,0,0);
			//1 (FrameLayout)image
			holder.v[1] = ui.createFrameLayout((FrameLayout)holder.v[0],0,100,100,
					Gravity.TOP|Gravity.LEFT,15,0, 0,0);
			//2 (ImageView)image
			holder.v[2] = ui.createImageView((FrameLayout)holder.v[1],2,0,0, 0,0,0,Gravity.CENTER,
					0,0,0,0, null);
			//3 (LinearLayout)title
			holder.v[3] = ui.createLinearLayout((FrameLayout)holder.v[0],0,true,400,100,
					Gravity.TOP|Gravity.LEFT, 130,5, 0,0);
			((LinearLayout)holder.v[3]).setGravity(Gravity.TOP);
			// 4 (TextView)filename
			holder.v[4] = ui.createTextView(((LinearLayout)holder.v[3]),0,"" ,
					30,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, Color.BLACK,
			 		Gravity.LEFT|Gravity.CENTER_VERTICAL,Gravity.LEFT|Gravity.CENTER_VERTICAL, 0,10, 0,0);
			((TextView)holder.v[4]).setTypeface(my.font_face);
			// 5 (TextView)lastmodified
			holder.v[5] = ui.createTextView(((LinearLayout)holder.v[3]),0,"" ,
					20,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, R.color.last_modified,
			 		Gravity.LEFT|Gravity.CENTER_VERTICAL,Gravity.BOTTOM|Gravity.LEFT, 0,10, 0,5);
			((TextView)holder.v[5]).setTypeface(my.font_face);
			//7 (ImageView)arrow
			holder.v[7] = ui.createImageView((FrameLayout)holder.v[0],0, R.drawable.form_arrow, 0,0,0,0,Gravity.TOP|Gravity.RIGHT,0,35,20,0,null);
		}
		
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			FrameLayout fl_main = ((FrameLayout)holder.v[0]);
			FrameLayout fl_image = ((FrameLayout)holder.v[1]);
			ImageView iv_thumb = ((ImageView)holder.v[2]);
			LinearLayout ll_title = ((LinearLayout)holder.v[3]);
			TextView tv_name = ((TextView)holder.v[4]);
			TextView tv_date = ((TextView)holder.v[5]);
			FrameLayout fl_tick = ((FrameLayout)holder.v[6]);
			ImageView iv_arrow = ((ImageView)holder.v[7]);
			if(position < fileList.size()){
				// In edit mode the image and the title move right (80 and 200 instead of 10 and
				// 130), so the tick at the left edge has room.
				set_object_width_height_gravity_position(fl_image,0, 100, 100,Gravity.TOP|Gravity.LEFT,isEditMode?80:10, 5,0,0,null,0);
				set_object_width_height_gravity_position(ll_title,0,400, 100,Gravity.TOP|Gravity.LEFT,isEditMode?200:130,5,0,0,null,0);
				//imageView
				Unity.fileType type = fileList.get(position).getFileType();
				switch(type){
					case IMG:
						File image = new File(fileList.get(position).getAbsolutePath());
						if(image != null && image.isFile() && !image.getName().startsWith(".icon_")){
							File thumbnail_file = new File(image.getParent(), ".icon_"+image.getName());
							// A missing image thumbnail is created on demand next to the image,
							// with prefix ".icon_" and size argument 200, and then loaded from
							// disk.
							if(thumbnail_file == null || !thumbnail_file.isFile()){
								Unity.createThumbnail(image.getAbsolutePath(), image.getParent(), ".icon_", 200);
							}
							if(isDebug)Log.e(TAG,"img path: " + thumbnail_file.getAbsolutePath());
							if(thumbnail_file != null && thumbnail_file.isFile()){
								Bitmap bitmap = Unity.getBitmapFromFile(thumbnail_file,1).get();
								if(bitmap != null){
									int mWidth; int mHeight;
									// The longer side is scaled to 100 and the other side keeps
									// the aspect ratio. For example, 400x300 becomes 100x75, and
									// 300x400 becomes 75x100.
									if(bitmap.getWidth() > bitmap.getHeight()){
										mWidth = 100;
										mHeight = (int)((100.f/bitmap.getWidth())*bitmap.getHeight());
									}else{
										mHeight = 100;
										mWidth = (int)((100.f/bitmap.getHeight())*bitmap.getWidth());
									}
									set_object_width_height_gravity_position(iv_thumb,0,mWidth,mHeight,Gravity.CENTER,0,0, 0,0,new BitmapDrawable(bitmap),0);
								}else{
									iv_thumb.setBackgroundResource(0);
								}
							}else{
								iv_thumb.setBackgroundResource(0);
							}
						}
						break;
					case PDF:
						File pdf = new File(fileList.get(position).getAbsolutePath());
						if(isDebug)Log.e(TAG,"pdf: " + pdf.getAbsolutePath());
						if(pdf != null && pdf.isFile()){
							String fileName = ".icon_" + Unity.getFileName(pdf.getAbsolutePath()) + ".jpg";
							File pdfThumbnailFile = new File(pdf.getParent(), fileName);
							// A missing PDF thumbnail is produced by Unity.PDF2JPG, using
							// my.TEMP_PATH and the PDF's folder. The lookup expects ".icon_" plus
							// the base name plus ".jpg".
							if(pdfThumbnailFile == null || !pdfThumbnailFile.isFile()){
								Unity.PDF2JPG(pdf, my.TEMP_PATH, pdf.getParent());
							}
							if(isDebug)Log.e(TAG,"pdf thumb path: " + pdfThumbnailFile.getAbsolutePath());
							if(pdfThumbnailFile != null && pdfThumbnailFile.isFile()){
								Bitmap bitmap = Unity.getBitmapFromFile(pdfThumbnailFile,1).get();
								if(bitmap != null){
									int mWidth; int mHeight;
									if(bitmap.getWidth() > bitmap.getHeight()){
										mWidth = 100;
										mHeight = (int)((100.f/bitmap.getWidth())*bitmap.getHeight());
									}else{
										mHeight = 100;
										mWidth = (int)((100.f/bitmap.getHeight())*bitmap.getWidth());
									}
									set_object_width_height_gravity_position(iv_thumb,0,mWidth,mHeight,Gravity.CENTER,0,0, 0,0,new BitmapDrawable(bitmap),0);
								}else{
									iv_thumb.setBackgroundResource(0);
								}
							}else{
								iv_thumb.setBackgroundResource(0);
							}
						}
						break;
					case FOLDER:
						// Folders show the shared folder icon at the size decoded into opts_folder
						// in init.
						set_object_width_height_gravity_position(iv_thumb,0,opts_folder.outWidth,opts_folder.outHeight,
								Gravity.CENTER,0,0, 0,0,draw_folder,0);
						break;
					default:
						// Any other type clears the thumbnail, so a recycled row does not keep an
						// older image.
						iv_thumb.setBackgroundResource(0);
						break;
				}
				//file_name
				String validName = fileList.get(position).getName();
				// Names longer than 26 characters keep their first 18 characters, followed by
				// "...." and the extension. For example, a 36-character name ending in jpg shows
				// 18 characters, then "....jpg", if Unity.getFileExtension gives "jpg".
				if(validName.length() > 26)validName = validName.substring(0, 18) + "...." + Unity.getFileExtension(validName);
				tv_name.setText(validName);
				//last_modified date
				Date lastModified = new Date(fileList.get(position).getLastModifiedTime());
				tv_date.setText(my.simpleDateFormat.format(lastModified));
				//show tick: on
				if(clicked_map.containsKey(position))fl_tick.setBackgroundDrawable(draw_tick_on);
				else fl_tick.setBackgroundDrawable(draw_tick_off);
				if(isShowTick){
					fl_tick.setVisibility(View.VISIBLE);
					iv_arrow.setVisibility(View.GONE);
				} else {
					fl_tick.setVisibility(View.GONE);
					iv_arrow.setVisibility(View.VISIBLE);
				}
				// With more than 6 rows, the last row is made 200 high and all the others 110.
				// With 6 rows or fewer, rows keep the height set in myView_create.
				if(getCount() > 6){
					set_object_width_height_gravity_position(
							fl_main,0,FrameLayout.LayoutParams.MATCH_PARENT,(getCount() > 0 && position == getCount()-1)?200:110,
							Gravity.CENTER,0,0,0,0,null,0);
				}
			}
		}
	}
	
	/**
	 * Runs onPreExecute, then the directory read in the background, then onPostExecute on the UI
	 * thread. Every folder change, delete, rename, creation and result ends in a new run of this
	 * task.
	 */
	class loadImageFileTask extends AsyncTask<String,Void,Void>{
		
		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			if(loadingDialog != null && !loadingDialog.isShowing())loadingDialog.show();
			// The edit button stays disabled until onPostExecute, so edit mode cannot be toggled
			// while the list is being refilled.
			fl_edit.setEnabled(false);
		}
		
		@Override
		protected Void doInBackground(String... file_path) {
			// The list is read once, as myDestroy may null the field while this runs.
			ArrayList<MyFileInfo> image_list = A2_Folder_Activity.this.image_list;
			// When storage is not mounted or the path is not a readable directory, image_list is
			// left as it was and the old contents are shown again; after myDestroy nothing is read.
			if(my.isMounted && file_path[0] != null && image_list != null){
				image_path = new File(file_path[0]);
				if(image_path != null && image_path.isDirectory() && image_path.canRead()){
					image_list.clear();
					// Hidden ".icon_" thumbnail files are skipped, so they never appear as rows or
					// get selected. MyData.sortFileList then sets the order that the positions
					// refer to.
					for(File image : image_path.listFiles()){
						if(!image.getName().startsWith(".icon_")){
							image_list.add(new MyFileInfo(image));
						}
					}
					MyData.sortFileList(image_list);
					return null;
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// myDestroy has released the list and the loading dialog: nothing to show.
			if(image_list == null)return;
			fl_edit.setEnabled(true);
			// A new adapter is built over the same image_list each time, and tick visibility is
			// then reapplied from isEditMode.
			adapter = new MyListAdapter(context,image_list);
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);
			adapter.setIsShowTick(isEditMode);
			loadingDialog.dismiss();
		}
	}
	
}
