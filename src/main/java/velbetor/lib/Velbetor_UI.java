package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalledor.MyData;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Builds views in code. Sizes, margins and font sizes are reference-canvas pixels scaled to the
 * window; a size of 0 takes the background image's size, negative ones are MATCH/WRAP constants.
 */
public class Velbetor_UI {

	/** screen transitions, in the order of MyData's ACTIVITY_EFFECTS_* kinds */
	public enum EFFECTS { ACTIVITY_EFFECTS_BACK, ACTIVITY_EFFECTS_NEXT }

	/**
	 * How a size of 0 without an image is laid out: bit 0 fills the parent's width, bit 1 its
	 * height; a clear bit wraps the content.
	 */
	public static final class defaultWH {
		/**
		 * Both bits are set, so the view fills the parent's width and height.
		 */
		public static final int DEFAULT_FPW_FPH = 3;
	}

	public static class CustomListView extends ListView {
		public CustomListView(Context context) {
			super(context);
		}
	}

	/** window size / reference size */
	public float scaleW, scaleH;
	/** reference font pixels to sp */
	public float scaleFont;
	/** screen diagonal in inches */
	public float screenSize;
	/** measured window in pixels; screenWxH is its pixel count */
	public int screenWidth, screenHeight, screenWxH;

	private Context context;
	/** bitmaps decoded by readBitmapDrawableForWR, by resource id */
	private SparseArray<WeakReference<Bitmap>> bitmaps = new SparseArray<WeakReference<Bitmap>>();

	/** Scales from the whole display until the window is measured. */
	public Velbetor_UI(Activity activity, Context context, int w, int h) {
		this.context = context;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// No font scale is known yet, so calculate falls back to the display's scaledDensity.
		calculate(dm.widthPixels, dm.heightPixels, w, h, 0);
	}

	/** Scales the window measured in my (landscape or portrait, as w and h say) against w x h. */
	public void param_app_need_when_calculate(MyData my, int w, int h) {
		// Orientation comes from the reference size; a square w == h counts as portrait.
		boolean landscape = w > h;
		calculate(landscape ? my.realWidth : my.realWidth_v, landscape ? my.realHeight : my.realHeight_v, w, h, my.font_scale);
	}

	private void calculate(int width, int height, int w, int h, float pxPerSp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = width;
		screenHeight = height;
		screenWxH = width * height;
		// Example: a 1080 px wide window against a 720 reference gives scaleW 1.5.
		scaleW = (float) width / w;
		scaleH = (float) height / h;
		// The smaller scale keeps text within both axes. It is divided by pixels per sp because
		// setTextSize takes sp. Example: scales 1.5 and 1.6 with 3 px per sp give 0.5, so font 30
		// becomes 15 sp, or 45 px.
		scaleFont = Math.min(scaleW, scaleH) / (pxPerSp > 0 ? pxPerSp : dm.scaledDensity);
		// This uses the whole display and its physical dpi, not the measured window.
		screenSize = (float) Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
	}

	/** Starts cls and finishes activity, sliding in as the next screen. */
	public static void changeUi(Activity activity, Context context, Class<?> cls) {
		changeUi(activity, context, cls, EFFECTS.ACTIVITY_EFFECTS_NEXT, null);
	}

	public static void changeUi(Activity activity, Context context, Class<?> cls, EFFECTS effect) {
		changeUi(activity, context, cls, effect, null);
	}

	public static void changeUi(Activity activity, Context context, Class<?> cls, Bundle extras) {
		changeUi(activity, context, cls, EFFECTS.ACTIVITY_EFFECTS_NEXT, extras);
	}

	private static void changeUi(Activity activity, Context context, Class<?> cls, EFFECTS effect, Bundle extras) {
		Intent intent = new Intent(context, cls);
		if (extras != null)
			intent.putExtras(extras);
		activity.startActivity(intent);
		activity.finish();
		((MyData) activity.getApplication()).setChangeEffects(activity, effect.ordinal());
	}

