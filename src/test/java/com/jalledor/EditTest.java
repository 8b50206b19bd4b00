/*
 * Exercises the edit screen with real JPEG and PDF files under Robolectric's native graphics, and
 * checks saved or shown pixels within a colour tolerance instead of exact values. Each test opens
 * B1 the way a user does, through a list tab and its first row, then presses views found by field
 * name. It checks the file the app wrote, the intents it started or the dialogs it showed. drag
 * turns image coordinates into touch events and redraws the window at each step, so drawing code
 * that runs during draw is exercised. The last two tests call MyData and Unity helpers directly.
 */
package com.jalledor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.jalledor.tools.MyDrawView;
import velbetor.lib.Unity;

/** The edit screen (B1) opened from Documents and Download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
	/**
	 * The app object, whose path fields locate the test files.
	 */
	private MyData my;
	/**
	 * The list screen B1 was opened from, kept so results can be passed back to it.
	 */
	private Activity list;
	/**
	 * The 400 by 300 image each test starts with, first in the Documents folder.
	 */
	private File a;

	@Before
	public void mount() throws Exception {
		AppHost.mount();
		my = (MyData) RuntimeEnvironment.getApplication();
		a = jpg(new File(my.IMAGE_PATH, "a.jpg"), 400, 300);
	}

	/** A w x h JPG, white with a blue top left quarter. */
	private static File jpg(File f, int w, int h) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		// The blue quarter covers x below w/2 and y below h/2, e.g. up to 200 by 150 for the 400
		// by 300 default.
		c.drawRect(0, 0, w / 2, h / 2, p);
		try (FileOutputStream o = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, o);
		}
		return f;
	}

	/** Launches the app, goes to the tab's screen and taps its first file. */
	private B1_Edit_Image_Activity open(int tab) throws Exception {
		list = AppHost.launch();
		AppHost.tap(AppHost.tab(list, tab));
		list = AppHost.follow(list, 1000);
		// Taps the first row of the first list or grid found in the window, which is the file a in
		// Documents.
		pick(list.getWindow().getDecorView(), 0);
		return (B1_Edit_Image_Activity) AppHost.follow(list, 1000);
	}

	private static void pick(View root, int row) {
		AbsListView l = find(root, AbsListView.class);
		// The child index equals the adapter position only while the list is scrolled to the top.
		l.performItemClick(l.getChildAt(row), row, row);
		AppHost.idle(0);
	}

	private static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static void press(Object o, String name, int i) throws Exception {
		// A negative index takes the field itself; otherwise element i of an array field.
		AppHost.tap((View) get(o, name, i));
	}

	/** Drawing options: 0 save, 1 clear drawing. */
	private static void option(B1_Edit_Image_Activity b, int row) throws Exception {
		press(b, "iv_save", -1);
		pick(dialog(), row);
	}

	/** A finger dragged on v in k steps (image pixels when v is the image), the window drawn at each as the screen would. */
	private static void drag(B1_Edit_Image_Activity b, View v, float x0, float y0, float x1, float y1) throws Exception {
		// Image-space points become view points as translation plus point times scale, e.g. scale
		// 0.5 and translation 20 turn image x 100 into view x 70.
		MyImageViewFrameLayout fr = (MyImageViewFrameLayout) get(b, "myImageViewFrameLayout", -1);
		boolean img = v == fr;
		float s = img ? fr.getImageScale() : 1, tx = img ? fr.getImageTransLatationX() : 0, ty = img ? fr.getImageTransLatationY() : 0;
		View w = b.getWindow().getDecorView();
		Canvas screen = new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888));
		long t = android.os.SystemClock.uptimeMillis();
		// Step 0 is the press, steps 1 to 10 move in even tenths, and step 11 lifts at the end
		// point since f is capped at 1.
		for (int i = 0, k = 10; i <= k + 1; i++) {
			int act = i == 0 ? MotionEvent.ACTION_DOWN : i > k ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, k) / (float) k;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, act, tx + (x0 + (x1 - x0) * f) * s, ty + (y0 + (y1 - y0) * f) * s, 0));
			// The window is drawn after every event, as it would be on screen.
			w.draw(screen);
		}
		AppHost.idle(0);
	}

	private static Object get(Object o, String name, int i) throws Exception {
		Object v = AppHost.get(o, name);
		return i < 0 ? v : java.lang.reflect.Array.get(v, i);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	private static void near(int want, Bitmap bm, int x, int y) {
		int p = bm.getPixel(x, y);
		// Passes when the red, green and blue differences add up to under 60, which allows for
		// JPEG colour drift.
		assertTrue(Integer.toHexString(p) + " at " + x + "," + y, Math.abs(Color.red(p) - Color.red(want)) + Math.abs(Color.green(p) - Color.green(want))
				+ Math.abs(Color.blue(p) - Color.blue(want)) < 60);
	}

	@Test
	public void drawHighlightEraseClearAndSaveOver() throws Exception {
		B1_Edit_Image_Activity b = open(1);
		View fr = (View) get(b, "myImageViewFrameLayout", -1);
		press(b, "fl_pen_type", 0);
		press(b, "fl_pen", 0); // red pen
		// Pen type 0 is the pen, 1 the eraser and 2 the highlighter; fl_pen picks the colour or
		// size.
		drag(b, fr, 50, 225, 350, 225);
		press(b, "fl_pen_type", 2);
		press(b, "fl_pen", 5); // yellow highlighter
		drag(b, fr, 20, 75, 380, 75);
		press(b, "fl_pen_type", 1);
		press(b, "fl_pen", 3); // big eraser, over the red stroke's end and over the bare image
		// The first pass erases the red stroke's end; the second crosses the blue quarter and must
		// leave the photo untouched.
		drag(b, fr, 250, 225, 390, 225);
		drag(b, fr, 20, 110, 180, 110);
		option(b, 0);
		Bitmap r = BitmapFactory.decodeFile(a.getPath());
		assertEquals(400, r.getWidth());
		near(Color.RED, r, 100, 225);
		// The eraser pass started at x 250, so x 300 on the red line is white again.
		near(Color.WHITE, r, 300, 225);
		near(Color.BLUE, r, 100, 110);
		near(Color.WHITE, r, 300, 150);
		int hl = r.getPixel(100, 75); // yellow over blue, the blue still showing
		// Red above 10 shows the yellow was laid on, and blue above 180 shows the blue underneath
		// still shows through.
		assertTrue(Integer.toHexString(hl), Color.red(hl) > 10 && Color.blue(hl) > 180);
		press(b, "fl_pen_type", 0);
		press(b, "fl_pen", 1);
		drag(b, fr, 50, 275, 350, 275);
		option(b, 1);
		// After a clear, the pen is no longer active, so this same drag pans the image and draws
		// nothing.
		drag(b, fr, 50, 275, 350, 275); // after clearing, a touch moves the image and draws nothing
		option(b, 0);
		near(Color.WHITE, BitmapFactory.decodeFile(a.getPath()), 100, 275);
	}

	@Test
	public void rotateRightThenSave() throws Exception {
		B1_Edit_Image_Activity b = open(1);
		press(b, "fl_btn", 2);
		option(b, 0);
		Bitmap r = BitmapFactory.decodeFile(a.getPath());
		assertEquals(300, r.getWidth());
		assertEquals(400, r.getHeight());
		// Turning right maps (x, y) to (299 - y, x), so the blue quarter moves to x 150 to 299, y
		// 0 to 199, and (50, 50) is white.
		near(Color.BLUE, r, 250, 50);
		near(Color.WHITE, r, 50, 50);
	}

	@Test
	public void cropKeepsTheFramedPartInFilePixels() throws Exception {
		jpg(a, 1600, 1200); // decoded at half size for the screen
		B1_Edit_Image_Activity b = open(1);
		press(b, "fl_btn", 3);
		MyDrawView dv = (MyDrawView) get(b, "myDrawView", -1);
		int ball = (Integer) get(b, "ball_width", -1);
		Rect f = dv.getRect();
		// Screen pixels are divided by the display scale to reach decoded pixels, then doubled to
		// reach file pixels.
		float k = 2 / ((MyImageViewFrameLayout) get(b, "myImageViewFrameLayout", -1)).getImageScale(); // screen to file pixels
		// The handle is grabbed at its centre, half a ball in from the frame corner, and dragged
		// to the point whose handle centre lies at (200, 100) plus that half ball.
		drag(b, dv, f.left + ball / 2, f.top + ball / 2, 200 + ball / 2, 100 + ball / 2);
		drag(b, dv, f.right + ball / 2, f.bottom + ball / 2, 440 + ball / 2, 300 + ball / 2);
		press(b, "fl_ok", -1);
		option(b, 0);
		Bitmap r = BitmapFactory.decodeFile(a.getPath());
		// The frame spans 240 by 200 screen pixels plus one ball width, converted to file pixels
		// with 2 pixels of tolerance.
		assertEquals((240 + ball) * k, r.getWidth(), 2);
		assertEquals((200 + ball) * k, r.getHeight(), 2);
		// The crop starts 200 times k file pixels in, so blue's right edge at file x 800 lands at
		// 800 minus that.
		int bx = (int) (800 - 200 * k), by = (int) (600 - 100 * k); // where the blue quarter ends
		near(Color.BLUE, r, bx - 10, by - 10);
		near(Color.WHITE, r, bx + 10, 10);
		near(Color.WHITE, r, 10, by + 10);
	}

	@Test
	public void openInAndCameraRoll() throws Exception {
		B1_Edit_Image_Activity b = open(1);
		press(b, "fl_btn", 0);
		// Row 0 of the options list is Open In, which shares a copy placed in the temp folder, not
		// the original.
		pick(dialog(), 0);
		Intent chooser = shadowOf(b).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(new File(my.TEMP_PATH, "a.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		press(b, "fl_btn", 0);
		// Row 3 copies the image to the camera roll folder and reports it in a message.
		pick(dialog(), 3);
		Bitmap r = BitmapFactory.decodeFile(new File(my.CAMERA_ROLL_PATH, "a.jpg").getPath());
		assertEquals(400, r.getWidth());
		near(Color.BLUE, r, 50, 50);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(b.getString(R.string.CAMERA_ROLL)));
		new File(my.CAMERA_ROLL_PATH, "a.jpg").delete();
		new File(my.CAMERA_ROLL_PATH).delete(); // the Camera folder removed meanwhile: no copy, so no "saved"
		press(b, "fl_btn", 0);
		pick(dialog(), 3);
		assertEquals(b.getString(R.string.SAVE_FAILED), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void deleteRemovesFileAndThumbnailAndReturnsToTheList() throws Exception {
		B1_Edit_Image_Activity b = open(1);
		File thumb = new File(my.getThumbnailPath(a.getPath()));
		thumb.createNewFile();
		press(b, "fl_btn", 0);
		// Row 4 is Delete; the screen finishes, and the list screen does the deleting once it gets
		// the result.
		pick(dialog(), 4);
		assertTrue(b.isFinishing());
		shadowOf(list).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		AppHost.idle(1000);
		assertFalse(a.exists() || thumb.exists());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
				&& b.getString(R.string.DELETE_FILE_SUCCESS).equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));
		// a was the only file, so the list is empty after the reload.
		assertEquals(0, find(list.getWindow().getDecorView(), AbsListView.class).getCount());
	}

	@Test
	public void pdfFromDownloadsShowsItsPageImage() throws Exception {
		File pdf = new File(my.DOWNLOAD_PATH, "p.pdf"), page = jpg(new File(my.TEMP_PATH, "x.jpg"), 300, 400);
		try (FileOutputStream o = new FileOutputStream(pdf)) {
			// A minimal PDF holding the page image as one JPEG stream; the loose JPEG is deleted
			// next, so only PDF2JPG's output can supply what is shown.
			o.write("%PDF-1.4\n1 0 obj <</Type/XObject/Subtype/Image/Width 300/Height 400/Filter/DCTDecode>>\nstream\n".getBytes());
			o.write(java.nio.file.Files.readAllBytes(page.toPath()));
			o.write("\nendstream\nendobj\n%%EOF\n".getBytes());
		}
		page.delete();
		Unity.PDF2JPG(pdf, my.TEMP_PATH, my.THUMBNAIL_PATH); // as the download does
		B1_Edit_Image_Activity b = open(2);
		Bitmap shown = (Bitmap) get(get(b, "myImageViewFrameLayout", -1), "bitmap", -1);
		assertEquals(300, shown.getWidth());
		// The blue top-left quarter shows that the page image, not a blank bitmap, was decoded.
		near(Color.BLUE, shown, 50, 50);
		near(Color.WHITE, shown, 250, 350);
		press(b, "fl_btn", 0);
		assertEquals(4, find(dialog(), AbsListView.class).getCount()); // no Delete row
		pick(dialog(), 0);
		Intent send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		// Open In on a PDF shares the PDF itself with the PDF type, not its page image.
		assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void undecodableImageOpensAndPenRotateCropSaveDoNotCrash() throws Exception {
		try (FileOutputStream o = new FileOutputStream(a)) {
			o.write("not a picture".getBytes());
		}
		B1_Edit_Image_Activity b = open(1);
		// The bytes do not decode, so the screen holds no bitmap; each tool below must cope with
		// that.
		assertNull(get(b, "mBitmap", -1));
		press(b, "fl_pen_type", 0);
		press(b, "fl_pen", 0);
		drag(b, (View) get(b, "myImageViewFrameLayout", -1), 50, 50, 150, 50);
		press(b, "fl_btn", 2);
		press(b, "fl_btn", 3);
		press(b, "fl_ok", -1);
		option(b, 0);
		assertFalse(b.isFinishing());
	}

	@Test
	public void rotateRectSwapsWidthAndHeightInPlace() {
		// A 100 by 50 rect keeps its top-left corner and becomes 50 by 100; the sign of the angle
		// does not matter, and 180 leaves it unchanged.
		assertEquals(new Rect(10, 20, 60, 120), MyData.rotateRect(new Rect(10, 20, 110, 70), 90));
		assertEquals(new Rect(0, 0, 30, 40), MyData.rotateRect(new Rect(0, 0, 40, 30), -90));
		assertEquals(new Rect(5, 5, 45, 35), MyData.rotateRect(new Rect(5, 5, 45, 35), 180));
	}

	@Test
	public void calculateInSampleSize() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.outWidth = 4000;
		o.outHeight = 3000;
		assertEquals(4, Unity.calculateInSampleSize(o, 1000, 750));
		assertEquals(2, Unity.calculateInSampleSize(o, 2000, 1500));
		assertEquals(1, Unity.calculateInSampleSize(o, 4000, 3000));
		o.outWidth = 3000;
		o.outHeight = 4000;
		// 3 is the smaller of the ratios 3000/1000 and 4000/1000, and not rounded to a power of
		// two.
		assertEquals(3, Unity.calculateInSampleSize(o, 1000, 1000));
	}
}
