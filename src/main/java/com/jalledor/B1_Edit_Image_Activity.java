/*
 * Shows one image, or the rendered image of a PDF, and lets the user draw on it, rotate it, crop
 * it, then save, share, open, export or delete it. init runs from myCreateView, before any view
 * exists: it reads the intent, decodes a screen-sized bitmap and builds the three dialogs, and
 * myCreateView then builds the screen. The image frame's size is known only after its first
 * layout, which posts LOADING_IMAGE so the frame gets its page callback. Nearly every user action
 * posts a message to one Handler that does the file work on the UI thread. Edits are flattened
 * into a temp copy by cacheImage before any save, share or open, and queued crops in chopList are
 * cleared once applied.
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;
import com.jalledor.tools.ColorBall;
import com.jalledor.tools.MyChopInfo;
import com.jalledor.tools.MyDrawView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

import org.apache.commons.lang.ObjectUtils;

/**
 * Screen hooks myCreateView, myStart, myDestroy and the rest are overrides, and the fields main,
 * ui, my, context and activity used throughout are not declared here, so they are inherited.
 */
public class B1_Edit_Image_Activity extends KeyEventActivity {

	/**
	 * Gates every Log.e call in this class; with false, none of the debug logging runs.
	 */
	private boolean				isDebug			= false;
	private final static String TAG				= "B1";
	/**
	 * NONE means no tool tab is open. ERASER and LIGHTER, like PENCIL below, are tab indexes 0 to
	 * 2 into fl_pen_type, ll_pen_layout and the draw_type arrays.
	 */
	private final static int	NONE			= -1;
	private final static int	FILE_OPERATIONS	= 0;
	private final static int	ERASER			= 1;
	private final static int	LIGHTER			= 2;
	private final static int	CHOP			= 3;

	/**
	 * PENCIL is used both as tab index 0 and as a case label in setPenCommand, where it has the
	 * same value as RED_PENCIL and so stands for the red pen.
	 */
	private final static int	PENCIL			= 0;
	/**
	 * Pen numbers 0 to 7 index TOOLS_COLOR and fl_pen, and are what selectEditTool passes to
	 * setPenCommand.
	 */
	private final static int	RED_PENCIL		= 0;
	private final static int	BLUE_PENCIL		= 1;
	private final static int	BLACK_PENCIL	= 2;
	private final static int	BIG_ERASER		= 3;
	private final static int	SMALL_ERASER	= 4;
	private final static int	YELLOW_HIGHLIGHTER	= 5;
	private final static int	GREEN_HIGHLIGHTER	= 6;
	private final static int	BLUE_HIGHLIGHTER	= 7;

	/**
	 * An open_type value: the fourth row of the file-actions list, which exports the file to
	 * my.CAMERA_ROLL_PATH.
	 */
	private	final static int	CAMERA_ROLL		= 3;

	// start activity result
	private final static int	ADD_PDF			= 10;
	/**
	 * Posted as a handler message, from the clear row of the drawing-options dialog, rather than
	 * used as a request code.
	 */
	private final static int	CLEAR_DRAW		= 11;
	/**
	 * Both Box request codes are checked in onActivityResult before the result code, so cancelled
	 * results also reach their handlers, which act only on RESULT_OK.
	 */
	private final static int	AUTH_BOX_REQUEST	= 12;	// authentication intent request
	private final static int	UPLOAD_BOX_REQUEST	= 13;	// upload intent request
	
	// message
	private final static int	SAVE_DRAWING	= 0;
	/**
	 * SAVE_DRAWING and CLEAR_DRAWING are compared with the row position clicked in the
	 * drawing-options list; they are not sent to the handler.
	 */
	private final static int	CLEAR_DRAWING	= 1;
	/**
	 * What-values for handler messages. GO_TO_BACK (0) and CLEAR_DRAW (11) are posted to the same
	 * handler, so values that are actually sent must stay distinct from those two.
	 */
	private final static int	SAVE_TEMP_IMAGE	= 2;
	private final static int	SHARE_IMAGE		= 3;
	private final static int	SAVE_FILE		= 4;
	private final static int	OPEN_FILE		= 5;
	private final static int	DELETE_FILE		= 6;
	private final static int	LOADING_IMAGE	= 7;
	private final static int	DELETE_TEMP_FILE = 9;

	// define open in type
	private final static int OPEN_IN	= 0;
	/**
	 * Open types are row positions in the file-actions list, stored in open_type on click. In PDF
	 * mode the list shows one row fewer, so its last row cannot be chosen.
	 */
	private final static int SHARE		= 1;
	private final static int EMAIL		= 2;
	private final static int DELETE		= 4;

	/**
	 * GO_TO_BACK is posted as a handler message. Its value 0 equals SAVE_DRAWING, which is
	 * harmless because SAVE_DRAWING is only compared with list positions.
	 */
	private final static int GO_TO_BACK	= 0;
	private final static int LEFT_ROTATION	= 1;
	private final static int RIGHT_ROTATION	= 2;

	// share targets
	private final static int FACEBOOK		= 0;
	/**
	 * Share targets are positions in the share grid, shifted up by one in PDF mode. They are also
	 * used as request codes when starting the activity for each target.
	 */
	private final static int BOX			= 1;
	private final static int EVERNOTE		= 2;
	private final static int DROPBOX		= 3;
	private final static int SKYDRIVE		= 4;
	private final static int GOOGLEDRIVE	= 5;

	// button
	private final static int BUTTON_WIDTH = 125;

	// temp image name
	private final static String TEMP_NAME_FORMAT = "Jalledor_%d.%s";

	/**
	 * Static, so these values carry over into the next instance of this activity. init sets
	 * temp_path only for images and leaves it unchanged for a PDF.
	 */
	private static String	image_path, temp_path;
	/**
	 * Working bitmap, decoded at screen sample size. It is replaced on rotation, on crop, and
	 * after an overwrite save reloads the file.
	 */
	private Bitmap			mBitmap;
	/**
	 * Shown at init and before most handler messages; the handler dismisses it at the end of
	 * whatever message it handles.
	 */
	private	ProgressDialog	loadingDialog;
	// pdf
	private AlertDialog		pdfPasswordDialog;
	private FrameLayout 	fl_add_pdf;

	private boolean		isPdfMode;
	private String		pdfImagePath;
	/**
	 * Chooses between the image branch and the PDF branch in init and in the handler's choice of
	 * source file.
	 */
	private Unity.fileType	imageType;

	/**
	 * Full-resolution size read from the file header. It is swapped on each 90-degree rotation and
	 * recomputed after a crop, so it follows the current orientation and extent.
	 */
	private int				realImageWidth;
	private int				realImageHeight;

	private MyImageViewFrameLayout	myImageViewFrameLayout;
	private MyDrawView		myDrawView;
	/**
	 * origRect is the crop frame's starting rectangle in layout coordinates and the origin that
	 * getScaledRect subtracts. chopRect is the last crop in mBitmap pixels, with right and bottom
	 * holding width and height.
	 */
	private Rect			origRect, chopRect;
	/**
	 * Crops waiting to be applied to the full-resolution file, each with the angle at crop time.
	 * cacheImage hands them to getDrawingCacheBitmap and then clears the list.
	 */
	private List<MyChopInfo> chopList;
	/**
	 * Not changed anywhere in this class, so page 0 is the page that is rotated and loaded.
	 */
	private int				current_page			= 0;
	/**
	 * Size of a crop handle, measured once on the first crop and used to inset the crop frame and
	 * widen the scaled rectangles.
	 */
	private int				ball_width, ball_height;
	/**
	 * Ratio of file width to decoded width; for example a 4000-pixel-wide file decoded at 1000
	 * pixels gives 4.0. It stays 0 for a PDF or when decoding fails.
	 */
	private float			realImageScale;
	/**
	 * isSaved decides whether a scan image is reset on back. isFirstWriting picks the source for
	 * cacheImage. isDeleting is copied from the folder picker's result.
	 */
	private boolean			isSaved, isChopMode, isOverwriting, isDeleting, 
							isFirstWriting, isCoping;
	/**
	 * Caller's list position from the intent, -1 if absent, returned with delete and back results.
	 */
	private	int				position;

	private TextView	tv_pencil, tv_eraser, tv_lighter;

	private LinearLayout	bottom_layout, edit_layout;
	/**
	 * fl_btn holds the five bottom buttons: share, rotate left, rotate right, crop and delete.
	 * fl_pen_type holds the three tool tabs; fl_pen holds the eight pens.
	 */
	private FrameLayout[]	fl_btn, fl_pen_type, fl_pen;
	private FrameLayout		fl_image, fl_top_bar, fl_back, fl_ok;

