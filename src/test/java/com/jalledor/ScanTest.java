/*
 * Robolectric tests that open the Scan tab against a StandIn streaming JPEG strips and check how
 * strips are shown, kept, saved or rejected. scanScreen launches the app, waits until
 * MyData.remoteInfo reports connected, then follows the tab to A5_Scan_Activity. The scan runs on
 * the app's own threads, so until polls a condition while idling the main looper, and dialog reads
 * only a message that is still showing. strips writes numbered JPEGs whose left half is a known
 * solid colour, which lets the save test find each strip again in the one saved page. The last
 * test calls the private frame-header parser directly through reflection.
 */
package com.jalledor;

import static com.jalledor.AppHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Scan screen (A5) showing the strips the scanner streams, then Save through B2. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
	/**
	 * Strip i is filled with COLORS[i % 4], so four strips in a row all differ in colour.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void mount() {
		AppHost.mount();
	}

	/** A scan folder: JPEG strips h high and as wide as given, left half one colour, right half noise. */
	private File strips(int h, int... widths) throws Exception {
		File dir = tmp.newFolder();
		for (int i = 0; i < widths.length; i++) {
			Bitmap b = Bitmap.createBitmap(widths[i], h, Bitmap.Config.ARGB_8888);
			new Canvas(b).drawColor(COLORS[i % COLORS.length]);
			// Seeded by the strip index, so every run writes the same noise.
			Random r = new Random(i);
			// OR-ing 0xff000000 makes every noise pixel fully opaque.
			for (int y = 0; y < h; y++) for (int x = widths[i] / 2; x < widths[i]; x++) b.setPixel(x, y, r.nextInt() | 0xff000000);
			// Strips are written as 0.jpg, 1.jpg and so on.
			try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".jpg"))) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		return dir;
	}

	private static String text(Object o, String name) {
		return ((TextView) get(o, name)).getText().toString();
	}

	/** Runs the main looper while the app's threads work, until the condition holds. */
	private static boolean until(BooleanSupplier c, long ms) throws Exception {
		// Returns false instead of failing, so each caller's assertTrue reports the timeout; it
		// checks every 20 ms.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) return false;
			AppHost.idle(0);
		}
		return true;
	}

	/** Home (its connection test reads the scanner's details), then the Scan tab. */
	private static A5_Scan_Activity scanScreen() throws Exception {
		Activity a = AppHost.launch();
		MyData my = (MyData) a.getApplication();
		assertTrue(until(() -> my.remoteInfo.isConnected(), 5000));
		AppHost.tap(AppHost.tab(a, 4));
		return (A5_Scan_Activity) AppHost.follow(a, 500);
	}

	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null both when there is no dialog and when the latest one is dismissed, so an
		// equals check against a string only passes while it shows.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** The strips on screen. */
	private static int shown(A5_Scan_Activity a) {
		return ((ViewGroup) get(a, "ll_image")).getChildCount();
	}

	@Test
	public void scanShowsStripsThenSaveWritesOneJpegThroughB2() throws Exception {
		// Four strips, each 400 wide and 80 high.
		File dir = strips(80, 400, 400, 400, 400);
		try (StandIn s = new StandIn("--scan", dir.getPath(), "--pause", "100")) {
			A5_Scan_Activity a = scanScreen();
			AppHost.tap((View) get(a, "fl_start"));
			// While scanning, the start button reads STOP; it reads SCAN again once the scan has
			// ended.
			assertEquals(a.getString(R.string.STOP), text(a, "tv_start"));
			assertTrue(until(() -> ((View) get(a, "fl_top_bar")).getVisibility() == View.VISIBLE && shown(a) == 4, 10000));
			assertEquals(a.getString(R.string.SCAN), text(a, "tv_start"));
			// With the app's .temp folder gone the JPEG can't be written: Save opens no B2, and works once it is back.
			File temp = new File(((MyData) a.getApplication()).TEMP_PATH), aside = new File(temp.getPath() + "_aside");
			// Moves the .temp folder aside so writing the JPEG fails; the save must then end
			// without starting B2.
			assertTrue(temp.renameTo(aside));
			AppHost.tap((View) get(a, "fl_save"));
			assertTrue(until(() -> !((ProgressDialog) get(a, "progressDialog")).isShowing(), 10000));
			assertNull(shadowOf(a).peekNextStartedActivity());
			assertTrue(aside.renameTo(temp));
			AppHost.tap((View) get(a, "fl_save"));
			assertTrue(until(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
			Activity b2 = AppHost.follow(a, 200);
			assertEquals(B2_Select_Folder_Activity.class, b2.getClass());
			AppHost.tap((View) get(b2, "fl_save"));
			((EditText) get(b2, "et_new_filename")).setText("page");
			((AlertDialog) get(b2, "renameDialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHost.idle(0);
			assertEquals(a.getString(R.string.SAVE_COMPLETE), dialog());
			Bitmap page = BitmapFactory.decodeFile(new File(((MyData) a.getApplication()).IMAGE_PATH, "page.jpg").getPath());
			// Strips are stacked top to bottom: width stays 400 and height is 4 x 80 = 320.
			assertEquals(400, page.getWidth());
			assertEquals(320, page.getHeight());
			for (int i = 0; i < 4; i++) {
				// (100,40) sits in the solid left half, in the middle row of the strip; in the
				// page strip i covers rows 80i to 80i+79, so its middle is row 80i+40.
				int want = BitmapFactory.decodeFile(new File(dir, i + ".jpg").getPath()).getPixel(100, 40), got = page.getPixel(100, 80 * i + 40);
				// Compares the three low bytes (blue, green, red) within 40 each to allow for JPEG
				// loss; alpha is not compared.
				for (int sh = 0; sh < 24; sh += 8) assertTrue(Math.abs((want >> sh & 255) - (got >> sh & 255)) < 40);
			}
		}
	}

	@Test
	public void splitMarkersOrAnEndRightAfterTheLastStripLoseNoStripAndLeavingEditKeepsTheScan() throws Exception {
		A5_Scan_Activity a;
		// With --split 3 all four strips are still kept in scanImageQueue.
		try (StandIn s = new StandIn("--scan", strips(80, 400, 400, 400, 400).getPath(), "--pause", "100", "--split", "3")) {
			a = scanScreen();
			AppHost.tap((View) get(a, "fl_start"));
			assertTrue(until(() -> ((View) get(a, "fl_top_bar")).getVisibility() == View.VISIBLE && shown(a) == 4, 10000));
			assertEquals(4, ((List<?>) get(a, "scanImageQueue")).size());
		}
		// One large strip, the stream closed right after it.
		try (StandIn s = new StandIn("--scan", strips(600, 3000).getPath(), "--pause", "0")) {
			// Leaves the earlier scan, then starts a new one against a single 3000x600 strip sent
			// with no pause.
			AppHost.tap((View) get(a, "fl_back"));
			AppHost.tap((View) get(a, "fl_start"));
			// Up to 20 s, since the large strip takes longer; a visible top bar then shows the
			// strip was kept.
			assertTrue(until(() -> a.getString(R.string.SCAN).equals(text(a, "tv_start")), 20000));
			assertEquals(View.VISIBLE, ((View) get(a, "fl_top_bar")).getVisibility());
		}
		// Edit, then B1 left with the system's back, which returns no result.
		AppHost.tap((View) get(a, "fl_edit"));
		assertTrue(until(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000));
		ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		Activity b1 = AppHost.start(edit.intent);
		// Back gives B1's default result code and no data; the scan must still show its one strip.
		b1.onBackPressed();
		shadowOf(a).receiveResult(edit.intent, shadowOf(b1).getResultCode(), shadowOf(b1).getResultIntent());
		AppHost.idle(0);
		assertEquals(1, shown(a));
		assertEquals(View.VISIBLE, ((View) get(a, "fl_top_bar")).getVisibility());
	}

	@Test
	public void tooWideStripStopsScanWithError() throws Exception {
		// The first strip is 6200 wide, which this screen rejects with SCAN_ERROR2.
		File dir = strips(8, 6200, 400);
		try (StandIn s = new StandIn("--scan", dir.getPath(), "--pause", "100")) {
			A5_Scan_Activity a = scanScreen();
			AppHost.tap((View) get(a, "fl_start"));
			assertTrue(until(() -> a.getString(R.string.SCAN_ERROR2).equals(dialog()), 10000));
			// Gives the scan thread time to finish before the cleared queue, the empty view and
			// the hidden bar are checked.
			Thread.sleep(500);
			AppHost.idle(0);
			assertEquals(a.getString(R.string.SCAN), text(a, "tv_start"));
			assertEquals(0, ((List<?>) get(a, "scanImageQueue")).size());
			assertEquals(0, shown(a));
			assertEquals(View.GONE, ((View) get(a, "fl_top_bar")).getVisibility());
		}
	}

	@Test
	public void lostScannerShowsConnectionFailed() throws Exception {
		A5_Scan_Activity a;
		// The StandIn closes once the Scan tab is open, so Start then finds no scanner.
		try (StandIn s = new StandIn()) {
			a = scanScreen();
		}
		AppHost.tap((View) get(a, "fl_start"));
		assertTrue(until(() -> a.getString(R.string.CONNECTION_FAILED_STR1).equals(dialog()), 10000));
		assertEquals(a.getString(R.string.SCAN), text(a, "tv_start"));
		// Afterwards the user may switch screens again.
		assertFalse(a.disableChangeView);
	}

	@Test
	public void checkJpegFrameParsesTheHeader() throws Exception {
		// Built without any Android lifecycle: only the parser method is used.
		A5_Scan_Activity a = new A5_Scan_Activity();
		Method m = A5_Scan_Activity.class.getDeclaredMethod("checkJpegFrame", String.class);
		m.setAccessible(true);
		// Returns 17, the length of "[JpegFrame][1234]" (11 + 6 characters), and stores 1234 in
		// frameSize.
		assertEquals(17, m.invoke(a, "[JpegFrame][1234]\u00ff\u00d8"));
		assertEquals(1234, (int) get(a, "frameSize"));
		// A missing closing bracket, a non-digit or an empty count each gives -1.
		assertEquals(-1, m.invoke(a, "[JpegFrame][1234"));
		assertEquals(-1, m.invoke(a, "[JpegFrame][12x4]"));
		assertEquals(-1, m.invoke(a, "[JpegFrame][]"));
		// After the failed calls frameSize is 0, not the earlier 1234.
		assertEquals(0, (int) get(a, "frameSize"));
	}
}
