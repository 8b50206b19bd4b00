/*
 * Checks B1_Edit_Image_Activity's share dialog for six cloud services. share writes a small JPEG,
 * or a PDF wrapping that JPEG's bytes, launches B1 on it, picks Share and a service row, and
 * returns the intent B1 started for a result. Each test builds that service screen with
 * Robolectric, signs in where the screen asks, and compares the bytes stored under the service's
 * subfolder of the folder in system property stubs.cloud.dir with the shared file. Failure cases
 * point the property at a plain file so nothing can be stored.
 */
package com.jalledor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.box.boxandroidlibv2.activities.OAuthActivity;

import stubs.SignInActivity;

/** B1's share dialog to the six cloud services (their stand-ins store under stubs.cloud.dir). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h920dp")
public class ShareTest {
	/**
	 * Row positions in the share dialog for an image; a PDF's list lacks Facebook, so its rows sit
	 * one lower, as EVERNOTE - 1 is used below.
	 */
	private static final int FACEBOOK = 0, BOX = 1, EVERNOTE = 2, DROPBOX = 3, SKYDRIVE = 4, GOOGLEDRIVE = 5;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * cloud is the current storage folder; shared is the file whose bytes a service must store; b1
	 * is the editor opened by the latest share.
	 */
	private File cloud, shared;
	private Activity b1;

	@Before
	public void setUp() throws Exception {
		AppHost.mount();
		freshCloud();
	}

	private void freshCloud() throws Exception {
		cloud = tmp.newFolder();
		// The property is process-wide, so this switches every service to a new empty folder at
		// once.
		System.setProperty("stubs.cloud.dir", cloud.getPath());
	}

	/** Opens B1 on a made JPEG (or a PDF holding it) and picks the share row; returns what B1 started. */
	private ShadowActivity.IntentForResult share(String name, int row) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Jalledor/Images"), file = new File(dir, name);
		// For "doc.pdf" the JPEG goes to Jalledor/.temp/doc.jpg and the PDF to
		// Jalledor/Images/doc.pdf; for an image both names are the same file.
		File jpg = name.endsWith(".pdf") ? new File(dir.getParent(), ".temp/" + name.replace(".pdf", ".jpg")) : file;
		jpg.getParentFile().mkdirs();
		dir.mkdirs();
		Bitmap bm = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 40, 90));
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (file != jpg)
			Files.write(file.toPath(), ("%PDF-1.4\n" + new String(Files.readAllBytes(jpg.toPath()), "ISO-8859-1") + "\n%%EOF\n").getBytes("ISO-8859-1"));
		b1 = AppHost.start(new Intent().setClassName("com.jalledor", B1_Edit_Image_Activity.class.getName()).putExtra("path", file.getPath()));
		AppHost.idle(500);
		pick(row);
		// For an image, the bytes expected are those of the same name under MyData.TEMP_PATH, not
		// the original.
		shared = file != jpg ? file : new File(((MyData) b1.getApplication()).TEMP_PATH, name);
		// peek leaves the intent queued, so signIn can still take it with
		// getNextStartedActivityForResult.
		return shadowOf(b1).peekNextStartedActivityForResult();
	}

	/** Taps B1's file button, then its Share row, then the share dialog's row. */
	private void pick(int row) throws Exception {
		AppHost.tap(((View[]) AppHost.get(b1, "fl_btn"))[0]);
		// Row 1 of the file menu is Share; each pass finds the list of the newest dialog, since
		// the share dialog replaces the menu.
		for (int r : new int[] { 1, row }) {
			AbsListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			// The row view comes from the adapter, so it is clicked even when the dialog's list is
			// not laid out.
			list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
			AppHost.idle(0);
		}
	}

	private static AbsListView find(View v) {
		if (v instanceof AbsListView)
			return (AbsListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	private static ActivityController<Activity> open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		AppHost.idle(0);
		return c;
	}

	/** Signs in on the screen the activity started (for result: the result goes back to it); returns the token. */
	private static String signIn(Activity from, boolean forResult) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		if (r == null) // Evernote's session outlives a test, as an SDK's does the app's screens
			return null;
		Activity s = open(r.intent).get();
		// Pressing the sign-in screen's positive button completes sign-in and finishes it with a
		// token.
		s.findViewById(android.R.id.button1).performClick();
		assertTrue(s.isFinishing());
		Intent data = shadowOf(s).getResultIntent();
		// Dropbox passes false: its screen reads the sign-in without a result handed back.
		if (forResult)
			shadowOf(from).receiveResult(r.intent, shadowOf(s).getResultCode(), data);
		AppHost.idle(0);
		return data.getStringExtra(SignInActivity.EXTRA_TOKEN);
	}

	/** Runs the main looper until done (at most 10 s): uploads run on their own threads. */
	private static void await(BooleanSupplier done) throws Exception {
		// 400 passes of 25 ms give 10 s at most; it does not assert, so callers check the
		// condition afterwards.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			AppHost.idle(0);
		}
	}

	/** The first file under f that is not a note's title or content (nor one being written), or null. */
	private static File first(File f) {
		if (f.isFile())
			return f.getName().matches(".*\\.(txt|enml|part)") ? null : f;
		for (File c : f.exists() ? f.listFiles() : new File[0])
			if (first(c) != null)
				return first(c);
		return null;
	}

	/** Waits for the file the service stored and returns it. */
	private File stored(String service) throws Exception {
		await(() -> first(new File(cloud, service)) != null);
		assertTrue("nothing stored for " + service, first(new File(cloud, service)) != null);
		return first(new File(cloud, service));
	}

	private void assertSharedStored(String service, Activity screen) throws Exception {
		await(screen::isFinishing);
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(stored(service).toPath()));
		assertTrue(screen.isFinishing());
		assertFalse(b1.isFinishing());
	}

	/** Shares the file again while the service cannot store (its folder is a file): the screen stays to show the failure, then closes. */
	private void assertFailureShown(Class<?> service) throws Exception {
		// A plain file as the storage folder means no service subfolder can be made under it.
		System.setProperty("stubs.cloud.dir", tmp.newFile().getPath());
		Activity screen = open(new Intent(b1, service).putExtra("image_path", shared.getPath())).get();
		String failed = screen.getString(R.string.CONNECTION_FAILED);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed, String.valueOf(shadowOf(d).getMessage()));
		assertFalse(screen.isFinishing());
		// The neutral button closes the failure alert, and the screen finishes only then.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle(0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void facebookStoresTheImageOrShowsTheFailure() throws Exception {
		Activity fb = open(share("fb.jpg", FACEBOOK).intent).get();
		// Only width and height are compared, not bytes.
		Bitmap got = BitmapFactory.decodeFile(stored("facebook").getPath()), sent = BitmapFactory.decodeFile(shared.getPath());
		assertEquals(sent.getWidth(), got.getWidth());
		assertEquals(sent.getHeight(), got.getHeight());
		await(fb::isFinishing);
		assertTrue(fb.isFinishing());
		assertFailureShown(FacebookActivity.class);
		// Deleting the file after the share is picked: the screen must still finish rather than
		// stay open.
		Intent gone = share("gone.jpg", FACEBOOK).intent; // the file is deleted after the share is picked
		assertTrue(new File(gone.getStringExtra("image_path")).delete());
		fb = open(gone).get();
		await(fb::isFinishing);
		assertTrue(fb.isFinishing());
	}

	@Test
	public void facebookRefusesAPdf() throws Exception {
		// B1 does not offer Facebook for a PDF: its first row is Box
		assertEquals(OAuthActivity.class.getName(), share("doc.pdf", 0).intent.getComponent().getClassName());
		Activity fb = open(new Intent(b1, FacebookActivity.class).putExtra("image_path", shared.getPath())).get();
		// Opened directly on a PDF, Facebook shows a toast and finishes, and no facebook folder
		// appears even after 500 ms of looper time.
		assertEquals("File format not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(fb.isFinishing());
		AppHost.idle(500);
		assertFalse(new File(cloud, "facebook").exists());
	}

	@Test
	public void boxStoresTheImageInThePickedFolder() throws Exception {
		share("box.jpg", BOX);
		// Two screens are started for a result in turn, each answered the same way; the file then
		// lands in box/0.
		signIn(b1, true);
		signIn(b1, true);
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(stored("box/0").toPath()));
	}

	@Test
	public void boxBackingOutOfSignInStoresNothing() throws Exception {
		ShadowActivity.IntentForResult auth = share("box.jpg", BOX);
		Activity s = open(auth.intent).get();
		s.onBackPressed();
		// Backing out hands B1 a result without a token, so nothing is stored and picking Box
		// again starts the same sign-in screen.
		shadowOf(b1).receiveResult(auth.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		AppHost.idle(500);
		assertFalse(new File(cloud, "box").exists());
		pick(BOX);
		assertEquals(auth.intent.getComponent(), shadowOf(b1).getNextStartedActivityForResult().intent.getComponent());
	}

	@Test
	public void evernoteStoresANoteWithTheImageOrShowsTheFailure() throws Exception {
		Activity en = open(share("note.jpg", EVERNOTE).intent).get();
		signIn(en, true);
		assertSharedStored("evernote", en);
		File note = stored("evernote").getParentFile();
		assertEquals("Jalledor Image", new String(Files.readAllBytes(new File(note, "title.txt").toPath()), "UTF-8"));
		StringBuilder md5 = new StringBuilder();
		// The note's content must embed the image by the lower-case hex MD5 of the shared bytes.
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(shared.toPath())))
			md5.append(String.format("%02x", b & 0xff));
		assertTrue(new String(Files.readAllBytes(new File(note, "content.enml").toPath()), "UTF-8").contains("<en-media type=\"image/jpeg\" hash=\"" + md5 + "\"/>"));
		freshCloud();
		en = open(share("Report 7.pdf", EVERNOTE - 1).intent).get(); // PDF rows start at Box; signed in already
		assertSharedStored("evernote", en);
		// A PDF's note title is its file name without the extension.
		assertEquals("Report 7", new String(Files.readAllBytes(new File(stored("evernote").getParentFile(), "title.txt").toPath()), "UTF-8"));
		assertFailureShown(EvernoteActivity.class);
	}

	@Test
	public void dropboxStoresTheImageAndTheTokenSavedOnExitServesTheNextShare() throws Exception {
		ActivityController<Activity> db = open(share("drop.jpg", DROPBOX).intent);
		String token = signIn(db.get(), false);
		List<Runnable> upload = new ArrayList<>(); // held, as a slow upload
		// The resume after sign-in starts the upload, whose runnable is held here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(upload::add);
		db.pause().resume();
		ShadowPausedAsyncTask.overrideExecutor(null);
		db.pause().resume(); // the user looks away and back during the upload
		// Running the held upload after destroy checks it still stores the file when the screen is
		// gone.
		if (db.get().isFinishing()) // Android destroys a finished screen
			db.pause().stop().destroy();
		upload.forEach(Runnable::run);
		assertSharedStored("dropbox", db.get());
		// Finishing stored the sign-in token in MyData.dropboxKey.
		assertEquals(token, ((MyData) b1.getApplication()).dropboxKey);
		b1.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving B1 asks to confirm; the positive button finishes it, and the loop below empties
		// its recorded intents.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertTrue(b1.isFinishing());
		while (shadowOf(b1).getNextStartedActivity() != null);
		freshCloud();
		db = open(share("drop2.jpg", DROPBOX).intent);
		// The saved token serves the second share, so no sign-in screen is started.
		for (Intent i; (i = shadowOf(db.get()).getNextStartedActivity()) != null;)
			assertNotEquals(SignInActivity.class.getName(), i.getComponent().getClassName());
		assertSharedStored("dropbox", db.get());
	}

	@Test
	public void skydriveStoresTheImage() throws Exception {
		Activity sd = open(share("sky.jpg", SKYDRIVE).intent).get();
		assertSharedStored("skydrive", sd);
		Intent gone = share("gone.jpg", SKYDRIVE).intent; // the file is deleted after the share is picked
		assertTrue(new File(gone.getStringExtra("image_path")).delete());
		sd = open(gone).get();
		await(sd::isFinishing);
		assertTrue(sd.isFinishing());
	}

	@Test
	public void googleDriveStoresTheImage() throws Exception {
		Activity gd = open(share("gd.jpg", GOOGLEDRIVE).intent).get();
		signIn(gd, true);
		assertSharedStored("googledrive", gd);
	}
}
