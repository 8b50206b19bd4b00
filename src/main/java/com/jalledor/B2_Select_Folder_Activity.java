/*
 * Lets the user browse the subfolders under my.IMAGE_PATH and put the files named in the "paths"
 * extra into the folder reached. It either saves them (moved or copied, with a single file
 * optionally renamed) or, in move mode, moves each file together with its ".icon_" thumbnail. The
 * field dest_path holds the folder on screen; the back button, row clicks and the create-folder
 * dialog change or reload it through loadFolderTask, which refills the shared folder_list that the
 * list adapter reads. The top-bar buttons and the rename dialog post message codes to handler,
 * whose handleMessage does the file work and then shows a result dialog. init must run first,
 * because the views built after it read its flags, sizes, drawables and dialogs.
 */
package com.jalledor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.ViewGroup;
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

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * The fields ui, main, my, context and activity are not declared here, so they come from
 * MyKeyEventActivity or its ancestors.
 */
public class B2_Select_Folder_Activity extends MyKeyEventActivity {
	
	// debug
	private final static String TAG = "B2";
	/**
	 * Every Log.e trace in this class is guarded by this flag, so none is emitted while it stays
	 * false.
	 */
	private boolean isDebug = false;
	
	// ui
	private int fontSize = 20;
	private Velbetor_UI.CustomListView list;
	private FrameLayout fl_top_bar, fl_back, fl_save, fl_move, fl_create, fl_cancel;
	private TextView tv_title;
	private ProgressDialog loadingDialog;
	private AlertDialog createFolderDialog, renameDialog;
	private EditText et_new_folder, et_new_filename;
	private InputMethodManager inputMethodManager;
	/**
	 * Buttons show the ...2 drawables on ACTION_DOWN and get the ...1 ones back on ACTION_UP; the
	 * create button has its own pair, loaded from the same resources.
	 */
	private Drawable draw_top_btn1, draw_top_btn2, draw_folder, draw_top_create1, draw_top_create2;
	
	// data
	private MyListAdapter adapter;
	/**
	 * Holds only the subfolders of dest_path; loadFolderTask refills it in place and hands it by
	 * reference to each new MyListAdapter, so the adapter and this field share one list.
	 */
	private ArrayList<MyFileInfo> folder_list;
	
	/**
	 * Only the decoded sizes are read: the folder icon's width and height for each row, and the
	 * top button's height for the create button.
	 */
	private BitmapFactory.Options opts_top_btn, opts_folder;
	
	/**
	 * Folder currently listed and the target of save, move and create-folder; it starts at
	 * my.IMAGE_PATH and grows by "/" plus a folder name on each row click.
	 */
	private String dest_path;
	/**
	 * Read from the launching intent in init: move mode picks which top buttons show and which
	 * handler branch runs, isThumbDeleting and isCoping shape the save, and changeName allows a
	 * single file to be renamed.
	 */
	private boolean isPad, isMoveFilesMode, isThumbDeleting, isCoping, changeName;
	/**
	 * Source file paths from the "paths" extra; they may be null, which the save button checks
	 * before doing anything.
	 */
	private String[] images_path;
	
	/**
	 * Message codes for handler; SAVE_IMAGE may carry a "new_name" string and
	 * CREATE_THUMBNAIL_IMAGE an "orig_path" string in the message's data bundle.
	 */
	private final static int SAVE_IMAGE = 0;
	private final static int CREATE_THUMBNAIL_IMAGE = 1;
	private final static int MOVE_FILES = 2;
	