	private LinearLayout[]	ll_pen_layout;
	private FrameLayout		fl_cancel;
	private Drawable		draw_top_btn1, draw_top_btn2, 
							draw_option_btn1, draw_option_btn2,
							draw_cancel1, draw_cancel2;
	private Drawable[]		draw_type_clicked, draw_type_unclicked;
	private TextView		tv_back;
	private ImageView		iv_save;
	/**
	 * Set by the first global layout of fl_image and zero before it. setMyImageFrmae_ChangePage
	 * passes them to the frame.
	 */
	private int				fl_image_width, fl_image_height;
	/**
	 * NONE or the tab index 0 to 2 whose palette is open.
	 */
	private int				now_pen_type;

	private Dialog			fileManageDialog, fileShareDialog, drawingOptionsDialog;
	private MyListAdapter 	adapter;
	private MyGridAdapter	share_adapter;
	private Velbetor_UI.CustomListView	list;
	private GridView		share_list;
	/**
	 * Set by the dialog click listeners just before OPEN_FILE or SHARE_IMAGE is posted, and read
	 * by the handler.
	 */
	private int				open_type, share_type;
	/**
	 * Indexed by pen number. The two eraser slots hold 0 because setPenCommand uses no color for
	 * erasers; highlighters have alpha 26 of 255, about 10 percent opacity.
	 */
	private static final int[] TOOLS_COLOR = {
		Color.RED,
		Color.BLUE,
		Color.BLACK,
		0,
		0,
		Color.argb(26, 255, 255, 0),
		Color.argb(26, 0, 255, 0),
		Color.argb(26, 0, 255, 255),
	};

	/**
	 * Built at the end of myCreateView; in this class it is otherwise only dismissed, in
	 * myDestroy.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog popupDialog;

	// used for box
	private static final String		BOX_CLIENT_ID		= "YOUR_BOX_CLIENT_ID";
	/**
	 * The client id, secret and redirect URL are passed both to the OAuth screen and to the folder
	 * picker.
	 */
	private static final String  	BOX_CLIENT_SECRET	= "YOUR_BOX_CLIENT_SECRET";
	private static final String		BOX_REDIRECT_URL	= "https://boxsdk";
	/**
	 * Path of the time-stamped copy made for a Box share, deleted after the upload task finishes.
	 */
	private String					mBoxPath;

