/*
 * Base activity that the app's screens extend. onCreate measures the usable screen for the current
 * orientation into the shared application object `my`, then resetUiParams sets the ui scaling,
 * builds the subclass views once through myCreateView and reports the orientation through
 * myChangeView. onConfigurationChanged repeats that measure-then-reset path with changeView_f set.
 * Lifecycle callbacks are forwarded to the abstract hooks, and a five-button bottom bar moves
 * between screens while tracking the current one in my.now_act. The class also has scaled-layout,
 * dialog and logging helpers, plus an optional window of `time` milliseconds after creation during
 * which every child view is disabled.
 */
package com.jalledor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

abstract public class KeyEventActivity extends Activity {

    /**
     * Both context and activity are set to this in onCreate, so they are null until then.
     */
    public Context context;
    public Activity activity;
    /**
     * Application object cast to MyData; it holds the measured sizes, font_scale and now_act,
     * which are shared across every screen built on this class.
     */
    public MyData my;
    public Velbetor_UI ui;
    public FrameLayout main;
    /**
     * Length in milliseconds of the disabled window after onCreate; zero or less skips it. A
     * subclass must set it in a field initializer or constructor, because onCreate reads it before
     * any hook runs.
     */
    public int time = 0;

    /**
     * Bottom-bar buttons, indexed by the same values as my.now_act; null until createBottom runs.
     */
    private FrameLayout fl_btn[];

    private Drawable draw_unclick[];
    private Drawable draw_click[];

    /**
     * Called at most once per instance, from resetUiParams, after the screen size is known and ui
     * has been given its reference size. The lifecycle hooks below each run before the matching
     * super call.
     */
    abstract void myCreateView();

    abstract void myStart();

    abstract void myRestart();

    abstract void myResume();

    abstract void myPause();

    abstract void myStop();

    abstract void myDestroy();

    /**
     * Receives true for landscape; see resetUiParams for when it fires.
     */
    abstract void myChangeView(boolean isLandscape);

    /**
     * Guards myCreateView so a later orientation change does not build the views a second time.
     */
    public boolean myCreateView_f = false;
    public boolean isLandscape_f = false;
    /**
     * When true, myChangeView also runs on the first size resolution from onCreate, not only after
     * a configuration change.
     */
    public boolean myChangeDefault = true;

    /**
     * Hook run before setContentView, the place to fix the orientation before anything is
     * measured; empty by default.
     */
    void mySetOrientationBeforeCreateView() {

    }

    /**
     * While true and the current screen is SCAN, the other bottom-bar buttons show a warning
     * instead of switching screens.
     */
    public boolean disableChangeView = false;

    // True from the disable message until the enable message, so views created in between are disabled too.
    private boolean viewDisabled_f = false;