	@Override
	void myCreateView() {
		
		// Must come first: the code below reads isMoveFilesMode, opts_top_btn and the drawables
		// that init sets.
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		
		// Non-cancelable spinner that loadFolderTask shows while a folder is being read.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		tv_title = ui.createTextView(fl_top_bar, 0, "", fontSize, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.LEFT|Gravity.CENTER_VERTICAL, 200, 0, 0, 0);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT|Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					// Replaces dest_path with what Unity.getFilePath returns for it and reloads;
					// once that value equals my.IMAGE_PATH the button hides itself, so the user
					// cannot step above the root. The work happens on ACTION_DOWN, and UP only
					// restores the background.
					dest_path = Unity.getFilePath(dest_path);
					new loadFolderTask().execute(dest_path);
					if(dest_path.equals(my.IMAGE_PATH)) {
						fl_back.setVisibility(View.GONE);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Hidden at start because the list opens at my.IMAGE_PATH; a folder row click shows it.
		fl_back.setVisibility(View.GONE);
		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), fontSize, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_save = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 325, 0);
		fl_save.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_save.setBackgroundDrawable(draw_top_btn2);
					// Returning here skips the break, so no save starts; the pressed background is
					// still reset when ACTION_UP arrives.
					if(images_path == null) {
						return true;
					}
					// Only a single file with changeName set goes through the rename dialog, whose
					// OK posts SAVE_IMAGE with the typed name; in every other case the files keep
					// their names.
					if(images_path.length == 1 && changeName) {
						renameDialog.show();
						break;
					}
					handler.sendEmptyMessage(SAVE_IMAGE);
					break;
				case MotionEvent.ACTION_UP:
					fl_save.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Save and create show outside move mode; move shows only in move mode.
		fl_save.setVisibility(isMoveFilesMode ? View.GONE : View.VISIBLE);
		TextView tv_save = ui.createTextView(fl_save, 0, getString(R.string.SAVE), 18, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_save.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_move = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 140, 0);
		fl_move.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_move.setBackgroundDrawable(draw_top_btn2);
					handler.sendEmptyMessage(MOVE_FILES);
					break;
				case MotionEvent.ACTION_UP:
					fl_move.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		fl_move.setVisibility(isMoveFilesMode ? View.VISIBLE : View.GONE);
		// Labels longer than 12 characters drop to text size 16 so that they fit the button.
		TextView tv_move = ui.createTextView(fl_move, 0, getString(R.string.MOVE), getString(R.string.MOVE).length() > 12 ? 16 : 18, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_move.setShadowLayer(1, 2, 2, Color.BLACK);
		
		// Uses the same right margin of 140 as fl_move; the two never show together, because their
		// visibility comes from opposite values of isMoveFilesMode. Its width is 182, and its
		// height comes from the top button image so that it lines up with the other buttons.
		fl_create = ui.createFrameLayout(fl_top_bar, 0, 182, opts_top_btn.outHeight, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 140, 0);
		fl_create.setBackgroundDrawable(draw_top_create1);
		fl_create.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_create.setBackgroundDrawable(draw_top_create2);
					// Null once myDestroy has dismissed and dropped the dialog.
					if(createFolderDialog != null) {
						createFolderDialog.show();
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_create.setBackgroundDrawable(draw_top_create1);
					break;
				}
				return true;
			}
		});
		fl_create.setVisibility(isMoveFilesMode ? View.GONE : View.VISIBLE);
		TextView tv_create = ui.createTextView(fl_create, 0, getString(R.string.CREATE_FOLDER), fontSize, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_create.setShadowLayer(1, 2, 2, Color.BLACK);
		
		fl_cancel = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 15, 0);
		fl_cancel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_cancel.setBackgroundDrawable(draw_top_btn2);
					// Leaves without touching any file.
					activity.setResult(RESULT_CANCELED);
					activity.finish();
					activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					break;
				case MotionEvent.ACTION_UP:
					fl_cancel.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		TextView tv_cancel = ui.createTextView(fl_cancel, 0, getString(R.string.CANCEL), fontSize, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_cancel.setShadowLayer(1, 2, 2, Color.BLACK);
		
		// The list sits 90 below the top and is 830 high; single-choice mode with the highlight
		// selector marks the touched row.
		list = ui.createListView(main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT, 830, Color.rgb(0, 138, 181), null, 0, Color.WHITE, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 90, 0, 0, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Ignores a click that reports a row beyond the current list size.
				if(position < folder_list.size()) {
					MyFileInfo file = folder_list.get(position);
					switch (file.getFileType()) {
					case FOLDER:
						fl_back.setVisibility(View.VISIBLE);
						StringBuilder folder_path = new StringBuilder();
						// Example: dest_path "/sd/Images" and row "Trips" give "/sd/Images/Trips",
						// which is then listed.
						folder_path.append(dest_path).append("/").append(file.getName());
						dest_path = folder_path.toString();
						new loadFolderTask().execute(dest_path);
						break;
					default:
						break;
					}
				}
			}
		}, null);
		list.setSelector(R.drawable.listview_highlight);
		list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
		list.setDividerHeight(1);
		
		// First listing, of my.IMAGE_PATH as set in init.
		new loadFolderTask().execute(dest_path);
	}
	
	/**
	 * Orientation changes leave the layout as it is.
	 */
	@Override
	void myChangeView(boolean landscape) {}
	
	/**
	 * Created during construction with no looper argument, so it is bound to the main thread's
	 * looper, and handleMessage, including every file move, runs there.
	 */
	private Handler handler = new Handler()  {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SAVE_IMAGE:
				// Set only when the rename dialog sends the message; a Save button press sends an
				// empty message, so getData returns an empty bundle and this is null.
				String new_name = msg.getData().getString("new_name");
				if(isDebug) Log.e(TAG, "new_name: "+(new_name != null ? new_name : "no new name"));
				boolean isSaved = true;
				// new_name may be replaced inside the loop by a name carrying the type's
				// extension; it is only set when there is a single path.
				for(String orig_path : images_path) {
					File origFile = new File(orig_path);
					
					File newPath = new File(dest_path);
					// Example: orig "/sd/in/a.jpg" with no new name and dest_path
					// "/sd/Images/Trips" targets "/sd/Images/Trips/a.jpg".
					File newFile = new File(newPath, new_name != null && new_name.length() > 0 ? new_name : origFile.getName());
					
					if(isDebug) Log.e(TAG, "orig: "+origFile.getAbsolutePath());
					if(isDebug) Log.e(TAG, "new: "+newFile.getAbsolutePath());
					
					// A destination folder that cannot be written skips each file, and the save
					// is reported as failed afterwards.
					if(origFile == null || newFile == null || !newPath.canWrite()) {
						isSaved = false;
						continue;
					}
					
					try {
						// The file type chooses both the extension given to a new name and how the
						// thumbnail is handled after the file is placed.
						Unity.fileType type = Unity.getFileType(origFile.getAbsolutePath());
						switch (type) {
						case IMG:
							if(new_name != null && Unity.getFileExtension(new_name) != "jpg") {
								new_name = Unity.getFileName(new_name) + ".jpg";
							}
							break;
						case PDF:
							if(new_name != null && Unity.getFileExtension(new_name) != "pdf") {
								new_name = Unity.getFileName(new_name) + ".pdf";
							}
							break;
						default:
							break;
						}
						
						if(isDebug) Log.e(TAG, "new name : "+new_name);
						
						// With no new name this is the same target as newFile; with one, it uses
						// the name as adjusted above.
						File renamedFile = new File(newPath, new_name != null ? new_name : newFile.getName());
						if(isDebug) Log.e(TAG, "rename file: "+renamedFile.getAbsolutePath());
						
						// Copy mode leaves the source file in place; otherwise renameTo moves it,
						// which only succeeds within one filesystem; a failed move leaves the
						// thumbnails alone and is reported.
						if(isCoping) {
							Unity.copyFile(origFile, renamedFile);
						} else if(!origFile.renameTo(renamedFile)) {
							isSaved = false;
							continue;
						}
						
						// Looked up through my.getThumbnailPath from the source path, after the
						// file itself has already been moved or copied.
						File originThumbFile = new File(my.getThumbnailPath(orig_path));
						if(isDebug) Log.e(TAG, "origin thumb file: "+originThumbFile.getAbsolutePath());
						
						switch (type) {
						case IMG:
							
							// Images get a fresh thumbnail, built by Unity.createThumbnail from
							// the file at its new place with prefix ".icon_" and 200; the old
							// thumbnail is deleted first unless the intent set isThumbDeleting to
							// false.
							if(originThumbFile != null && isThumbDeleting) {
								originThumbFile.delete();
							}
							Unity.createThumbnail(renamedFile.getAbsolutePath(), dest_path, ".icon_", 200);
							
							break;
						case PDF:
							
							// PDF thumbnails are moved rather than rebuilt, to ".icon_" plus
							// Unity.getFileName of the new name plus ".jpg" beside the file, the
							// same pattern the move branch below uses.
							if(originThumbFile != null && originThumbFile.isFile()) {
								File newThumbFile = new File(renamedFile.getParent(), ".icon_" + Unity.getFileName(renamedFile.getName()) + ".jpg");
								if(isDebug) Log.e(TAG, "new thumb file: "+newThumbFile.getAbsolutePath());
								originThumbFile.renameTo(newThumbFile);
							}
							
							// Moves the page image from my.getPdfImagePath to match the new name;
							// the results of these renameTo calls do not change isSaved.
							File originPdfImage = new File(my.getPdfImagePath(orig_path));
							File newPdfImage = new File(my.getPdfImagePath(renamedFile.getName()));
							originPdfImage.renameTo(newPdfImage);
							
							break;
						default:
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						isSaved = false;
					}
				}
				
				// After a failure the screen stays, so another folder can be picked or Cancel pressed.
				showMyAlertDialog(true, getString(isSaved ? R.string.SAVE_COMPLETE : R.string.SAVE_FAILED), !isSaved ? null : new DialogInterface.OnClickListener() {
					// Only attached on success, because a failed save passes no listener; it
					// returns RESULT_OK with an empty intent and slides back.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}
				});
				
				break;
			// Expects "orig_path" in the bundle and writes that file's thumbnail into the folder
			// now listed.
			case CREATE_THUMBNAIL_IMAGE:
				String orig_path = msg.getData().getString("orig_path");
				Unity.createThumbnail(orig_path, dest_path, ".icon_", 200);
				break;
			case MOVE_FILES:
				for(String path : images_path) {
					File origFile = new File(path);
					// Source folder of the file, where its thumbnail is expected; e.g.
					// "/sd/in/c.pdf" gives "/sd/in".
					String origPath = path.substring(0, path.lastIndexOf(File.separator));
					
					Unity.fileType type = Unity.getFileType(origFile.getAbsolutePath());
					// Both branches build the same ".icon_<name>.jpg" thumbnail name, so PDFs and
					// every other type are treated alike.
					String thumb_name = "";
					switch (type) {
					case PDF:
						thumb_name = ".icon_" + Unity.getFileName(origFile.getName()) + ".jpg";
						break;
					default:
						thumb_name = ".icon_" + Unity.getFileName(origFile.getName()) + ".jpg";
						break;
					}
					File origThumbFile = new File(origPath, thumb_name);
					if(isDebug) Log.e(TAG, "orig thumb: "+origThumbFile.getAbsolutePath());
					
					
					// The file and its thumbnail keep their names and land side by side in
					// dest_path.
					File newPath = new File(dest_path);
					File newFile = new File(newPath, origFile.getName());
					
					File newThumbFile = new File(newPath, origThumbFile.getName());
					if(isDebug) Log.e(TAG, "new thumb: "+newThumbFile.getAbsolutePath());
					
					// If the destination cannot be written, that file is skipped and nothing
					// records it.
					if(origFile == null || origThumbFile == null || newPath == null || !newPath.canWrite()) {
						continue;
					}
					
					// The renameTo results do not feed into the dialog below, which follows the
					// loop unconditionally.
					try {
						origFile.renameTo(newFile);
						origThumbFile.renameTo(newThumbFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Its OK returns RESULT_OK and closes the screen.
				showMyAlertDialog(false, getString(R.string.ADD_FILE_SUCCESS), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					}
				});
				
				break;
			}
		}
	};
	
	private void init() {

		// Defaults: not in move mode, thumbnails deleted, files moved rather than copied, and no
		// rename.
		isMoveFilesMode = getIntent().getBooleanExtra("isMoveFilesMode", false);
		isThumbDeleting = getIntent().getBooleanExtra("isThumbDeleting", true);
		isCoping = getIntent().getBooleanExtra("isCoping", false);
		changeName = getIntent().getBooleanExtra("changeName", false);
		if(isDebug) Log.e(TAG, "MOVE: "+isMoveFilesMode+" changeName: "+changeName);
		
		// Null if the caller passed no "paths".
		images_path = getIntent().getStringArrayExtra("paths");
		if(isDebug && images_path != null) {
			for(String path : images_path) {
				Log.e(TAG, "path: "+path);
			}
		}
		
		draw_folder = ui.readBitmapDrawableForWR(R.drawable.folder_icon);
		
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_top_create1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_create2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		
		opts_folder = ui.getImageWH(R.drawable.folder_icon, false);
		opts_top_btn = ui.getImageWH(R.drawable.top_btn_bg1, false);
		
		folder_list = new ArrayList<MyFileInfo>();
		
		// The browsing root; the back button hides itself when the user returns here.
		dest_path = my.IMAGE_PATH;
		
		inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		
		// A ui.screenSize above 6 counts as a pad, which gets the smaller dialog text and field
		// heights; it must be set before the dialogs below are built.
		isPad = ui.screenSize > 6 ? true : false;
		
		// Each dialog is built once here and reused on every show.
		createFolderDialog();
		createRenameDialog();
	}
	
	private void createFolderDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.CREATE_FOLDER);
		
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		
		ui.createTextView(ll_main, 0, getString(R.string.ENTER_FOLDER_NAME), isPad ? fontSize : 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 5, 0, 0);
		
		et_new_folder = ui.createEditText(ll_main, 0, "", 0, "", isPad ? fontSize : 30, 590, isPad ? 50 : 80, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 20, 0, 5, 10, 0, false, 0, null);
		et_new_folder.setFilters(my.validInputFilters);
		et_new_folder.setTextColor(Color.BLACK);
		
		builder.setView(ll_main);
		
		// OK goes in the negative button slot and Cancel in the positive one, which only affects
		// where they appear.
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// With text typed, a subfolder of dest_path is made; mkdir creates one level only
				// and returns false if the folder exists or cannot be made, in which case no
				// reload happens.
				if(Validation.hasText(et_new_folder)) {
					
					File currentFolder = new File(dest_path);
					
					if(currentFolder.canWrite()) {
						
						File newFolder = new File(currentFolder, et_new_folder.getText().toString());
						if(newFolder.mkdir()) {
							new loadFolderTask().execute(dest_path);
						}
						
					}
					// Cleared whether or not the folder was made, so the next show starts empty.
					et_new_folder.setText("");
				}
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				
				dialog.dismiss();
			}
			
		});
		
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				et_new_folder.setText("");
				inputMethodManager.hideSoftInputFromWindow(et_new_folder.getWindowToken(), 0);
				
				dialog.dismiss();
			}
			
		});
		
		createFolderDialog = builder.create();
		// Forces the soft keyboard up each time the dialog shows; both buttons hide it again.
		createFolderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}
	
	private void createRenameDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(R.string.NEW_FILE_NAME);
		
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		
		ui.createTextView(ll_main, 0, getString(R.string.PLEASE_TYPE_NEW_NAME), isPad ? fontSize : 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 5, 0, 0);
		
		et_new_filename = ui.createEditText(ll_main, 0, "", 0, "", isPad ? fontSize : 30, 590, isPad ? 50 : 80, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 20, 0, 5, 10, 0, false, 0, null);
		et_new_filename.setFilters(my.validInputFilters);
		et_new_filename.setTextColor(Color.BLACK);
		
		builder.setView(ll_main);
		
		builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// The typed name travels to handler under "new_name", where the SAVE_IMAGE branch
				// picks it up.
				Message msg = new Message();
				Bundle extras = new Bundle();
				
				if(Validation.hasText(et_new_filename)) {
					extras.putString("new_name", et_new_filename.getText().toString());
					msg.what = SAVE_IMAGE;
					msg.setData(extras);
					handler.sendMessage(msg);
					
					et_new_filename.setText("");
					inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
					dialog.dismiss();
				} else {
					
					// An AlertDialog closes itself after a button click, so an empty name re-opens
					// the dialog 100 ms later instead of saving.
					showDelayedDialog(renameDialog);
				}
				
			}
			
		});
		
		builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				et_new_filename.setText("");
				inputMethodManager.hideSoftInputFromWindow(et_new_filename.getWindowToken(), 0);
				dialog.dismiss();
			}
			
		});
		
		renameDialog = builder.create();
		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});
	}
	
	/**
	 * Posts through handler so that the show runs after the current dismissal has finished; a null
	 * dialog is skipped.
	 */
	private void showDelayedDialog(final Dialog dialog) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if(dialog != null) {
					dialog.show();
				}
			}
		}, 100L);
	}
	
	/**
	 * Row adapter for folder_list; it overrides MyBaseAdapter's myView_create and myView_setting
	 * hooks.
	 */
	private class MyListAdapter extends MyBaseAdapter {
		
		private ArrayList<MyFileInfo> list;
		
		/**
		 * Leaves list null; in this code loadFolderTask always uses the two-argument form.
		 */
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
		}
		
		public MyListAdapter(Context context, ArrayList<MyFileInfo> list) {
			super(context, R.layout.main, R.id.mainlayout);
			this.list = list;
		}
		
		public int getCount() {
			return list.size();
		}
		
		@Override
		public void myView_create(ViewHolder holder, int position) {
			
			// Six views per row, held in fixed slots that myView_setting reads back by index: 2 is
			// the icon, 4 the name and 5 the date.
			holder.v = new View[6];
			
			holder.v[0] = ui.createFrameLayout(holder.main, 0, FrameLayout.LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 15, 0, 0);
			
			holder.v[1] = ui.createFrameLayout(holder.main, 0, 100, 100, Gravity.LEFT|Gravity.CENTER_VERTICAL, 10, 0, 0, 0);
			
			holder.v[2] = ui.createImageView((FrameLayout)holder.v[1], 2, 0, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null, false);
			
			holder.v[3] = ui.createLinearLayout(holder.main, 0, true, 500, 100, Gravity.LEFT|Gravity.CENTER_VERTICAL, 130, 0, 0, 0);
			((LinearLayout)holder.v[3]).setGravity(Gravity.CENTER);
			
			holder.v[4] = ui.createTextView((LinearLayout)holder.v[3], 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
			((TextView)holder.v[4]).setTypeface(my.font_face);
			
			holder.v[5] = ui.createTextView((LinearLayout)holder.v[3], 0, "", 20, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.color.last_modified, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 10, 0, 0);
			((TextView)holder.v[5]).setTypeface(my.font_face);
		}
		
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			
			ImageView iv_thumb = (ImageView)holder.v[2];
			TextView tv_name = (TextView)holder.v[4];
			TextView tv_date = (TextView)holder.v[5];
			
			// A position beyond the list leaves the row with its old contents.
			if(position < list.size()) {
				Unity.fileType type = list.get(position).getFileType();
				switch (type) {
				case FOLDER:
					set_object_width_height_gravity_position(iv_thumb, 0, opts_folder.outWidth, opts_folder.outHeight, Gravity.CENTER, 0, 0, 0, 0, draw_folder, 0);
					break;
				default:
					// Rows that are not folders get no icon.
					iv_thumb.setBackgroundResource(0);
					break;
				}
				
				tv_name.setText(list.get(position).getName());
				
				// MyFileInfo's last-modified time is taken as milliseconds for Date and shown with
				// my.simpleDateFormat.
				Date lastModified = new Date(list.get(position).getLastModifiedTime());
				tv_date.setText(my.simpleDateFormat.format(lastModified));
			}
			
		}
	}
	
	/**
	 * Reads one folder off the main thread; the list is hidden and the spinner is shown while it
	 * runs.
	 */
	class loadFolderTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			list.setVisibility(View.GONE);
			loadingDialog.show();
		}

		@Override
		protected Void doInBackground(String... values) {
			// With storage not mounted or no path given, folder_list keeps its old contents, and
			// those rows are shown again.
			if(!my.isMounted || values[0] == null) {
				return null;
			}
			
			File path = new File(values[0]);
			// Only a readable directory replaces the contents; only its subdirectories are added,
			// then sorted by MyData.sortFileList.
			if (path != null && path.isDirectory() && path.canRead()) {
				folder_list.clear();
				for (File file : path.listFiles()) {
					if (file.isDirectory()) {
						folder_list.add(new MyFileInfo(file));
					}
				}

				MyData.sortFileList(folder_list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// myDestroy nulls the dialog when the screen goes while a load runs.
			if(loadingDialog != null) {
				loadingDialog.dismiss();
			}
			// Builds a new adapter over the same folder_list on each load.
			adapter = new MyListAdapter(context, folder_list);
			list.setAdapter(adapter);
			list.setVisibility(View.VISIBLE);
		}
	}
	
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
	
	/**
	 * Dismisses and drops each dialog; the null checks on these fields elsewhere depend on this.
	 */
	@Override
	void myDestroy() {
		
		if(createFolderDialog != null) {
			createFolderDialog.dismiss();
			createFolderDialog = null;
		}
		if(renameDialog != null) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
	}
	
}
