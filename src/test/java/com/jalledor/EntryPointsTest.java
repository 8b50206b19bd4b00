/*
 * Robolectric tests that start activities and a service by explicit intent, then check what each
 * does on screen, in results, in files and in preferences. AppHost.mount runs before every test,
 * and each test drives the main looper with AppHost.idle after any click or key so posted work has
 * run before it asserts. Shared helpers build the intents, send back presses and read dialog
 * messages. answer passes a launched screen's result code and data back to the activity that
 * started it, which is how the upload test moves through sign-in and folder picking. pdf writes
 * small real PDFs, optionally password-protected, for the PDFConvertImage checks.
 */
package com.jalledor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.jalledor.tools.PDFConvertImage;
import com.jalledor.tools.PDFConvertImage.PDF_STATUS;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import velbetor.lib.MyBaseAdapter;

/** The exit dialog, and the entry points nothing in the app starts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h920dp")
public class EntryPointsTest {
	@Before
	public void mount() {
		AppHost.mount();
	}

	private static Intent of(Class<?> c) {
		// Sets the component by package and class name, so Robolectric resolves the target
		// directly without any intent filter.
		return new Intent().setClassName("com.jalledor", c.getName());
	}

	private static void back(Activity a) {
		// Both down and up are sent because Activity's default back handling tracks the down and
		// acts on the up; idle then runs whatever the press posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle(0);
	}

	private static String message(AlertDialog d) {
		// android.R.id.message is the TextView an AlertDialog puts its message in.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void stringListShowsEachMessageInOrderAndTapShowsIt() throws Exception {
		Activity a = AppHost.start(of(A4_5_StringTestActivity.class));
		int[] ids = AppHost.get(a, "stringIds");
		ListView list = AppHost.get(a, "list");
		// One adapter row per string id: no rows are added or dropped.
		assertEquals(ids.length, list.getAdapter().getCount());
		for (int i = 0; i < ids.length; i++) {
			// A null convertView makes the adapter inflate a fresh row; its tag holds the
			// ViewHolder whose v[2] is the message text.
			MyBaseAdapter.ViewHolder h = (MyBaseAdapter.ViewHolder) list.getAdapter().getView(i, null, list).getTag();
			assertEquals(a.getString(ids[i]), ((TextView) h.v[2]).getText().toString());
		}
		// Also checks the row actually laid out in the list, not only one built on request.
		assertEquals(a.getString(ids[0]), ((TextView) ((MyBaseAdapter.ViewHolder) list.getChildAt(0).getTag()).v[2]).getText().toString());
		// Needs at least four laid-out rows; the 640x920 dp screen qualifier gives the list that
		// room.
		list.performItemClick(list.getChildAt(3), 3, 3);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(ids[3]), message(d));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertFalse(d.isShowing());
	}

	/** Delivers the Box stand-in screen's answer (button pressed or backed out) to the activity that started it. */
	private static Activity answer(Activity from, Class<?> expected, boolean press) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// setup takes the new activity through create, start and resume, using the very intent the
		// caller sent.
		Activity s = Robolectric.buildActivity(expected.asSubclass(Activity.class), started).setup().get();
		if (press) s.findViewById(android.R.id.button1).performClick();
		else back(s);
		// Either path, button or back, must end the screen, or no result would be delivered.
		assertTrue(s.isFinishing());
		// Hands the code and data back as if startActivityForResult had returned.
		shadowOf(from).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		AppHost.idle(0);
		return from;
	}

	@Test
	public void boxUploadsToThePickedFolderOrFinishesWhenBackedOutOrNoImageGiven() throws Exception {
		File cloud = Files.createTempDirectory("cloud").toFile(), image = new File(cloud, "a.jpg");
		Files.write(image.toPath(), "image bytes".getBytes());
		// The upload lands under this temporary folder, checked below as box/0/a.jpg.
		System.setProperty("stubs.cloud.dir", cloud.getPath());
		Intent upload = of(MyBoxActivity.class).putExtra("image_path", image.getPath());
		// Started with no image_path extra, the screen finishes at once.
		assertTrue(AppHost.start(of(MyBoxActivity.class)).isFinishing());
		assertTrue(answer(AppHost.start(upload), OAuthActivity.class, false).isFinishing());
		Activity box = AppHost.start(upload);
		answer(box, OAuthActivity.class, true);
		assertFalse(box.isFinishing());
		// Signed in but backed out of the folder picker: the screen finishes without uploading.
		assertTrue(answer(box, FolderPickerActivity.class, false).isFinishing());
		// signed in now: straight to the picker; the pick uploads the image there and finishes
		box = answer(AppHost.start(upload), FolderPickerActivity.class, true);
		// The upload runs off the main thread, so this polls up to 400 x 25 ms, about 10 s, idling
		// the looper each time.
		for (int i = 0; i < 400 && !box.isFinishing(); i++) {
			Thread.sleep(25);
			AppHost.idle(0);
		}
		assertTrue(box.isFinishing());
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(cloud, "box/0/a.jpg").toPath()));
	}

	@Test
	public void serviceSendsPingAndEndsQuietlyWithNothingListening() throws Exception {
		Intent i = of(ConnectTestService.class).putExtra(ConnectTestService.IP, MyData.DEFAULT_IP);
		try (StandIn s = new StandIn()) {
			Robolectric.buildIntentService(ConnectTestService.class, i).handleIntent();
			// The StandIn must log a line starting "ping from" and ending " -> ok" within 5 s.
			assertTrue(s.log.toString(), s.waitFor("ping from", 5000) && s.log.stream().anyMatch(l -> l.startsWith("ping from") && l.endsWith(" -> ok")));
		}
		// Run again after the StandIn is closed; the test only needs this call to return without
		// throwing.
		Robolectric.buildIntentService(ConnectTestService.class, i).handleIntent();
	}

	private static File pdf(File f, String password) throws Exception {
		try (PDDocument d = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				PDPage p = new PDPage(new PDRectangle(200, 300));
				d.addPage(p);
				try (PDPageContentStream s = new PDPageContentStream(d, p)) {
					s.addRect(0, 150, 100, 150); // top left quarter
					s.fill();
				}
			}
			// "owner" is the owner password and the given one the user password, so opening needs
			// password.
			if (password != null) d.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			d.save(f);
		}
		return f;
	}

	@Test
	public void pdfHelperCountsRendersReadsBackAndChecksPasswords() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Jalledor/Test");
		dir.mkdirs();
		// At 72 dpi one PDF point is one pixel, so a 200x300 page renders at 200x300 before
		// scaling.
		PDFConvertImage c = new PDFConvertImage(pdf(new File(dir, "a.pdf"), null), 72, null, dir.getPath());
		assertEquals(PDF_STATUS.PDF_NOTHING, c.checkValid(null));
		assertEquals(2, c.getPdfMaxPage());
		// Scale 0.5 gives 100x150; the filled quarter then covers x 0..49 and y 0..74.
		Bitmap bm = c.getPageBimapFromFile(null, null, 0, 0.5f, true, 1);
		assertEquals(100, bm.getWidth());
		assertEquals(150, bm.getHeight());
		// (20,20) lies inside that quarter, so it is black; (80,120) lies outside, so it is white.
		assertEquals(0xFF000000, bm.getPixel(20, 20));
		assertEquals(0xFFFFFFFF, bm.getPixel(80, 120));
		// Rendering page 0 with caching on also writes 0001.png into the output folder.
		assertTrue(new File(dir, "0001.png").isFile());
		assertEquals(50, c.getPageBimapFromFile(null, null, 0, 0.5f, true, 2).getWidth()); // the PNG, sampled by 2

		File locked = pdf(new File(dir, "b.pdf"), "secret");
		// Without the user password the locked file reports PDF_NEED_PASSWD rather than failing.
		assertEquals(PDF_STATUS.PDF_NEED_PASSWD, new PDFConvertImage(locked, 72, null, "").checkValid(null));
		PDFConvertImage open = new PDFConvertImage(locked, 72, "secret", "");
		assertEquals(PDF_STATUS.PDF_NOTHING, open.checkValid(null));
		assertEquals(0xFF000000, open.getPageBimapFromFile(null, null, 1, 0.5f, false, 1).getPixel(20, 20));

		File text = new File(dir, "c.pdf");
		Files.write(text.toPath(), "not a pdf".getBytes());
		assertEquals(PDF_STATUS.PDF_INVALID, new PDFConvertImage(text, 72, null, "").checkValid(null));
	}

	@Test
	public void backOnTabScreenAsksThenOkSavesPreferencesAndEnds() {
		Activity a = AppHost.start(of(A4_Setting_Activity.class));
		((MyData) a.getApplication()).dropboxKey = "key-1";
		back(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.CHECK_EXIT), message(d));
		// The negative button cancels: the dialog closes and the activity stays.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
		assertFalse(d.isShowing() || a.isFinishing());
		back(a);
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertTrue(a.isFinishing());
		// OK both finishes the activity and kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals("key-1", a.getSharedPreferences(MyData.SETTINGS_NAME, 0).getString("dropboxKey", null));
	}
}