	/**
	 * Calls init first because the listeners and visibility settings below read isPdfMode,
	 * isOverwriting and the dialogs that init creates. The screen is built into main: the top bar,
	 * a black image frame, three hidden pen palettes and a bottom bar of five buttons.
	 */
	@Override
	void myCreateView() {
		init();
		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

		// ===========
		// top
		// ===========
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

		// back
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		// Acts on ACTION_DOWN. In crop mode a press cancels the crop; otherwise it posts
		// GO_TO_BACK. ACTION_UP only restores the button image.
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					if (isChopMode) {
						isChopMode = false;
						changeChopMode(isChopMode);
					}
					else {
						handler.sendEmptyMessage(GO_TO_BACK);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		
		tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 22, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1f, 2, 2, Color.BLACK);
		// option
		iv_save = ui.createImageView(fl_top_bar, 0,
				R.drawable.edit_menu1,
				R.drawable.edit_menu2,
				0, 0, 1, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 15, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawingOptionsDialog.show();
					}
				});
		// Drawing options are not offered for a PDF, so the menu button is hidden then.
		iv_save.setVisibility(isPdfMode ? View.GONE : View.VISIBLE);
		// ok
		fl_ok = ui.createFrameLayout(fl_top_bar, 0, 50, 50, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 25, 0);
		fl_ok.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.confirm));
		// Commits a crop. chopImage must run before changeChopMode(false), because leaving crop
		// mode removes myDrawView and sets it to null, and chopImage reads its rectangle.
		fl_ok.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					chopImage(myImageViewFrameLayout, myDrawView);
					isChopMode = false;
					changeChopMode(isChopMode);
					break;
				}
				return true;
			}
		});
		fl_ok.setVisibility(View.GONE);
		// add pdf
		fl_add_pdf = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 25, 0);
		// When the current screen is FOLDER, a press only shows the loading dialog for 200 ms.
		// Otherwise it opens the folder picker for this PDF with ADD_PDF, and an OK result goes
		// back through GO_TO_BACK.
		fl_add_pdf.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_add_pdf.setBackgroundDrawable(draw_top_btn2);
					if (my.now_act == MyData.FOLDER) {
						loadingDialog.show();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dismiss();
							}
						}, 200);
					}
					else {
						Intent intent = new Intent(B1_Edit_Image_Activity.this,
								B2_Select_Folder_Activity.class);
						intent.putExtra("paths", new String[] {image_path});
						startActivityForResult(intent, ADD_PDF);
						activity.overridePendingTransition(R.anim.slide_right_in,
								R.anim.slide_left_out);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_add_pdf.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Shown only for a PDF that is not being overwritten.
		fl_add_pdf.setVisibility(isPdfMode && ! isOverwriting ? View.VISIBLE : View.GONE);
		TextView tv_add_pdf = ui.createTextView(fl_add_pdf, 0, getString(R.string.ADD_TO), 22, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_add_pdf.setShadowLayer(1f, 2, 2, Color.BLACK);

		edit_layout = ui.createLinearLayout(fl_top_bar, 0, false, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 15, 0, 0, 0);
		edit_layout.setVisibility(isPdfMode ? View.GONE : View.VISIBLE);
		fl_pen_type = new FrameLayout[3];
		fl_pen_type[0] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_left1,
				0, 0, Gravity.CENTER, 0, 0, 0, 0);
		fl_pen_type[0].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Tapping the tab that is already open closes every palette; tapping any other
					// tab opens that tab's palette.
					if (now_pen_type == PENCIL) closeAllPenType();
					else setNowPenType(PENCIL);
					
					break;
				}
				return true;
			}
		});
		// Text size is 19 when the pencil label has fewer than 5 characters, otherwise 14. The
		// other two tabs also test the pencil label, so all three tabs share one size.
		tv_pencil = ui.createTextView(fl_pen_type[0], 0,
				getString(R.string.PANCIL),
				getString(R.string.PANCIL).length() < 5 ? 19 : 14,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_pencil.setShadowLayer(1f, 2, 2, Color.BLACK);
		fl_pen_type[1] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_middle1,
				0, 0, Gravity.CENTER, 0, 0, 0, 0);
		fl_pen_type[1].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (now_pen_type == ERASER) closeAllPenType();
					else setNowPenType(ERASER);
					
					break;
				}
				return true;
			}
		});
		tv_eraser = ui.createTextView(fl_pen_type[1], 0,
				getString(R.string.ERASER),
				getString(R.string.PANCIL).length() < 5 ? 19 : 14,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_eraser.setShadowLayer(1f, 2, 2, Color.BLACK);
		fl_pen_type[2] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_right1,
				0, 0, Gravity.CENTER, 0, 0, 0, 0);
		fl_pen_type[2].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (now_pen_type == LIGHTER) closeAllPenType();
					else setNowPenType(LIGHTER);
					
					break;
				}
				return true;
			}
		});
		tv_lighter = ui.createTextView(fl_pen_type[2], 0,
				getString(R.string.LIGHTER),
				getString(R.string.PANCIL).length() < 5 ? 19 : 14,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_lighter.setShadowLayer(1f, 2, 2, Color.BLACK);

		// ===========
		// image
		// ===========
		fl_image = ui.createFrameLayout(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 760, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 88, 0, 0);
		fl_image.setBackgroundColor(Color.BLACK); // for set image layout
		// The frame's size is known only after layout. The listener stores it, posts LOADING_IMAGE
		// so the page callback gets real dimensions, and removes itself so it runs once.
		ViewTreeObserver vto = fl_image.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				fl_image_width = fl_image.getWidth();
				fl_image_height = fl_image.getHeight();
				handler.sendEmptyMessage(LOADING_IMAGE);
				fl_image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// fl_image_width and fl_image_height are still zero here; they are filled by the layout
		// listener above.
		myImageViewFrameLayout = new MyImageViewFrameLayout(context, my, ui);
		ui.ViewAddToFrameLayout(fl_image, myImageViewFrameLayout, 0, 0,
				fl_image_width, fl_image_height,
				Gravity.CENTER, 0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);

		setMyImageFrmae_TouchEvent();

		// One palette per tab index, all at the same spot below the top bar. setNowPenType shows
		// at most one of them.
		ll_pen_layout = new LinearLayout[3];
		ll_pen_layout[0] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false,
				0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[0].setGravity(Gravity.CENTER);
		ll_pen_layout[0].setVisibility(View.GONE);
		
		final int SPACE = 7;
		
		// Palette slots are sized from the edit_tool_bg bitmap bounds: three slots of width/3 - 10
		// each, and height minus 47. A 360-pixel background gives 110-pixel slots.
		BitmapFactory.Options opts_edit_bg = ui.getImageWH(R.drawable.edit_tool_bg, false);
		int pen_width = opts_edit_bg.outWidth / 3 - 10;
		int pen_height = opts_edit_bg.outHeight - 47;
		int margin_left = SPACE;
		fl_pen = new FrameLayout[8];
		// red
		fl_pen[0] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[0].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[0].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,  RED_PENCIL);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[0], 0, R.drawable.pen_red, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		// blue
		fl_pen[1] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[1].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[1].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,  BLUE_PENCIL);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[1], 0, R.drawable.pen_blue, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		// black
		fl_pen[2] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[2].setBackgroundColor(Color.WHITE);
		fl_pen[2].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,  BLACK_PENCIL);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[2], 0, R.drawable.pen_black, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		
		// The eraser palette has two slots, each width/2 - 18; a 360-pixel background gives 162.
		int SPACE_2 = 18;
		pen_width = opts_edit_bg.outWidth / 2 - SPACE_2;
		ll_pen_layout[1] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false,
				0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[1].setGravity(Gravity.CENTER);
		ll_pen_layout[1].setVisibility(View.GONE);
		// big eraser
		fl_pen[3] = ui.createFrameLayout(ll_pen_layout[1], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[3].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[3].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(ERASER,  BIG_ERASER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[3], 0, R.drawable.rubber_big, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		// small eraser
		fl_pen[4] = ui.createFrameLayout(ll_pen_layout[1], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[4].setBackgroundColor(Color.WHITE);
		fl_pen[4].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(ERASER,  SMALL_ERASER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[4], 0, R.drawable.rubber_small, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		
		// Back to three slots for the highlighter palette.
		pen_width = opts_edit_bg.outWidth / 3 - 10;
		margin_left = SPACE;
		ll_pen_layout[2] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false,
				0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[2].setGravity(Gravity.CENTER);
		ll_pen_layout[2].setVisibility(View.GONE);
		// yellow
		fl_pen[5] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[5].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[5].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,  YELLOW_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[5], 0, R.drawable.fluorescent_yellow, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		// green
		fl_pen[6] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[6].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[6].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,  GREEN_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[6], 0, R.drawable.fluorescent_green, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		// blue
		fl_pen[7] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height,
				Gravity.CENTER, 0, margin_left, 0, 0);
		fl_pen[7].setBackgroundColor(Color.WHITE);
		fl_pen[7].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,  BLUE_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[7], 0, R.drawable.fluorescent_blue, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		
		// ===========
		// bottom
		// ===========
		bottom_layout = ui.createLinearLayout(main, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 80, Gravity.BOTTOM, 0, 0, 0, 0);
		bottom_layout.setBackgroundDrawable(ui
				.readBitmapDrawableForWR(R.drawable.black_bar));
		// Rotation and crop buttons are INVISIBLE rather than GONE in PDF mode, so the share and
		// delete buttons keep their places in the row.
		fl_btn = new FrameLayout[5];
		fl_btn[0] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75,
				Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[0].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fileManageDialog.show(); // open file operation
							
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_btn[0], 0, R.drawable.share_btn, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		fl_btn[1] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75,
				Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[1].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The frame returns the rotated bitmap, which replaces mBitmap. The real size
					// is swapped so a later crop scales against the rotated orientation.
					mBitmap = myImageViewFrameLayout.rotateImage(current_page, -90);
					changeRealWidthAndHeight();
					if (isDebug) Log.e(TAG, "left: " + myImageViewFrameLayout.getImageAngle());
					break;
				}
				return true;
			}
		});
		fl_btn[1].setVisibility(isPdfMode ? View.INVISIBLE : View.VISIBLE);
		ui.createImageView(fl_btn[1], 0, R.drawable.undo_btn, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		fl_btn[2] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75,
				Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[2].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBitmap = myImageViewFrameLayout.rotateImage(current_page, 90);
					changeRealWidthAndHeight();
					if (isDebug) Log.e(TAG, "Right : " + myImageViewFrameLayout.getImageAngle());
					break;
				}
				return true;
			}
		});
		fl_btn[2].setVisibility(isPdfMode ? View.INVISIBLE : View.VISIBLE);
		ui.createImageView(fl_btn[2], 0, R.drawable.redo_btn, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		fl_btn[3] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75,
				Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[3].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					closeAllPenType();
					// Palettes are closed first so no drawing action stays active while the crop
					// overlay is up.
					startChop(myImageViewFrameLayout, mBitmap);
					break;
				}
				return true;
			}
		});
		fl_btn[3].setVisibility(isPdfMode ? View.INVISIBLE : View.VISIBLE);
		ui.createImageView(fl_btn[3], 0, R.drawable.crop_btn, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);
		fl_btn[4] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75,
				Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[4].setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// DELETE_FILE does not remove any file here; it finishes with an isDeleting
					// result and leaves the deletion to the caller.
					loadingDialog.show();
					showProgressBar(true);
					closeAllPenType();
					handler.sendEmptyMessage(DELETE_FILE);
					
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_btn[4], 0, R.drawable.rubbish_bin_btn2, 0, 0, 0, 0,
				Gravity.CENTER, 0, 0, 0, 0, null, false);

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.SYNCHRONIZING));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(
				R.drawable.loading_rotate));
	}

	@Override
	void myChangeView(boolean landscape) {
	}
	
	/**
	 * Leaves no tool selected: the frame goes back to zoom, every tab image is unpressed and every
	 * palette is hidden. The loop bound is ll_pen_layout.length (3), which matches fl_pen_type and
	 * the draw_type arrays.
	 */
	private void closeAllPenType() {
		now_pen_type = NONE;
		myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_ZOOM;
		for (int i = 0; i < ll_pen_layout.length; i++) {
			fl_pen_type[i].setBackgroundDrawable(draw_type_unclicked[i]);
			ll_pen_layout[i].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears every tab first, then presses only the tab and shows only the palette at penType,
	 * which must be 0 to 2.
	 */
	private void setNowPenType(int penType) {
		closeAllPenType();
		now_pen_type = penType;
		for (int i = 0; i < ll_pen_layout.length; i++) {
			if (i == penType) {
				fl_pen_type[i].setBackgroundDrawable(draw_type_clicked[i]);
				ll_pen_layout[i].setVisibility(View.VISIBLE);
			}
			else {
				ll_pen_layout[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets up the frame's paint for one pen and hides that pen's palette. The tab stays pressed
	 * and now_pen_type is unchanged. For example, green highlighter calls setPenCommand(6,
	 * argb(26,0,255,0)) and hides ll_pen_layout[2].
	 */
	private void selectEditTool(int penType, int pen) {
		setPenCommand(pen, TOOLS_COLOR[pen]);
		ll_pen_layout[penType].setVisibility(View.GONE);
	}

	/**
	 * Reads path, isOverwriting, isCoping and position from the intent; position defaults to -1.
	 * For an image the temp copy is TEMP_PATH plus the same file name.
	 */
	private void init() {
		image_path = getIntent().getStringExtra("path");
		isPdfMode = Unity.getFileType(image_path) == Unity.fileType.PDF;
		isOverwriting = getIntent().getBooleanExtra("isOverwriting", false);
		isCoping = getIntent().getBooleanExtra("isCoping", false);
		position = getIntent().getIntExtra("position", -1);

		if (!isPdfMode) {
			temp_path = my.TEMP_PATH + "/" + Unity.getFileNameAndExtension(image_path);
		}

		if (isDebug)
			Log.e(TAG, "path: " + image_path + " temp: " + temp_path
					+ " isOverwriting: " + isOverwriting + " position: " + position);

		// State is reset here on each creation; isFirstWriting true makes the first cacheImage
		// read the original file.
		origRect = new Rect();
		chopRect = new Rect();
		chopList = new ArrayList<MyChopInfo>();
		isChopMode = false;
		isSaved = false;
		isDeleting = false;
		isFirstWriting = true;
		now_pen_type = NONE;
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_option_btn1 = ui.readBitmapDrawableForWR(R.drawable.option_btn1);
		draw_option_btn2 = ui.readBitmapDrawableForWR(R.drawable.option_btn2);
		draw_cancel1 = ui.readBitmapDrawableForWR(R.drawable.option_cancel1);
		draw_cancel2 = ui.readBitmapDrawableForWR(R.drawable.option_cancel2);
		draw_type_clicked = new Drawable[3];
		draw_type_unclicked = new Drawable[3];

		draw_type_unclicked[0] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_left1);
		draw_type_clicked[0] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_left2);
		draw_type_unclicked[1] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_middle1);
		draw_type_clicked[1] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_middle2);
		draw_type_unclicked[2] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_right1);
		draw_type_clicked[2] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_right2);

		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(
				R.drawable.loading_rotate));
		// Stays up until the handler's first message, normally LOADING_IMAGE after layout,
		// dismisses it.
		loadingDialog.show();

		popupDialog = new ProgressDialog(context);
		popupDialog.setCancelable(false);
		popupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		imageType = Unity.getFileType(image_path);
		switch (imageType) {
		case IMG:
			mBitmap = getBitmapFromFile(image_path);
			// The real size comes from the file header, and the scale is real width over decoded
			// width. If decoding fails, the scale stays 0.
			BitmapFactory.Options opts_img = ui.getImageWH(new File(image_path), false);
			realImageWidth = opts_img.outWidth;
			realImageHeight = opts_img.outHeight;
			if (mBitmap != null)
				realImageScale = ((float) realImageWidth / mBitmap.getWidth());

			break;
		case PDF:
			// For a PDF the page image must already exist in TEMP_PATH as the PDF's name plus
			// .jpg. realImageWidth and realImageHeight are not set in this branch.
			pdfImagePath = my.TEMP_PATH + "/" + Unity.getFileName(image_path) + ".jpg";
			if (isDebug)
				Log.e(TAG, "pdfImagePath: " + pdfImagePath);
			mBitmap = getBitmapFromFile(pdfImagePath);
			break;
		}

		// The dialogs are built last because their adapters and sizes read isPdfMode.
		createFileManageDialog();
		createShareDialog();
		createDrawingOptionsDialog();
	}

	/**
	 * changeChopMode runs first because it calls scaleToFitCenter, and the image size, rectangle
	 * and translation read below must reflect the fitted image.
	 */
	private void startChop(MyImageViewFrameLayout mFrameLayout, Bitmap bitmap) {

		isChopMode = true;
		changeChopMode(isChopMode);
		
		int	image_width		= mFrameLayout.getImageWidth();
		int	image_height	= mFrameLayout.getImageHeight();
		Rect image_rect		= mFrameLayout.getImageViewRect();

		if (isDebug)
			Log.e(TAG, "fl_image w:" + fl_image_width + " h:" + fl_image_height);
		if (isDebug)
			Log.e(TAG, "framelayout w:" + image_width + " h:" + image_height);

		// The overlay gets the displayed image's size and sits at its translation, so handle
		// coordinates line up with the image.
		FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(image_width, image_height);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = (int) mFrameLayout.getImageTransLatationX();
		params.topMargin	= (int) mFrameLayout.getImageTransLatationY();
		// Handle size is measured once from the left_top drawable.
		if (ball_width == 0 || ball_height == 0) {
			ColorBall colorBall = new ColorBall(context, 0, R.drawable.left_top, null);
			ball_width = colorBall.getWidthOfBall();
			ball_height = colorBall.getHeightOfBall();
			if (isDebug)
				Log.e(TAG, "colorball w:" + ball_width + " h:" + ball_height);
		}

		// The frame ends one handle inside the image on the right and two handle heights from the
		// bottom. For an image at left 20, width 600, with a 40-pixel handle, endX is 580.
		float endX = image_rect.left + image_width - ball_width;
		float endY = image_rect.top + image_height - ball_height * 2;
		if (isDebug)
			Log.e(TAG, "left: " + image_rect.left +
					" top:" + image_rect.top +
					" right:" + image_rect.right +
					" bottom:" + image_rect.bottom);

		// origRect records the starting frame; getScaledRect measures crop offsets from its
		// top-left.
		origRect.set(image_rect.left, image_rect.top, (int) endX, (int) endY);

		myDrawView = new MyDrawView(context, image_rect.left, image_rect.top, endX, endY);
		fl_image.addView(myDrawView, params);
		myImageViewFrameLayout.setEnabled(false);
	}
	
	/**
	 * Converts the handle rectangle into mBitmap pixels and into full-resolution pixels, and
	 * queues the full-resolution crop with the current angle. It then crops mBitmap and tells the
	 * frame to clip. Returns early with no bitmap, with any negative handle coordinate, or with an
	 * empty region.
	 */
	private void chopImage(MyImageViewFrameLayout mFrameLayout, MyDrawView drawView) {
		Bitmap cache = mBitmap;

		if (cache == null) {
			if (isDebug)
				Log.e(TAG, "FrameLayout cache is null.");
			return;
		}

		if (isDebug) Log.e(TAG, "previous chop angle: " + mFrameLayout.getImageAngle());
		if (isDebug)
			Log.e(TAG, "mBitmap w: " + mBitmap.getWidth() + " h: " + mBitmap.getHeight());
		if (isDebug)
			Log.e(TAG, "realImage w: " + realImageWidth + " h: " + realImageHeight
					+ " scale: " + realImageScale);

		int leftMargin = (int) mFrameLayout.getImageTransLatationX();
		int topMargin = (int) mFrameLayout.getImageTransLatationY();
		if (isDebug)
			Log.e(TAG, "left margin: " + leftMargin + " top: " + topMargin);
		Rect rect = drawView.getRect();
		if (rect.left < 0 || rect.top < 0 || rect.right < 0 || rect.bottom < 0) {
			if (isDebug)
				Log.e(TAG, "Chop Image failed.");
			return;
		}

		if (isDebug)
			Log.e(TAG, "crop left:" + rect.left + " top:" + rect.top + " right:"
					+ (rect.right + ball_width) + " bottom:" + (rect.bottom + ball_height));

		chopRect = getScaledRect(mFrameLayout, rect, cache.getWidth(), cache.getHeight());
		if (isDebug)
			Log.e(TAG, "orig left:" + origRect.left + " top:" + origRect.top + " right:"
					+ origRect.right + " bottom:" + origRect.bottom + " width:" + origRect.width()
					+ " height: " + origRect.height());
		if (isDebug)
			Log.e(TAG, "scale crop left:" + chopRect.left + " top:" + chopRect.top + " right:"
					+ chopRect.right + " bottom:" + chopRect.bottom + " width: "
					+ chopRect.width() + " height: " + chopRect.height());

		// The same rectangle in full-resolution pixels, kept in chopList so cacheImage can replay
		// it on the full file.
		Rect realRect = getScaledRect(mFrameLayout, rect, realImageWidth, realImageHeight);

		if (isDebug)
			Log.e(TAG, "real left:" + realRect.left + " top:" + realRect.top + " right:"
					+ realRect.right + " bottom:" + realRect.bottom + " width:" + realRect.width()
					+ " height: " + realRect.height());

		// Because right and bottom hold sizes, left plus width equals right, so this is a
		// zero-width or zero-height test.
		if (chopRect.left + chopRect.width() <= 0 || chopRect.top + chopRect.height() <= 0)
			return;

		if (chopList != null) {
			chopList.add(new MyChopInfo(mFrameLayout.getImageAngle(), realRect));
		}

		if (isDebug)
			Log.e(TAG, "new width: " + (chopRect.left + chopRect.width()) + " height: "
					+ (chopRect.top + chopRect.height()));

		// need to scale to real size
		realImageWidth = (int) ((chopRect.left + chopRect.width()) * realImageScale);
		// Again left plus width equals chopRect.right, the crop width in decoded pixels. A
		// 300-pixel crop with realImageScale 4.0 makes the new real width 1200.
		realImageHeight = (int) ((chopRect.top + chopRect.height()) * realImageScale);

		if (isDebug)
			Log.e(TAG, "new real image width: " + realImageWidth + " height: " + realImageHeight
					+ " angle: " + myImageViewFrameLayout.getImageAngle());

		// right and bottom of chopRect hold the crop width and height
		mBitmap	= Bitmap.createBitmap(cache, chopRect.left, chopRect.top, chopRect.right, chopRect.bottom);
		
		// The frame clips with the same rectangle, and re-installing the page callback makes it
		// load the cropped mBitmap through getPageBitmap.
		myImageViewFrameLayout.Paint_clipRect(chopRect);
		setMyImageFrmae_ChangePage();
	}

	/**
	 * Maps a layout rectangle into a target space of width by height, relative to the displayed
	 * image size. left and top are offsets from origRect; right and bottom hold width and height
	 * plus one handle. Layout 500, target 1000, rect 120 to 320, origin 20, handle 40: left 200,
	 * right 480.
	 */
	private Rect getScaledRect(MyImageViewFrameLayout mFrameLayout, Rect imageRect, int width, int height) {
		int layout_width	= mFrameLayout.getImageWidth();
		int layout_height	= mFrameLayout.getImageHeight();

		Rect scaledRect = new Rect();
		// Multiplying before dividing keeps integer precision; the result is truncated toward
		// zero.
		scaledRect.left		= ((imageRect.left - origRect.left) * width / layout_width);
		scaledRect.top		= ((imageRect.top - origRect.top) * height / layout_height);
		scaledRect.right = (imageRect.right - imageRect.left + ball_width) * width
				/ layout_width;
		scaledRect.bottom = (imageRect.bottom - imageRect.top + ball_height)
				* height / layout_height;

		return scaledRect;
	}

	/**
	 * Called after each 90-degree rotation, since the width and height trade places.
	 */
	private void changeRealWidthAndHeight() {
		int temp = realImageWidth;
		realImageWidth = realImageHeight;
		realImageHeight = temp;
	}

	/**
	 * All file and navigation messages run here on the UI thread. Every message ends by dismissing
	 * loadingDialog if it is showing.
	 */
	private Handler	handler	= new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Intent intent = new Intent();
			switch (msg.what) {
			// Flattens the edits into the temp copy. When overwriting, it copies the temp over the
			// original, regenerates its .icon_ thumbnail at size 200, reloads the bitmap and
			// refreshes the frame. Otherwise it opens the folder picker on the temp copy, or on
			// the PDF itself.
			case SAVE_TEMP_IMAGE:
				if (!isPdfMode) {
					if (isOverwriting) {
						cacheImage();
						try {
							Unity.copyFile(new File(temp_path), new File(image_path));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						Unity.createThumbnail(image_path,
								Unity.getFilePath(image_path), ".icon_", 200);
						mBitmap = getBitmapFromFile(image_path);
						setMyImageFrmae_ChangePage();
					}
					else {
						cacheImage();
					}
				}
				
				// go to select folder activity
				if (! isOverwriting) {
					if (isDebug) Log.e(TAG, "not overwriteing");
					intent = new Intent(B1_Edit_Image_Activity.this,
							B2_Select_Folder_Activity.class);
					intent.putExtra("paths", new String[] {isPdfMode ? image_path : temp_path});
					intent.putExtra("changeName", true);
					intent.putExtra("isCoping", isCoping);
					// Thumbnail deletion is requested unless the caller is the DOWNLOAD screen.
					intent.putExtra("isThumbDeleting", my.now_act != MyData.DOWNLOAD);
					// Request code 2 is handled in onActivityResult, where the picker's isDeleting
					// extra is stored for GO_TO_BACK.
					startActivityForResult(intent, 2);
					activity.overridePendingTransition(R.anim.slide_right_in,
							R.anim.slide_left_out);
				}
				break;
			case SHARE_IMAGE:
				if (! isPdfMode) cacheImage();
				if (isDebug) Log.e(TAG, "send image: " + (isPdfMode ? image_path : temp_path));
				if (share_type == BOX) {
					// upload a time-stamped copy, deleted after the upload
					File tempImage = new File(isPdfMode ? image_path : temp_path);
					// Gives the Box copy a name built from TEMP_NAME_FORMAT with the current Unix
					// seconds and the source extension, for example Jalledor_<seconds>.jpg, in the
					// source's folder. A copy failure is only logged, and mBoxPath is still set.
					String tempName = String.format(TEMP_NAME_FORMAT,
							(int) (new Date().getTime() / 1000),
							Unity.getFileExtension(tempImage.getName()));
					File boxTempImage = new File(tempImage.getParent(), tempName);
					try {
						Unity.copyFile(tempImage, boxTempImage);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					mBoxPath = boxTempImage.getAbsolutePath();
				}
				// Every target except Box gets the file path in the image_path extra and does its
				// own upload.
				intent.putExtra("image_path", isPdfMode ? image_path : temp_path);
				switch (share_type) {
				case FACEBOOK:
					intent.setClass(B1_Edit_Image_Activity.this, FacebookActivity.class);
					startActivityForResult(intent, FACEBOOK);
					break;
				case BOX:
					// With an authenticated shared client the flow goes straight to the folder
					// picker. Otherwise OAuth runs first, and its result leads to doBoxUpload.
					if (my.mBoxAndroidClient != null && my.mBoxAndroidClient.isAuthenticated())
						doBoxUpload();
					else
						startBoxAuthentication();
					break;
				case EVERNOTE:
					intent.setClass(B1_Edit_Image_Activity.this, EvernoteActivity.class);
					startActivityForResult(intent, EVERNOTE);
					break;
				case DROPBOX:
					intent.setClass(B1_Edit_Image_Activity.this, DropBoxActivity.class);
					startActivityForResult(intent, DROPBOX);
					break;
				case SKYDRIVE:
					intent.setClass(B1_Edit_Image_Activity.this, SkyDriveActivity.class);
					startActivityForResult(intent, SKYDRIVE);
					break;
				case GOOGLEDRIVE:
					intent.setClass(B1_Edit_Image_Activity.this, GoogleDriveActivity.class);
					startActivityForResult(intent, GOOGLEDRIVE);
					break;
				}
				
				break;
			case SAVE_FILE:
				// Writes the flattened file next to the original; with the deletion flag, an image
				// temp is replaced by a thumbnail there.
				writeFile(Unity.getFilePath(image_path), true);
				break;
			case OPEN_FILE:
				if (! isPdfMode) cacheImage();
				// Images are opened from the flattened temp copy, PDFs from the original path.
				Uri uri = Uri.fromFile(new File(imageType == Unity.fileType.IMG ?
						temp_path : image_path));
				if (isDebug) Log.e(TAG, "uri: " + uri);
				switch (open_type) {
				case OPEN_IN:
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType(isPdfMode ? "application/pdf" : "image/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent, getString(R.string.OPEN_IN)));
					
					break;
				case SHARE:
					fileShareDialog.show();
					
					break;
				case EMAIL:
					sendMail(getString(R.string.APP_NAME), "", 
							imageType == Unity.fileType.IMG ? temp_path : image_path);
					
					break;
				case CAMERA_ROLL:
					// Exports with the deletion flag off, so the temp copy survives, and reports
					// the outcome in an alert.
					boolean isWritten = writeFile(my.CAMERA_ROLL_PATH, false);
					Unity.createAlertDialog(context,
							getString(isWritten ? R.string.SAVE_COMPLETE : R.string.SAVE_FAILED),
							isWritten ? getString(R.string.IMAGE_IS_SAVED_UNDER) + " \"" +
									getString(R.string.CAMERA_ROLL) + "\"" : "",
							getString(R.string.OK), "", "",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, null, null);
					break;
				case DELETE:
					// The delete row reuses the same path as the bottom delete button.
					handler.sendEmptyMessage(DELETE_FILE);
					break;
				}
				
				break;
			// Drops the drawing layer, resets the tool state, and restores the scan temp image
			// from the scan original.
			case CLEAR_DRAW:
				myImageViewFrameLayout.removeDrawArea();
				closeAllPenType();
				resetImage();
				break;
			case DELETE_FILE:
				intent = new Intent();
				intent.putExtra("isDeleting", true);
				intent.putExtra("showMsg", true);
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				finish();
				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				
				break;
			// Retries decoding if init failed, then installs the page callback now that the frame
			// size is known. A bitmap that is still null skips the frame setup.
			case LOADING_IMAGE:
				if (mBitmap == null) {
					if (isPdfMode) {
						mBitmap = getBitmapFromFile(pdfImagePath);
					}
					else {
						mBitmap = getBitmapFromFile(image_path);
					}
				}
				if (mBitmap != null) setMyImageFrmae_ChangePage();
				break;
			// A DOWNLOAD caller gets isDeleting and position only after a save flagged deletion. A
			// SCAN caller gets image_path and, unless the drawing was saved, the scan temp image
			// is reset first.
			case GO_TO_BACK:
				if (isDeleting && my.now_act == MyData.DOWNLOAD) {
					intent.putExtra("isDeleting", isDeleting);
					intent.putExtra("position", position);
				}
					
				if (my.now_act == MyData.SCAN) {
					if (! isSaved) {
						// reset image
						resetImage();
					}
					intent.putExtra("image_path", image_path);
				}
				setResult(RESULT_OK, intent);
				finish();
				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				
				break;
			case DELETE_TEMP_FILE:
				// Deletes the temp copy and the thumbnail beside it, named .icon_ plus
				// Unity.getFileName of the temp name plus .jpg.
				if (temp_path != null) {
					File fTemp = new File(temp_path);
					File fThumb = new File(fTemp.getParent(), ".icon_" +
							Unity.getFileName(fTemp.getName()) + ".jpg");
					if (fTemp != null && fThumb != null) {
						fTemp.delete();
						fThumb.delete();
					}
				}

				break;
			}
			
			// The null check matters because myDestroy posts DELETE_TEMP_FILE and then sets
			// loadingDialog to null before the message runs.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
			
		}
		
		// Copies the current file into destPath under the same name, using a 10 KB buffer. With
		// isDeleting set, an image temp file gets a thumbnail in destPath and is then removed.
		// Returns false when the copy failed.
		private boolean writeFile(String destPath, boolean isDeleting) {
			// The source is the flattened temp for images and the original for PDFs. The copy
			// keeps its name in destPath, and FileOutputStream replaces a file of that name.
			File temp = new File(imageType == Unity.fileType.IMG ?
					temp_path : image_path);
			if (isDebug)
				Log.e(TAG, "temp: " + temp.getAbsolutePath());
			String fileName = temp.getName();
			FileInputStream fis = null;
			FileOutputStream fos = null;
			File destFile = new File(destPath, fileName);
			try {
				fis = new FileInputStream(temp);
				fos = new FileOutputStream(destFile);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			byte[] buffer = new byte[10240];
			int len = 0;

			// If either stream failed to open, the copy is skipped and so is the MediaStore
			// insert below.
			boolean isCopied = false;
			if (temp != null && fis != null && fos != null) {
				try {
					while ((len = fis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fis.close();
					fos.flush();
					fos.close();
					isCopied = true;

					// The thumbnail is made in destPath before the temp is deleted, and only for
					// an image whose temp is a writable file.
					if (isDeleting && imageType == Unity.fileType.IMG &&
							temp.isFile() && temp.canWrite()) {
						Unity.createThumbnail(temp.getAbsolutePath(),
								destPath, ".icon_", 200);
						temp.delete();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closes a stream left open by a failed open, read or write.
			try {
				// Closing an already-closed file stream has no effect, so this second close is
				// harmless after a successful copy.
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			if (!isCopied)
				return false;
			// Also adds the copy to the media store with the file name as title and description. A
			// FileNotFoundException here is only logged, and true is still returned.
			try {
				MediaStore.Images.Media.insertImage(getContentResolver(),
						destFile.getAbsolutePath(),
						destFile.getName(), destFile
								.getName());
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		// reset image to original
		private void resetImage() {
			// Restores scanTempImage.jpg in TEMP_PATH from scanOriginImage.jpg. A copy failure is
			// only logged.
			File rotateTemp = new File(my.TEMP_PATH, "scanTempImage.jpg");
			File origTemp = new File(my.TEMP_PATH, "scanOriginImage.jpg");
			try {
				Unity.copyFile(origTemp, rotateTemp);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void cacheImage() {
			// draw and cache bitmap together
			if (isFirstWriting) {
				// The first call renders from the original into the temp. Later calls read and
				// rewrite the temp, so edits accumulate. Clearing chopList afterwards keeps a crop
				// from being applied twice.
				myImageViewFrameLayout.getDrawingCacheBitmap(image_path, temp_path, chopList);
				isFirstWriting = false;
			}
			else {
				myImageViewFrameLayout.getDrawingCacheBitmap(temp_path, temp_path, chopList);
			}
			if (chopList != null) chopList.clear();
		}
	};

	/**
	 * Rows for the file-actions string array. In PDF mode getCount drops the last entry, so that
	 * row is never built.
	 */
	private class MyListAdapter extends MyBaseAdapter {
		private String[] list;
		
		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.file_actions).clone(); 
			if (isDebug) Log.e(TAG, "is pdf: " + isPdfMode);
		}

		@Override
		public int getCount() {
			return isPdfMode ? list.length - 1 : list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Each row is a button frame with a label. The placeholder text is replaced in
			// myView_setting.
			holder.v = new View[2];
			holder.v[0] = ui.createFrameLayout(holder.main, Color.TRANSPARENT,
					400, 65, Gravity.CENTER, 0, 10, 0, 0);
			final FrameLayout fl_main = (FrameLayout) holder.v[0];
			fl_main.setBackgroundDrawable(draw_option_btn1);
			// Returns false so the ListView still receives the touch and calls onItemClick, which
			// puts back the unpressed image.
			fl_main.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_main.setBackgroundDrawable(draw_option_btn2);
						break;
					}
					return false;
				}
			});
			holder.v[1] = ui.createTextView((FrameLayout) holder.v[0], Color.TRANSPARENT,
					getString(R.string.SELECT_ALL), 24, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK,
					Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 3);
		}
		
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_name = (TextView) holder.v[1];
			if (position < list.length) {
				// Long titles shrink: over 35 characters to 18, 26 to 35 to 19, 16 to 25 to 20,
				// each times scaleFont. Shorter titles keep the 24 given at creation.
				String title = list[position];

				if (isDebug)
					Log.e(TAG, "title lenght: " + title.length());

				// will change font
				if (title.length() > 35)
					tv_name.setTextSize(18 * ui.scaleFont);
				else if (title.length() > 25)
					tv_name.setTextSize(19 * ui.scaleFont);
				else if (title.length() > 15)
					tv_name.setTextSize(20 * ui.scaleFont);

				tv_name.setText(title);
			}
		}
	}
	
	/**
	 * Rows for the drawing_options array. Row 0 saves and row 1 clears, matching SAVE_DRAWING and
	 * CLEAR_DRAWING in the click listener.
	 */
	private class MyOptionsListAdapter extends MyBaseAdapter {
		private String[] list;
		
		public MyOptionsListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.drawing_options).clone(); 
		}

		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[2];
			holder.v[0] = ui.createFrameLayout(holder.main, Color.TRANSPARENT,
					400, 65, Gravity.CENTER, 0, 10, 0, 0);
			final FrameLayout fl_main = (FrameLayout) holder.v[0];
			fl_main.setBackgroundDrawable(draw_option_btn1);
			fl_main.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_main.setBackgroundDrawable(draw_option_btn2);
						break;
					}
					return false;
				}
			});
			holder.v[1] = ui.createTextView((FrameLayout) holder.v[0], Color.TRANSPARENT,
					"", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK,
					Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 3);
		}
		
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_name = (TextView) holder.v[1];
			if (position < list.length) {
				tv_name.setText(list[position]);
			}
		}
	}
	
	private class MyGridAdapter extends MyBaseAdapter {
		private String[] list;
		private Drawable[] draw_icons;

		public MyGridAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.share_actions); 
			// Six icons are assigned in share-target order, so the share_actions array must have
			// at least six entries, or these stores throw.
			draw_icons = new Drawable[list.length];
			
			draw_icons[0] = ui.readBitmapDrawableForWR(R.drawable.icon_fb);
			draw_icons[1] = ui.readBitmapDrawableForWR(R.drawable.icon_box);
			draw_icons[2] = ui.readBitmapDrawableForWR(R.drawable.icon_evernote);
			draw_icons[3] = ui.readBitmapDrawableForWR(R.drawable.icon_dropbox);
			draw_icons[4] = ui.readBitmapDrawableForWR(R.drawable.icon_skydrive);
			draw_icons[5] = ui.readBitmapDrawableForWR(R.drawable.icon_googledrive);
		}

		@Override
		public int getCount() {
			// In PDF mode one cell fewer is shown, and myView_setting shifts each position up by
			// one so the first entry is skipped.
			return isPdfMode ? list.length - 1 : list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Each cell is a vertical 150 by 150 layout with an icon and a label; myView_setting
			// replaces both per position.
			holder.v = new View[3];
			holder.v[0] = ui.createLinearLayout(holder.main,
					0, true,
					150, 150,	// width, height
					Gravity.CENTER,
					0, 10, 0, 0);
			// icon
			holder.v[1] = ui.createImageView((LinearLayout) holder.v[0], 0,
					R.drawable.icon_fb, 0, 0, 0,
					0, Gravity.CENTER,
					0, 0, 0, 0, null);
			// text
			holder.v[2] = ui.createTextView((LinearLayout) holder.v[0], 0, "",
					24, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.BLACK,
					Gravity.LEFT, Gravity.CENTER,
					0, 5, 0, 0);
			((TextView) holder.v[2]).setTypeface(my.font_face);
		}
		
		@Override
		public void myView_setting(ViewHolder holder, int position) {
			ImageView iv_thumb = (ImageView) holder.v[1];
			TextView tv_name = (TextView) holder.v[2];
			if (position < list.length) {
				// facebook is not offered for pdf files
				position += (isPdfMode ? 1 : 0);
				iv_thumb.setBackgroundDrawable(draw_icons[position]);
				tv_name.setText(list[position]);
			}
		}
	}

	/**
	 * A translucent, untitled dialog holding the file-actions list. It is 80 units shorter in PDF
	 * mode because the list is one row shorter, and its window size is scaled by ui.scaleW and
	 * ui.scaleH.
	 */
	private void createFileManageDialog() {
		int dialog_width = 455;
		int dialog_height = isPdfMode ? 310 : 390;
		fileManageDialog = new Dialog(context, 
				android.R.style.Theme_Translucent_NoTitleBar);
		fileManageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout ll_main = new LinearLayout(context);  // main
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width,
				dialog_height, Gravity.CENTER, 0, 0, 0, 0,
				ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		
		TextView tv_title = ui.createTextView(ll_main, Color.TRANSPARENT,
				getString(R.string.SHARE_TO), 24, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				getResources().getColor(R.color.option_title),
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				0, 18, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1f, 2, 2, Color.BLACK);
		adapter = new MyListAdapter(context);
		list = ui.createListView(ll_main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT,
				isPdfMode ? 280 : 350, Color.rgb(0, 138, 181), null, 0, 
				Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 7, 0, 0,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Restores the row's unpressed image and stores the row as open_type. The
						// dialog is dismissed after posting, so OPEN_FILE runs later on the same
						// thread.
						MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) v.getTag();
						holder.v[0].setBackgroundDrawable(draw_option_btn1);
						open_type = position;
						handler.sendEmptyMessage(OPEN_FILE);
						fileManageDialog.dismiss();
					}
				}, null);
		list.setAdapter(adapter);
		
		fileManageDialog.setContentView(ll_main);
		Window dialogWindow = fileManageDialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		lp.gravity = Gravity.CENTER;
		dialogWindow.setLayout((int) (dialog_width * ui.scaleW),
				(int) (dialog_height * ui.scaleH));
		dialogWindow.setAttributes(lp);
	}

	private void createShareDialog() {
		int dialog_width = 500;
		int dialog_height = 650;
		// Uses the older dialog theme below Honeycomb and the Holo light dialog theme from
		// Honeycomb on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			fileShareDialog = new Dialog(context, android.R.style.Theme_Dialog);
		else 
			fileShareDialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
		
		fileShareDialog.setTitle(R.string.SHARE_TO);
		LinearLayout ll_main = new LinearLayout(context);  // main
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width,
				dialog_height, Gravity.CENTER, 0, 0, 0, 0, null, 0);
		share_list = ui.createGridView(ll_main, 0, 450, 500,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// In PDF mode the grid starts at the second target, so position 0 becomes
						// BOX (1).
						share_type = position + (!isPdfMode ? 0 : 1);
						handler.sendEmptyMessage(SHARE_IMAGE);
						fileShareDialog.dismiss();
					}
		});
		// Two columns; the six targets fill three rows, or two rows and a half for a PDF.
		share_list.setNumColumns(2);
		share_adapter = new MyGridAdapter(context);
		share_list.setAdapter(share_adapter);
		
		fileShareDialog.setContentView(ll_main);
		Window dialogWindow = fileShareDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		lp.gravity = Gravity.CENTER;
		dialogWindow.setLayout((int) (dialog_width * ui.scaleW),
				(int) (dialog_height * ui.scaleH));
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 * Same layout as the file dialog, but with the drawing-options list and a cancel button at the
	 * bottom.
	 */
	private void createDrawingOptionsDialog() {
		int dialog_width = 455;
		int dialog_height = 310;
		drawingOptionsDialog = new Dialog(context, 
				android.R.style.Theme_Translucent_NoTitleBar);
		drawingOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout ll_main = new LinearLayout(context);  // main
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width,
				dialog_height, Gravity.CENTER, 0, 0, 0, 0,
				ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		
		// title
		TextView tv_title = ui.createTextView(ll_main, Color.TRANSPARENT,
				getString(R.string.DRAW_OPTION), 24, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				getResources().getColor(R.color.option_title),
				Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				0, 10, 0, 0);
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1f, 2, 2, Color.BLACK);
		// options list
		MyOptionsListAdapter adapter = new MyOptionsListAdapter(context);
		ListView list = ui.createListView(ll_main, null, null, ListView.CHOICE_MODE_SINGLE, null, ViewGroup.LayoutParams.FILL_PARENT,
				150, Color.rgb(0, 138, 181), null, 0, 
				Color.WHITE, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 2, 0, 0,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) v.getTag();
						holder.v[0].setBackgroundDrawable(draw_option_btn1);
						// Saving sets isSaved so a scan image is not reset on back; clearing
						// unsets it. Both show the loading dialog, which the handler dismisses.
						switch (position) {
						case SAVE_DRAWING:
							loadingDialog.show();
							isSaved = true;
							handler.sendEmptyMessage(SAVE_TEMP_IMAGE);
							break;
						case CLEAR_DRAWING:
							loadingDialog.show();
							isSaved = false;
							handler.sendEmptyMessage(CLEAR_DRAW);
							break;
						}
						drawingOptionsDialog.dismiss();
					}
					
				}, null);
		list.setAdapter(adapter);
		
		// cancel
		fl_cancel = ui
				.createFrameLayout(ll_main, Color.TRANSPARENT, 400, 65,
						Gravity.CENTER, 0, 30, 0, 0);
		fl_cancel.setBackgroundDrawable(draw_cancel1);
		// Cancel closes the dialog on ACTION_UP, after showing the pressed image on ACTION_DOWN.
		fl_cancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_cancel.setBackgroundDrawable(draw_cancel2);
					break;
				case MotionEvent.ACTION_UP:
					fl_cancel.setBackgroundDrawable(draw_cancel1);
					drawingOptionsDialog.dismiss();
					break;
				}
				return true;
			}
		});
		ui.createTextView(fl_cancel,
				Color.TRANSPARENT, getString(R.string.CANCEL), 30,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER, 0, 0, 0, 3);
		
		drawingOptionsDialog.setContentView(ll_main);
		Window dialogWindow = drawingOptionsDialog.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		lp.gravity = Gravity.CENTER;
		dialogWindow.setLayout((int) (dialog_width * ui.scaleW),
				(int) (dialog_height * ui.scaleH));
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 * Sends the file through ACTION_SEND with a subject and text, shown in a chooser so the user
	 * picks an email client.
	 */
	private void sendMail(String subject, String text, String path) {
		File pic = new File(path); 
		Uri uri = Uri.fromFile(pic);
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);
		it.setType("plain/text");
		it.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(it,
				"Choose Email Client"));
		
		return;
	}
	
	/**
	 * Registers callbacks that do nothing, so touches only drive the frame's own zoom, paint and
	 * erase behaviour.
	 */
	private void setMyImageFrmae_TouchEvent() {
		myImageViewFrameLayout.setTouchEvent(new MyImageViewFrameLayout.TouchEvent() {
			
			@Override
			public void up(MyImageViewFrameLayout.ACTION action, int x, int y) {
			}
			
			@Override
			public void translate(float trans_x, float trans_y) {
			}
			
			@Override
			public void scale(float scale) {
			}
			
			@Override
			public void rotate(float degree) {
			}
			
			@Override
			public void move(MyImageViewFrameLayout.ACTION action, int x, int y) {
			}
			
			@Override
			public void down2(MyImageViewFrameLayout.ACTION action, int x, int y) {
			}
			
			@Override
			public void down(MyImageViewFrameLayout.ACTION action, int x, int y) {
			}
		});
	}
	
	/**
	 * Installs a single-page callback: navigation returns -1 or false. getPageBitmap reloads the
	 * rendered jpg for a PDF and otherwise returns mBitmap, so rotated or cropped bitmaps are what
	 * the frame shows. The frame size passed here must be known first.
	 */
	private void setMyImageFrmae_ChangePage() {
		myImageViewFrameLayout.setChangePage(new MyImageViewFrameLayout.ChangePage() {
			
			@Override
			public File getData(int page) {
				File file;
				if (isPdfMode) file = new File(pdfImagePath);
				else file = new File(image_path);
				return file;
			}
			
			@Override
			public String getString(int page) {
				return null;
			}
			
			@Override
			public float getServerScaleH() {
				return 1;
			}
			
			@Override
			public int check(int page) {
				return -1;
			}
			
			@Override
			public int back() {
				return -1;
			}
			
			@Override
			public Bitmap getPageBitmap(int page) {
				if (isDebug) Log.e(TAG, "page: " + page);
				if (isPdfMode) {
					if (isDebug) Log.e(TAG, " path: " + pdfImagePath);
					mBitmap = getBitmapFromFile(pdfImagePath);					
				}
				return mBitmap;
			}
			
			@Override
			public int next() {
				return -1;
			}
			
			@Override
			public boolean preSetPage(boolean where_change, int page, boolean left_f) {
				return false;
			}
			
			@Override
			public void preSetPage2Fail(int page) {
			}
			
			@Override
			public void postSetPage() {
			}
			
			@Override
			public void inSetPageAfter() {
			}
			
			@Override
			public void inSetPage() {
			}
		}, null, current_page, fl_image_width, fl_image_height);
	}
	
	/**
	 * Each case creates the drawing layer and sets the action and stroke width. Pens use width 4,
	 * highlighters 14, and the erasers 30 or 10. The PENCIL label also covers RED_PENCIL, since
	 * both are 0.
	 */
	private void setPenCommand(int pen_type, int color) {
		switch (pen_type) {
			case PENCIL:
			case BLUE_PENCIL:
			case BLACK_PENCIL:
				myImageViewFrameLayout.createDrawArea();
				myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_PAINT_PEN;
				myImageViewFrameLayout.Paint_StrokeWidth(4);
				myImageViewFrameLayout.Paint_LineColor(color);
				break;
			case BIG_ERASER:
			case SMALL_ERASER:
				myImageViewFrameLayout.createDrawArea();
				myImageViewFrameLayout.Paint_StrokeWidth(pen_type == BIG_ERASER ? 30 : 10);
				myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_PAINT_ERASE;
				break;
			case YELLOW_HIGHLIGHTER:
			case GREEN_HIGHLIGHTER:
			case BLUE_HIGHLIGHTER:
				myImageViewFrameLayout.createDrawArea();
				myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_PAINT_LIGHTER;
				myImageViewFrameLayout.Paint_StrokeWidth(14);
				myImageViewFrameLayout.Paint_LineColor(color);
				break;
		}
	}

	/**
	 * Back asks for confirmation; OK restores preferences and finishes with isExiting set. Home
	 * restores preferences, finishes and ends the process. Other keys go to the superclass, and
	 * back and home return true to consume the key.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		boolean is_return = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Unity.createAlertDialog(context, getString(R.string.EXIT),
					getString(R.string.CHECK_EXIT), "",
					getString(R.string.OK), getString(R.string.CANCEL), null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							my.restorePref(B1_Edit_Image_Activity.this);
							Intent intent = new Intent();
							intent.putExtra("isExiting", true);
							setResult(RESULT_OK, intent);
							finish();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case KeyEvent.KEYCODE_HOME:
			my.restorePref(this);
			finish();
			System.exit(0);
			break;
		default: is_return = super.onKeyDown(keyCode, msg);
		}

		return is_return;
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
	}
	
	@Override
	void myPause() {
	}

	@Override
	void myStop() {
		// Keeps the loading dialog from outliving the visible screen.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	@Override
	void myDestroy() {
		// Temp files are kept for a PDF and for a SCAN caller; otherwise they are deleted by a
		// posted message that runs after this method returns.
		if (! isPdfMode && my.now_act != MyData.SCAN)
			handler.sendEmptyMessage(DELETE_TEMP_FILE);
		if (myDrawView != null) {
			fl_image.removeView(myDrawView);
			myDrawView.resetColorBalls();
			myDrawView = null;
		}
		if (mBitmap != null)
			Unity.recycleBitmap(mBitmap);
		// Each dialog is dismissed and then set to null, so the handler's null check on
		// loadingDialog stops a later dismiss.
		if (pdfPasswordDialog != null) {
			pdfPasswordDialog.dismiss();
			pdfPasswordDialog = null;
		}
		if (popupDialog != null) {
			popupDialog.dismiss();
			popupDialog = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (chopList != null) {
			chopList.clear();
			chopList = null;
		}
	}
	
	/**
	 * Crop mode disables the bottom buttons. Entering sets no action, fits the image, turns back
	 * into cancel, and shows OK in place of the options and tabs. Leaving restores zoom and labels
	 * and removes the crop overlay.
	 */
	private void changeChopMode(boolean enable) {
		for (FrameLayout fl : fl_btn) {
			fl.setEnabled(! enable);
		}
		
		if(enable) {
			myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_NONE;
			myImageViewFrameLayout.scaleToFitCenter();
			tv_back.setText(R.string.CANCEL);
			iv_save.setVisibility(View.GONE);
			fl_ok.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
		}
		else {
			myImageViewFrameLayout.action = MyImageViewFrameLayout.ACTION.ACT_ZOOM;
			tv_back.setText(R.string.BACK);
			iv_save.setVisibility(View.VISIBLE);
			fl_ok.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			if (myDrawView != null) {
				fl_image.removeView(myDrawView);
				myDrawView.resetColorBalls();
				myDrawView = null;
			}
		}
	}

	private void showProgressBar(boolean flag)
	{
	}
	
	// decode file into a bitmap sampled down to the screen size
	private Bitmap getBitmapFromFile(String path) {
		// A bounds-only pass reads the size, then the sample size is chosen for ui.screenWxH.
		// Decoding uses RGB_565 at two bytes per pixel.
		int retry = 3;
		Bitmap bm = null;
		File file = new File(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = Velbetor_UI.computeSampleSize(opts, -1, ui.screenWxH);

		opts.inDither = false;
		opts.inPurgeable = false;
		opts.inInputShareable = true;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// Sets inNativeAlloc by reflection where the field exists; on platforms without it,
			// the exception is ignored and decoding goes on.
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opts, true);
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		// Up to three attempts 100 ms apart, each catching OutOfMemoryError. If all fail, null is
		// returned.
		while (retry-- > 0) {
			try {
				bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (bm != null)
				break;

			SystemClock.sleep(100L);
		}
		WeakReference<Bitmap> ref_bitmap = new WeakReference<Bitmap>(bm);
		bm = ref_bitmap.get();

		return bm;
	}

	///////////////////////////////////////////
	// Box
	///////////////////////////////////////////
	private void startBoxAuthentication() {
		// The OAuth screen's result returns with AUTH_BOX_REQUEST and is handled by
		// onBoxAuthenticated.
		if (isDebug) Log.e(TAG, "start authentication");
		Intent intent = OAuthActivity.createOAuthActivityIntent(
				this, BOX_CLIENT_ID, BOX_CLIENT_SECRET, false, BOX_REDIRECT_URL);
		startActivityForResult(intent, AUTH_BOX_REQUEST);
	}
	
	private void doBoxUpload() {
		try {
			// Opens the folder picker at the root folder, id "0", with the shared client's auth
			// data. Its result returns with UPLOAD_BOX_REQUEST; an auth failure is only logged.
			Intent intent = FolderPickerActivity.getLaunchIntent(
					this, "0", (BoxAndroidOAuthData)my.mBoxAndroidClient.getAuthData(),
					BOX_CLIENT_ID, BOX_CLIENT_SECRET);
			startActivityForResult(intent, UPLOAD_BOX_REQUEST);
		} catch (AuthFatalFailureException e) {
			e.printStackTrace();
		}
	}
	
	private void onBoxAuthenticated(int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			// Builds the shared client from the returned OAuth data and keeps it in my, so later
			// Box shares skip authentication while it stays authenticated.
			BoxAndroidOAuthData oauth = (BoxAndroidOAuthData) data.getParcelableExtra(
					"boxAndroidClient_oauth");
			my.mBoxAndroidClient = new BoxAndroidClient(BOX_CLIENT_ID, BOX_CLIENT_SECRET,
					null, null);
			my.mBoxAndroidClient.authenticate(oauth);
			if (my.mBoxAndroidClient == null) {
				if (isDebug) Log.e(TAG, "Box client authenticate failed.");
				return;
			}
			if (isDebug) Log.e(TAG, "doupload");
			doBoxUpload();
		}
	}
	
	private void onBoxFolderSelected(int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			// Uploads the copy at mBoxPath into the chosen folder off the UI thread. Exceptions
			// are swallowed, and onPostExecute deletes the copy whether or not the upload worked.
			final BoxAndroidFolder folder = (BoxAndroidFolder) data
					.getParcelableExtra("extraBoxAndroidFile");
			AsyncTask<ObjectUtils.Null, Integer, ObjectUtils.Null> mBoxTask = new AsyncTask<ObjectUtils.Null, Integer, ObjectUtils.Null>() {

				@Override
				protected void onPostExecute(ObjectUtils.Null result) {
					super.onPostExecute(result);
					if (isDebug) Log.e(TAG, "upload done");
					File imageFile = new File(mBoxPath);
					imageFile.delete();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected ObjectUtils.Null doInBackground(ObjectUtils.Null... params) {
					try {
						if (isDebug) Log.e(TAG, "doUpload in background");
						File imageFile = new File(mBoxPath);
						BoxFile boxFile = my.mBoxAndroidClient.getFilesManager().uploadFile(
										BoxFileUploadRequestObject
												.uploadFileRequestObject(folder.getId(),
														imageFile.getName(), imageFile,
														my.mBoxAndroidClient.getJSONParser()));
						if (isDebug) Log.e(TAG, "box file type: " + boxFile.getType().toString());
					}
					catch (Exception e) {
					}
					return null;
				}

			};
			mBoxTask.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Box results are routed before the result code is checked. Other requests act only on OK
		// or cancelled results.
		if (requestCode == AUTH_BOX_REQUEST)
			onBoxAuthenticated(resultCode, data);
		else if (requestCode == UPLOAD_BOX_REQUEST)
			onBoxFolderSelected(resultCode, data);
		else if (resultCode == RESULT_OK) {
			switch (requestCode) { 
			case ADD_PDF:
				handler.sendEmptyMessage(GO_TO_BACK);
				break;
			case 2:
				// Result of the folder picker opened by SAVE_TEMP_IMAGE; the stored flag is
				// returned by GO_TO_BACK to a DOWNLOAD caller.
				isDeleting = data.getBooleanExtra("isDeleting", false);
				break;
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			// A cancelled result clears isSaved, so a scan image is reset when the user goes back.
			isSaved = false;
		}
	}
}