    /**
     * Message 0 starts the disabled window and message 1 ends it; the flag is set first so that
     * views created later can be disabled too.
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            viewDisabled_f = msg.what == 0;
            setViewDisabled(activity.findViewById(R.id.mainlayout), msg.what != 0);
        }
    };

    /**
     * Despite its name, the second argument is the enabled state that gets applied. It recurses
     * through every descendant of a ViewGroup but never changes the view passed in. Null or
     * non-group views return without effect.
     */
    private void setViewDisabled(View view, boolean enabled) {

        if (view == null)
            return;

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                    setViewDisabled(child, enabled);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity = this;
        context = this;
        // The cast needs the manifest's application class to be MyData, or it throws
        // ClassCastException.
        my = (MyData) getApplicationContext();
        ui = my.setVelbetorUI(activity, context);

        // Runs before setContentView so that an orientation fixed by the subclass is in effect
        // when the layout is inflated and measured.
        mySetOrientationBeforeCreateView();
        setContentView(R.layout.main);

        main = (FrameLayout) activity.findViewById(R.id.mainlayout);

        // The probe is set to 10 text units and its pixel size divided by 10, giving pixels per
        // unit; if 10 units render as 20 px, font_scale becomes 2.0. The value lives on the
        // application object, so the probe runs only while font_scale is still unset.
        if (my.font_scale <= 0) {
            TextView tv_probe = ui.createTextView(main, 0, "", 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.TOP | Gravity.LEFT, 0, 105, 0, 0);
            tv_probe.setTextSize(10);
            my.font_scale = tv_probe.getTextSize() / 10;
        }
        // Passing -1 makes the method read the current configuration's orientation.
        getRealWH_FromOrientation(-1, false);
        if (time > 0) {
            // The disable message is queued before the thread starts, so it is handled ahead of
            // the enable message. Views that myCreateView builds after it is handled are disabled
            // through viewDisabled_f.
            h.sendEmptyMessage(0);
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(time);
                    } catch (InterruptedException e) {
                    }
                    h.sendEmptyMessage(1);
                }
            }.start();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        log(0, "onConfigurationChanged newConfig = " + newConfig.orientation);

        // changeView_f is true here, so myChangeView runs even when myChangeDefault is false.
        getRealWH_FromOrientation(newConfig.orientation, true);

        super.onConfigurationChanged(newConfig);
    }

    private void getRealWH_FromOrientation(int orientation, boolean changeView_f) {
        if (orientation < 0) {
            orientation = this.getResources().getConfiguration().orientation;
        }
        // Since && binds before ||, a measurement is needed when this orientation's height is
        // unset or when both orientations hold the same height, for example both still zero.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && my.realHeight <= 0 || orientation == Configuration.ORIENTATION_PORTRAIT && my.realHeight_v <= 0 || my.realHeight == my.realHeight_v) {
            // Measure the visible frame after layout; retry until both orientations have distinct sizes
            Runnable r = new Runnable() {
                public void run() {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Rect rect = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    int orientation = getResources().getConfiguration().orientation;
                    // Height is the full display height minus the frame's top inset. With
                    // heightPixels 1280 and rect.top 50 it gives 1230, while a frame from 0 to 720
                    // gives width 720.
                    int width = rect.right - rect.left;
                    int height = dm.heightPixels - rect.top;

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        my.realWidth = width;
                        my.realHeight = height;
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        my.realWidth_v = width;
                        my.realHeight_v = height;
                    }
                    // Each retry first removes any pending copy of this runnable, so no more than
                    // one remains queued, then tries again after 20 ms.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE && my.realHeight <= 0) {
                        h.removeCallbacks(this);
                        h.postDelayed(this, 20);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT && my.realHeight_v <= 0) {
                        h.removeCallbacks(this);
                        h.postDelayed(this, 20);
                    } else if (my.realWidth == my.realWidth_v || my.realHeight == my.realHeight_v) {
                        h.removeCallbacks(this);
                        h.postDelayed(this, 20);
                    } else {
                        resetUiParams(orientation, changeView_f);
                    }
                }
            };

            main.post(r);

        } else {
            resetUiParams(orientation, changeView_f);
        }
    }

    /**
     * Takes the orientation as resolved by the caller and gives ui the reference size for it. Then
     * it builds the views once and finally notifies the subclass, so myChangeView always sees
     * views that already exist.
     */
    private void resetUiParams(int orientation, boolean changeView_f) {

        isLandscape_f = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Reference sizes are 960 by 600 for landscape and 640 by 920 for portrait, and are passed
        // with my to the ui helper before any view is created.
        if (isLandscape_f)
            ui.param_app_need_when_calculate(my, 960, 600);
        else
            ui.param_app_need_when_calculate(my, 640, 920);

        if (!myCreateView_f) {
            myCreateView_f = true;
            myCreateView();
            // If the disabled window started before the views existed, this applies it to them
            // now.
            if (viewDisabled_f)
                setViewDisabled(main, false);
        }

        if (isLandscape_f) {
            if (changeView_f || myChangeDefault)
                myChangeView(true);
        } else {
            if (changeView_f || myChangeDefault)
                myChangeView(false);
        }

    }

    @Override
    protected void onStart() {
        myStart();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        myRestart();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        myResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        myPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        myStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        myDestroy();
        // ui is checked because onDestroy can run without onCreate having assigned it.
        if (ui != null)
            ui.recycleBitmap(0);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The back key is consumed and opens a confirmation dialog. Confirming restores
        // preferences, finishes the activity and kills the process, while cancelling only
        // dismisses the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Unity.createAlertDialog(context, getString(R.string.EXIT), getString(R.string.CHECK_EXIT), "", getString(R.string.OK), getString(R.string.CANCEL), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            my.restorePref(activity);
                            activity.finish();
                            exit();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            my.restorePref(this);
            this.finish();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, msg);
    }

    public void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The tag holds the class, method and line of the stack frame at index 3, which is log's
     * caller when the runtime places two of its own frames ahead of log. A type value that does
     * not match any android.util.Log priority is printed to standard output instead.
     */
    public void log(int type, String msg) {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String tag = "class:" + ste[3].getClassName() + " method:" + ste[3].getMethodName() + " line:" + ste[3].getLineNumber() + " ";

        switch (type) {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            default:
                System.out.println("[" + tag + "] " + msg);

        }
    }

    /**
     * flag selects the LayoutParams type: 0 for FrameLayout, 1 for LinearLayout and 2 for
     * AbsListView; any other value changes nothing. Only positive sizes are scaled, so constants
     * such as WRAP_CONTENT keep their value from the constructors.
     */
    public void set_object_width_height_gravity_position(View v, int drawType, int width, int height, int gravity, int left, int top, int right, int bottom,
            Drawable background, int flag) {
        FrameLayout.LayoutParams fl_params0 = new FrameLayout.LayoutParams(width, height);
        LinearLayout.LayoutParams fl_params1 = new LinearLayout.LayoutParams(width, height);
        AbsListView.LayoutParams fl_params2 = new AbsListView.LayoutParams(width, height);
        // drawType 2 scales the width by the height ratio, drawType 1 scales the height by the width ratio
        int modifyWidth;
        // With scaleW 1.5 and scaleH 2.0, a 100 by 50 request gives 150 by 100 by default, 150 by
        // 75 with drawType 1 and 200 by 100 with drawType 2.
        switch (drawType) {
            case 2:
                modifyWidth = width > 0 ? (int) (width * ui.scaleH) : width;
                break;
            default:
                modifyWidth = width > 0 ? (int) (width * ui.scaleW) : width;
                break;
        }
        int modifyHeight;
        switch (drawType) {
            case 1:
                modifyHeight = height > 0 ? (int) (height * ui.scaleW) : height;
                break;
            default:
                modifyHeight = height > 0 ? (int) (height * ui.scaleH) : height;
                break;
        }
        if (flag == 0) {
            if (width > 0)
                fl_params0.width = modifyWidth;
            if (height > 0)
                fl_params0.height = modifyHeight;
            if (background != null)
                v.setBackgroundDrawable(background);
            // A gravity of -1 leaves the view's current layout params untouched, so only the
            // background can change. Otherwise the margins are scaled by the same axis factors and
            // new params replace the old ones.
            if (gravity != -1) {
                fl_params0.gravity = gravity;
                fl_params0.leftMargin = (int) (left * ui.scaleW);
                fl_params0.topMargin = (int) (top * ui.scaleH);
                fl_params0.rightMargin = (int) (right * ui.scaleW);
                fl_params0.bottomMargin = (int) (bottom * ui.scaleH);

                v.setLayoutParams(fl_params0);
            }
        } else if (flag == 1) {
            if (width > 0)
                fl_params1.width = modifyWidth;
            if (height > 0)
                fl_params1.height = modifyHeight;
            if (background != null)
                v.setBackgroundDrawable(background);
            if (gravity != -1) {
                fl_params1.gravity = gravity;
                fl_params1.leftMargin = (int) (left * ui.scaleW);
                fl_params1.topMargin = (int) (top * ui.scaleH);
                fl_params1.rightMargin = (int) (right * ui.scaleW);
                fl_params1.bottomMargin = (int) (bottom * ui.scaleH);
                v.setLayoutParams(fl_params1);
            }
        } else if (flag == 2) {
            if (width > 0)
                fl_params2.width = modifyWidth;
            if (height > 0)
                fl_params2.height = modifyHeight;
            if (background != null)
                v.setBackgroundDrawable(background);
            // The AbsListView branch has no gravity or margins and always replaces the layout
            // params.
            v.setLayoutParams(fl_params2);
        }

    }

    /**
     * Each index has to match the MyData constant of the same screen, because createBottom and
     * changeBtnBg index both arrays with my.now_act. In these arrays the _02 images count as
     * unselected and the _01 images as selected.
     */
    private void load_drawable() {
        draw_click = new Drawable[5];
        draw_unclick = new Drawable[5];
        draw_unclick[0] = ui.readBitmapDrawableForWR(R.drawable.home_02);
        draw_click[0] = ui.readBitmapDrawableForWR(R.drawable.home_01);
        draw_unclick[1] = ui.readBitmapDrawableForWR(R.drawable.documents_02);
        draw_click[1] = ui.readBitmapDrawableForWR(R.drawable.documents_01);
        draw_unclick[2] = ui.readBitmapDrawableForWR(R.drawable.download_02);
        draw_click[2] = ui.readBitmapDrawableForWR(R.drawable.download_01);
        draw_unclick[3] = ui.readBitmapDrawableForWR(R.drawable.settings_02);
        draw_click[3] = ui.readBitmapDrawableForWR(R.drawable.settings_01);
        draw_unclick[4] = ui.readBitmapDrawableForWR(R.drawable.scan_02);
        draw_click[4] = ui.readBitmapDrawableForWR(R.drawable.scan_01);
    }

    /**
     * Reference sizes are an 80-high bar and five buttons each 125 by 75, scaled by ui. Each
     * button reacts only to ACTION_DOWN and consumes every touch event. A press on the current
     * screen's button does not navigate.
     */
    public void createBottom(FrameLayout v) {
        int btn_width = 125;
        LinearLayout bottom_layout = ui.createLinearLayout(v, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 80, Gravity.BOTTOM, 0, 0, 0, 0);
        bottom_layout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.black_bar));
        load_drawable();
        fl_btn = new FrameLayout[5];
        fl_btn[0] = ui.createFrameLayout(bottom_layout, 0, btn_width, 75, Gravity.CENTER, 3, 0, 0, 0);

        fl_btn[0].setBackgroundDrawable(draw_unclick[0]);
        fl_btn[0].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // 抓住事件
                    case MotionEvent.ACTION_DOWN:
                        if (my.now_act != MyData.HOME) {
                            // While a scan screen has disabled switching, the press only shows the
                            // warning and now_act is left unchanged.
                            if (my.now_act == MyData.SCAN && disableChangeView) {
                                showMyAlertDialog(true, getString(R.string.SCAN_WARNING), null);
                                break;
                            }
                            // The highlight is swapped and now_act updated before changeUi, so the
                            // shared state already names the target screen when it starts.
                            changeBtnBg(my.now_act, MyData.HOME);
                            my.now_act = MyData.HOME;
                            Velbetor_UI.changeUi(activity, context, A1_Main_Activity.class);
                        }
                        break;
                }
                return true;
            }
        });

        fl_btn[1] = ui.createFrameLayout(bottom_layout, 0, btn_width, 75, Gravity.CENTER, 3, 0, 0, 0);
        fl_btn[1].setBackgroundDrawable(draw_unclick[1]);
        fl_btn[1].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // 抓住事件
                    case MotionEvent.ACTION_DOWN:
                        if (my.now_act != MyData.FOLDER) {
                            if (my.now_act == MyData.SCAN && disableChangeView) {
                                showMyAlertDialog(true, getString(R.string.SCAN_WARNING), null);
                                break;
                            }
                            changeBtnBg(my.now_act, MyData.FOLDER);
                            my.now_act = MyData.FOLDER;
                            Velbetor_UI.changeUi(activity, context, A2_Folder_Activity.class);
                        }
                        break;
                }
                return true;
            }
        });

        fl_btn[2] = ui.createFrameLayout(bottom_layout, 0, btn_width, 75, Gravity.CENTER, 3, 0, 0, 0);
        fl_btn[2].setBackgroundDrawable(draw_unclick[2]);
        fl_btn[2].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // 抓住事件
                    case MotionEvent.ACTION_DOWN:
                        if (my.now_act != MyData.DOWNLOAD) {
                            if (my.now_act == MyData.SCAN && disableChangeView) {
                                showMyAlertDialog(true, getString(R.string.SCAN_WARNING), null);
                                break;
                            }
                            changeBtnBg(my.now_act, MyData.DOWNLOAD);
                            my.now_act = MyData.DOWNLOAD;
                            Velbetor_UI.changeUi(activity, context, A3_Download_Activity.class);
                        }
                        break;
                }
                return true;
            }
        });

        fl_btn[3] = ui.createFrameLayout(bottom_layout, 0, btn_width, 75, Gravity.CENTER, 3, 0, 0, 0);
        fl_btn[3].setBackgroundDrawable(draw_unclick[3]);
        fl_btn[3].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                // 抓住事件
                    case MotionEvent.ACTION_DOWN:
                        if (my.now_act != MyData.SETTING) {
                            if (my.now_act == MyData.SCAN && disableChangeView) {
                                showMyAlertDialog(true, getString(R.string.SCAN_WARNING), null);
                                break;
                            }
                            // This unselected image is overwritten right away by changeBtnBg,
                            // which sets the selected one for SETTING.
                            fl_btn[3].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.settings_02));
                            changeBtnBg(my.now_act, MyData.SETTING);
                            my.now_act = MyData.SETTING;
                            Velbetor_UI.changeUi(activity, context, A4_Setting_Activity.class);
                        } else {
                            fl_btn[3].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.settings_01));
                        }
                        break;
                }
                return true;
            }
        });

        fl_btn[4] = ui.createFrameLayout(bottom_layout, 0, btn_width, 75, Gravity.CENTER, 3, 0, 0, 0);
        fl_btn[4].setBackgroundDrawable(draw_unclick[4]);
        fl_btn[4].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                // 抓住事件
                    case MotionEvent.ACTION_DOWN:

                        // The scan button has no disableChangeView check, since it only ever moves
                        // to the scan screen.
                        if (my.now_act != MyData.SCAN) {
                            fl_btn[4].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.scan_02));
                            changeBtnBg(my.now_act, MyData.SCAN);
                            my.now_act = MyData.SCAN;
                            Velbetor_UI.changeUi(activity, context, A5_Scan_Activity.class);
                        } else {
                            fl_btn[4].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.scan_01));
                        }
                        break;
                }
                return true;
            }
        });

        // Marks the current screen's button as selected. my.now_act must be between 0 and 4, or
        // this throws ArrayIndexOutOfBoundsException.
        fl_btn[my.now_act].setBackgroundDrawable(draw_click[my.now_act]);
    }

    /**
     * Does nothing until createBottom has built the buttons; both indices must be within 0 to 4.
     */
    public void changeBtnBg(int before, int after) {
        if (fl_btn == null || fl_btn[before] == null || fl_btn[after] == null)
            return;
        fl_btn[before].setBackgroundDrawable(draw_unclick[before]);
        fl_btn[after].setBackgroundDrawable(draw_click[after]);
    }

    public void disableChangeView(boolean disableChangeView) {
        this.disableChangeView = disableChangeView;
    }

    /**
     * month is 1-based and converted to Calendar's 0-based field. Seconds and milliseconds stay
     * those of the current time, so a target in the current minute equals now and returns false.
     * Calendar is lenient, so month 13 rolls over to January of the following year.
     */
    public boolean checkDateAfterToday(int year, int month, int day, int hour, int min) {
        Calendar c = Calendar.getInstance();
        Date today = c.getTime();
        c.set(year, month - 1, day, hour, min);
        Date toDate = c.getTime();
        return toDate.after(today);
    }

    /**
     * The dialog cannot be cancelled, so only the Close button, which dismisses by default, or the
     * given listener closes it. The message view is looked up after show() because it does not
     * exist before then.
     */
    public void showMyAlertDialog(boolean isShowTitle, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
        if (isShowTitle) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (20.0 * ui.scaleFont));
            TextView tv_title = new TextView(context);
            tv_title.setLayoutParams(params);
            tv_title.setGravity(Gravity.CENTER);
            tv_title.setText(R.string.WARNING);
            tv_title.setTextSize((int) (40.0 * ui.scaleFont));
            MyAlertDialog.setCustomTitle(tv_title);
        }
        MyAlertDialog.setMessage(msg);
        MyAlertDialog.setCancelable(false);
        MyAlertDialog.setNegativeButton(R.string.CLOSE, listener == null ? new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : listener);

        TextView tv = (TextView) MyAlertDialog.show().findViewById(android.R.id.message);
        // Screens larger than 6 get base size 20, others 32; with scaleFont 1.5 that gives 30 or
        // 48.
        tv.setTextSize((int) ((ui.screenSize > 6 ? 20 : 32) * ui.scaleFont));
        tv.setGravity(Gravity.CENTER);
    }

    /**
     * Builds the dialog and sizes its window without showing it; the caller has to call show().
     * With scaleW 2 and scaleH 1.5 the 300 by 150 reference becomes 600 by 225 pixels.
     */
    public Dialog showProgressDialog() {
        int dialog_width = 300;
        int dialog_height = 150;
        Dialog dialog = new Dialog(context);
        LinearLayout ll_main = new LinearLayout(context);
        ll_main.setOrientation(LinearLayout.VERTICAL);
        ui.createTextView(ll_main, 0, getString(R.string.ENTER_FOLDER_NAME), 30, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.CENTER, 0,5, 0, 10);
        dialog.setContentView(ll_main);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams window_params = window.getAttributes();
        window_params.gravity = Gravity.CENTER;
        window.setLayout((int) (dialog_width * ui.scaleW), (int) (dialog_height * ui.scaleH));
        window.setAttributes(window_params);
        return dialog;
    }

    public void SetOrientation() {
    }
}