	/**
	 * Lays v out in its parent: drawType 1 scales the height by scaleW, 2 the width by scaleH (to
	 * keep the aspect); dwh is a defaultWH value for sizes of 0.
	 */
	public void reSetUiPosition(View v, int drawType, int w, int h, int dwh, int gravity, int left, int top, int right, int bottom) {
		// Example: w 200 with drawType 2 and scaleH 1.6 gives 320. Negative sizes pass through
		// unchanged as MATCH_PARENT or WRAP_CONTENT.
		w = w > 0 ? (int) (w * (drawType == 2 ? scaleH : scaleW)) : w == 0 ? ((dwh & 1) != 0 ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT) : w;
		h = h > 0 ? (int) (h * (drawType == 1 ? scaleW : scaleH)) : h == 0 ? ((dwh & 2) != 0 ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT) : h;
		ViewGroup.MarginLayoutParams params;
		// The params type must match the parent, so v must already be added. Without a
		// LinearLayout parent, FrameLayout params are used.
		if (v.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.gravity = gravity;
			params = lp;
		} else {
			params = new FrameLayout.LayoutParams(w, h, gravity);
		}
		// Margins scale by their own axis, whatever the drawType.
		params.setMargins((int) (left * scaleW), (int) (top * scaleH), (int) (right * scaleW), (int) (bottom * scaleH));
		v.setLayoutParams(params);
	}

	/** Adds v to parent with background image bgId (0: none), which gives the sizes left at 0. */
	private <T extends View> T put(ViewGroup parent, T v, int bgId, int drawType, int w, int h, int dwh, int gravity, int left, int top, int right, int bottom) {
		if (bgId != 0) {
			v.setBackgroundDrawable(readBitmapDrawableForWR(bgId));
			// Only sizes left at 0 take the image's size, in unscaled pixels that reSetUiPosition
			// then scales.
			if (w == 0 || h == 0) {
				BitmapFactory.Options opts = getImageWH(bgId, false);
				w = w == 0 ? opts.outWidth : w;
				h = h == 0 ? opts.outHeight : h;
			}
		}
		// v is added before laying out so reSetUiPosition sees the parent's type.
		parent.addView(v);
		reSetUiPosition(v, drawType, w, h, dwh, gravity, left, top, right, bottom);
		return v;
	}

	/** Puts the image id under state (e.g. pressed) over v's background. */
	private void addState(View v, int state, int id) {
		if (id == 0)
			return;
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first matching entry, and the empty set matches every state,
		// so the state image must come first.
		states.addState(new int[] { state }, readBitmapDrawableForWR(id));
		states.addState(new int[0], v.getBackground());
		v.setBackgroundDrawable(states);
	}

	public void ViewAddToFrameLayout(FrameLayout parent, View v, int drawType, int bgId, int w, int h, int gravity, int left, int top, int right, int bottom, int dwh) {
		put(parent, v, bgId, drawType, w, h, dwh, gravity, left, top, right, bottom);
	}

	public FrameLayout createFrameLayout(ViewGroup parent, int bgId, int w, int h, int gravity, int left, int top, int right, int bottom) {
		return put(parent, new FrameLayout(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
	}

	public LinearLayout createLinearLayout(ViewGroup parent, int bgId, boolean vertical, int w, int h, int gravity, int left, int top, int right, int bottom) {
		LinearLayout v = put(parent, new LinearLayout(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
		v.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		return v;
	}

	public ScrollView createScrollView(ViewGroup parent, int bgId, int w, int h, int gravity, int left, int top, int right, int bottom) {
		return put(parent, new ScrollView(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
	}

	/** color is a colour or an R.color id; textGravity places the text, gravity the view. */
	public TextView createTextView(ViewGroup parent, int bgId, String text, int fontSize, int w, int h, int color, int textGravity, int gravity, int left, int top, int right, int bottom) {
		TextView v = put(parent, new TextView(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
		v.setText(text);
		v.setTextSize(fontSize * scaleFont);
		// App resource ids have 0x7f in the top byte, so a colour with alpha 0x7f is read as an
		// id.
		v.setTextColor((color >>> 24) == 0x7f ? context.getResources().getColor(color) : color);
		v.setGravity(textGravity);
		return v;
	}

	/** The image is the view's background; pressedId (0: none) shows while it is pressed. Clickable when it has a listener. */
	public ImageView createImageView(ViewGroup parent, int drawType, int imageId, int pressedId, int w, int h, int dwh, int gravity, int left, int top, int right, int bottom, View.OnClickListener listener) {
		return createImageView(parent, drawType, imageId, pressedId, w, h, dwh, gravity, left, top, right, bottom, listener, listener != null);
	}

	/** clickable false lets touches through to the parent (a row or a button frame). */
	public ImageView createImageView(ViewGroup parent, int drawType, int imageId, int pressedId, int w, int h, int dwh, int gravity, int left, int top, int right, int bottom, View.OnClickListener listener, boolean clickable) {
		ImageView v = put(parent, new ImageView(context), imageId, drawType, w, h, dwh, gravity, left, top, right, bottom);
		addState(v, android.R.attr.state_pressed, pressedId);
		// Setting a listener makes the view clickable, so setClickable comes after it to have the
		// last word.
		v.setOnClickListener(listener);
		v.setClickable(clickable);
		return v;
	}

	/**
	 * hintId (0: the hint string) is shown while empty; padding is in reference pixels; inputType 0
	 * is plain text; maxLength 0 is no limit.
	 */
	public EditText createEditText(ViewGroup parent, int bgId, String text, int hintId, String hint, int fontSize, int w, int h, int gravity, int left, int top, int right, int bottom,
			int padding, int inputType, boolean password, int maxLength, TextWatcher watcher) {
		EditText v = put(parent, new EditText(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
		// The password variation is ORed into the input class, which hides text typed into the
		// default text field.
		v.setInputType((inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType) | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
		v.setText(text);
		if (hintId != 0)
			v.setHint(hintId);
		else
			v.setHint(hint);
		v.setTextSize(fontSize * scaleFont);
		v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		v.setPadding((int) (padding * scaleW), (int) (padding * scaleH), (int) (padding * scaleW), (int) (padding * scaleH));
		if (maxLength > 0)
			v.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		if (watcher != null)
			v.addTextChangedListener(watcher);
		return v;
	}

	/** A check box drawn by its background: offId, or onId while checked; not clickable or focusable lets a list row take the tap. */
	public CheckBox createCheckBox(ViewGroup parent, int offId, int onId, boolean checked, boolean clickable, boolean focusable, int w, int h, int gravity, int left, int top, int right, int bottom,
			CompoundButton.OnCheckedChangeListener listener) {
		CheckBox v = put(parent, new CheckBox(context), offId, 0, w, h, 0, gravity, left, top, right, bottom);
		addState(v, android.R.attr.state_checked, onId);
		// With no button drawable, only the background shows the check, switched by state.
		v.setButtonDrawable((Drawable) null);
		v.setChecked(checked);
		v.setClickable(clickable);
		v.setFocusable(focusable);
		// The listener is set after setChecked, so the initial state does not fire it.
		v.setOnCheckedChangeListener(listener);
		return v;
	}

	/**
	 * header/footer, adapter and divider may be null; selectorColor (the pressed row) 0 and
	 * dividerHeight 0 keep the defaults; cacheColor is the colour the list scrolls over.
	 */
	public CustomListView createListView(ViewGroup parent, View header, View footer, int choiceMode, ListAdapter adapter, int w, int h, int selectorColor, Drawable divider, int dividerHeight,
			int cacheColor, int gravity, int left, int top, int right, int bottom, AdapterView.OnItemClickListener click, AdapterView.OnItemLongClickListener longClick) {
		CustomListView v = put(parent, new CustomListView(context), 0, 0, w, h, 0, gravity, left, top, right, bottom);
		// Headers and footers go in before the adapter, which older platform versions require.
		if (header != null)
			v.addHeaderView(header);
		if (footer != null)
			v.addFooterView(footer);
		v.setChoiceMode(choiceMode);
		if (adapter != null)
			v.setAdapter(adapter);
		if (selectorColor != 0)
			v.setSelector(new ColorDrawable(selectorColor));
		if (divider != null)
			v.setDivider(divider);
		if (dividerHeight > 0)
			v.setDividerHeight(dividerHeight);
		v.setCacheColorHint(cacheColor);
		v.setOnItemClickListener(click);
		v.setOnItemLongClickListener(longClick);
		return v;
	}

	public GridView createGridView(ViewGroup parent, int bgId, int w, int h, int gravity, int left, int top, int right, int bottom, AdapterView.OnItemClickListener click) {
		GridView v = put(parent, new GridView(context), bgId, 0, w, h, 0, gravity, left, top, right, bottom);
		v.setOnItemClickListener(click);
		return v;
	}

	/**
	 * A new drawable of image id; the decoded bitmap is kept (weakly) for the next call and for
	 * recycleBitmap. A drawable that is no bitmap (a shape, a rotate) comes from the resources.
	 */
	public Drawable readBitmapDrawableForWR(int id) {
		WeakReference<Bitmap> ref = bitmaps.get(id);
		Bitmap bm = ref == null ? null : ref.get();
		// The weak reference may have been cleared or the bitmap recycled; either way the image is
		// decoded again.
		if (bm == null || bm.isRecycled()) {
			bm = BitmapFactory.decodeResource(context.getResources(), id);
			if (bm == null)
				return context.getResources().getDrawable(id);
			bitmaps.put(id, new WeakReference<Bitmap>(bm));
		}
		// Every call makes a new drawable over the shared bitmap, so recycling the bitmap affects
		// every drawable still showing it.
		return new BitmapDrawable(context.getResources(), bm);
	}

	/** Recycles the bitmap read for id, or all of them when id is 0. */
	public void recycleBitmap(int id) {
		// The loop walks backwards so removeAt does not shift entries not yet visited.
		for (int i = bitmaps.size() - 1; i >= 0; i--) {
			if (id != 0 && bitmaps.keyAt(i) != id)
				continue;
			Unity.recycleBitmap(bitmaps.valueAt(i).get());
			bitmaps.removeAt(i);
		}
	}

	/** The image's own size in outWidth/outHeight (reference pixels), or the screen size when scaled. */
	public BitmapFactory.Options getImageWH(int id, boolean scaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// inScaled false reports the file's own pixels, not the density-scaled size, so they serve
		// as reference pixels.
		opts.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), id, opts);
		if (opts.outWidth <= 0) {
			Drawable d = context.getResources().getDrawable(id);
			// A non-bitmap drawable has no decoded bounds; an intrinsic size of -1 becomes 0.
			opts.outWidth = Math.max(0, d.getIntrinsicWidth());
			opts.outHeight = Math.max(0, d.getIntrinsicHeight());
		}
		return scaleWH(opts, scaled);
	}

	public BitmapFactory.Options getImageWH(File file, boolean scaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return scaleWH(opts, scaled);
	}

	private BitmapFactory.Options scaleWH(BitmapFactory.Options opts, boolean scaled) {
		if (scaled) {
			opts.outWidth = (int) (opts.outWidth * scaleW);
			opts.outHeight = (int) (opts.outHeight * scaleH);
		}
		return opts;
	}

	/**
	 * The power-of-two inSampleSize that brings the image (bounds in opts) to at most
	 * maxNumOfPixels pixels without its shorter side going under minSideLength; -1 is no limit.
	 */
	public static int computeSampleSize(BitmapFactory.Options opts, int minSideLength, int maxNumOfPixels) {
		int size = 1;
		// Doubles keep the pixel product from overflowing an int. The side test looks one step
		// ahead (size * 2) before doubling. Example: 4000 x 3000 (12,000,000 px) with a limit of
		// 3,000,000 stops at 2, where the count is no longer over the limit.
		while (maxNumOfPixels > 0 && (double) opts.outWidth * opts.outHeight / ((double) size * size) > maxNumOfPixels
				&& (minSideLength <= 0 || Math.min(opts.outWidth, opts.outHeight) / (size * 2) >= minSideLength))
			size *= 2;
		return size;
	}

	public static WeakReference<Bitmap> getBitmapFromFile(File file, int sampleSize) {
		return Unity.getBitmapFromFile(file, sampleSize);
	}
}
