/*
 * Drives the Documents, Download and folder-picker screens under Robolectric against real files in
 * a Jalledor folder on external storage, then checks both what each screen lists and what ends up
 * on disk. Each test writes its fixtures with write, jpg and pdf, reaches a screen through
 * AppHost, and acts on views it reads from the screen's fields with tap, row and answer. It reads
 * the outcome with names, images, alert and sorted. Results of a started screen are passed back by
 * hand with receiveResult before the caller is checked. AsyncTask work runs inline, unless a test
 * swaps in a queue to hold loads back.
 */
package com.jalledor;

import static org.junit.Assert.*;
import static com.jalledor.AppHost.get;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalledor.tools.MyFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Unity;

/** Documents (A2), Download (A3), the folder picker (B2) and the file rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h920dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {
	/**
	 * Base folder the screens work in; Images is what Documents browses and Downloads is what the
	 * Download grid shows.
	 */
	private final File root = new File(Environment.getExternalStorageDirectory(), "Jalledor");
	private final File img = new File(root, "Images"), dl = new File(root, "Downloads");

	@Before
	public void mount() {
		AppHost.mount();
		// Background tasks run at once on the calling thread, so a list has finished loading
		// before the next assertion reads it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Creates missing parent folders and writes the parts back to back, returning the file so
	 * calls can be chained.
	 */
	private static File write(File f, byte[]... parts) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (byte[] p : parts) out.write(p);
		}
		return f;
	}

	/**
	 * A solid red w by h bitmap compressed to JPEG at quality 90; content does not matter here,
	 * only that it decodes.
	 */
	private static byte[] jpeg(int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFFFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static File jpg(File f) throws Exception {
		return write(f, jpeg(300, 200));
	}

	/** A one-page PDF whose page is an embedded JPEG. */
	private static File pdf(File f) throws Exception {
		byte[] j = jpeg(120, 160);
		return write(f, ("%PDF-1.4\n1 0 obj<</Type/XObject/Subtype/Image/Width 120/Height 160/ColorSpace/DeviceRGB/BitsPerComponent 8"
				+ "/Filter/DCTDecode/Length " + j.length + ">>stream\n").getBytes(), j, ("\nendstream endobj\n2 0 obj<</Type/Page"
				+ "/MediaBox[0 0 120 160]/Resources<</XObject<</I 1 0 R>>>>/Contents 3 0 R>>endobj\n3 0 obj<</Length 28>>stream\n"
				+ "q 120 0 0 160 0 0 cm /I Do Q\nendstream endobj\ntrailer<</Root<</Type/Catalog/Pages<</Type/Pages/Kids[2 0 R]/Count 1>>>>>>\n%%EOF").getBytes());
	}

	/**
	 * Tab index 1 is Documents and 2 is Download in the tests below; the returned activity is the
	 * one the tab tap led to.
	 */
	private static Activity launch(int tab) throws Exception {
		Activity a = AppHost.launch();
		AppHost.tap(AppHost.tab(a, tab));
		return AppHost.follow(a, 500);
	}

	/** Touches the view in the screen's named field. */
	private static void tap(Activity a, String name) throws Exception {
		// Looks the view up by field name through AppHost.get, so a renamed field makes the test
		// fail here.
		AppHost.tap(get(a, name));
		AppHost.idle(600);
	}

	/** Taps row pos of the list or grid in the named field. */
	private static void row(Activity a, String list, int pos) throws Exception {
		AbsListView l = get(a, list);
		// Child views are counted from the first visible row, so pos is shifted to a child index;
		// a row scrolled out of view would give a null child.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
		AppHost.idle(600);
	}

	/** The names of the screen's file list (named field), in order. */
	private static String names(Activity a, String data) throws Exception {
		// Joined with single spaces, so an empty list reads as the empty string.
		return ((ArrayList<MyFileInfo>) get(a, data)).stream().map(MyFileInfo::getName).collect(Collectors.joining(" "));
	}

	/** How many rows of the list or grid show a bitmap in view slot i. */
	private static int images(Activity a, String list, int i) throws Exception {
		// Only rows that have child views are counted, so rows outside the visible area are not
		// included.
		AbsListView l = get(a, list);
		int n = 0;
		for (int r = 0; r < l.getChildCount(); r++)
			if (((MyBaseAdapter.ViewHolder) l.getChildAt(r).getTag()).v[i].getBackground() instanceof BitmapDrawable) n++;
		return n;
	}

	private static EditText edit(View v) {
		EditText e = v instanceof EditText ? (EditText) v : null;
		// Depth-first search that stops at the first EditText; returns null when the view tree has
		// none.
		for (int i = 0; e == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) e = edit(((ViewGroup) v).getChildAt(i));
		return e;
	}

	/** Types the text into the dialog's field and presses its OK (the negative button). */
	private static void answer(AlertDialog d, String text) {
		edit(d.getWindow().getDecorView()).setText(text);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(600);
	}

	/** The message of the newest open alert (loading dialogs aside), which is then closed. */
	private static String alert() {
		// Walks back from the newest dialog, skipping closed ones, non-alerts and progress
		// dialogs; if none matches, the index falls below zero and get throws.
		List<Dialog> all = ShadowDialog.getShownDialogs();
		int i = all.size() - 1;
		while (!all.get(i).isShowing() || !(all.get(i) instanceof AlertDialog) || all.get(i) instanceof ProgressDialog) i--;
		AlertDialog d = (AlertDialog) all.get(i);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(600);
		// The message is read from the shadow after the click, so closing the dialog first does
		// not lose it.
		return String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void documentsBrowseEditRenameMoveDelete() throws Exception {
		// The PDF gets a thumbnail with a .jpg extension from its base name, and the folder gets
		// none, as the listing below checks.
		jpg(new File(img, "b.jpg"));
		pdf(new File(img, "a.pdf"));
		jpg(new File(img, "dir/c.jpg"));
		Activity a = launch(1);
		// Folders come before files, so dir leads even though a.pdf sorts first by name.
		assertEquals("dir a.pdf b.jpg", names(a, "image_list"));
		assertEquals(3, images(a, "list", 2));
		assertEquals("[.icon_a.jpg, .icon_b.jpg, a.pdf, b.jpg, dir]", sorted(img));
		row(a, "list", 0);
		assertEquals("c.jpg", names(a, "image_list"));
		assertEquals("dir", ((TextView) get(a, "tv_folder_title")).getText().toString());
		// Back from dir returns to Images, where the back button is hidden because there is no
		// parent to go to.
		tap(a, "fl_back");
		assertEquals("dir a.pdf b.jpg", names(a, "image_list"));
		assertEquals(View.GONE, ((View) get(a, "fl_back")).getVisibility());
		// Outside edit mode, tapping a file opens it in the edit screen with its full path as the
		// extra.
		row(a, "list", 2);
		Intent b1 = shadowOf(a).getNextStartedActivity();
		assertEquals(B1_Edit_Image_Activity.class.getName(), b1.getComponent().getClassName());
		assertEquals(img + "/b.jpg", b1.getStringExtra("path"));
		tap(a, "fl_edit");
		tap(a, "fl_delete");
		assertEquals(a.getString(R.string.PLEASE_SELECT_FILE_FOLDER), alert());
		// Rows 1 and 2 mark a.pdf and b.jpg, so rename sees two files and refuses.
		row(a, "list", 1);
		row(a, "list", 2);
		tap(a, "fl_options");
		tap(a, "fl_rename");
		assertEquals(a.getString(R.string.RENAME_ONLY_ONE_FILE), alert());
		// Tapping a.pdf again clears its mark, leaving b.jpg as the single file to rename.
		row(a, "list", 1);
		tap(a, "fl_options");
		tap(a, "fl_rename");
		AlertDialog rename = get(a, "renameDialog");
		// An empty name is refused and the dialog stays open for another try.
		answer(rename, "");
		assertTrue(rename.isShowing());
		answer(rename, "e");
		// The extension is kept and the file's thumbnail is renamed with it.
		assertEquals("[.icon_a.jpg, .icon_e.jpg, a.pdf, dir, e.jpg]", sorted(img));
		// The empty folder name is ignored and only new is created, as the listing after the loop
		// shows.
		for (String n : new String[] { "", "new" }) {
			tap(a, "fl_options");
			tap(a, "fl_create");
			answer((AlertDialog) get(a, "createFolderDialog"), n);
		}
		assertEquals("dir new a.pdf e.jpg", names(a, "image_list"));
		tap(a, "fl_options");
		tap(a, "fl_cancel");
		assertFalse(((Dialog) get(a, "fileManageDialog")).isShowing());
		// move e.jpg through the folder picker into "new"
		row(a, "list", 3);
		tap(a, "fl_options");
		tap(a, "fl_move");
		Intent b2 = shadowOf(a).getNextStartedActivity();
		Activity p = AppHost.start(b2);
		// The picker lists only folders, so neither file in Images appears.
		assertEquals("dir new", names(p, "folder_list"));
		row(p, "list", 1);
		tap(p, "fl_move");
		assertEquals(p.getString(R.string.ADD_FILE_SUCCESS), alert());
		shadowOf(a).receiveResult(b2, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		AppHost.idle(600);
		// The thumbnail moves with the file into new.
		assertEquals("[.icon_e.jpg, e.jpg]", sorted(new File(img, "new")));
		assertEquals("dir new a.pdf", names(a, "image_list"));
		// select all and delete: files, folders, thumbnails and the PDF's page image go
		tap(a, "fl_options");
		tap(a, "fl_selectall");
		tap(a, "fl_delete");
		assertEquals(a.getString(R.string.DELETE_FILE_SUCCESS), alert());
		assertEquals("[]", sorted(img));
		// Deleting a PDF also removes its page image, kept at the path the app returns for that
		// name.
		assertFalse(new File(((MyData) a.getApplication()).getPdfImagePath("a.pdf")).exists());
		assertEquals("", names(a, "image_list"));
		// a file deleted from the edit screen goes alone, not with a selection left from edit mode
		jpg(new File(img, "h.jpg"));
		tap(a, "fl_options");
		tap(a, "fl_create");
		answer((AlertDialog) get(a, "createFolderDialog"), "k");
		// k is marked and edit mode is toggled before row 1 opens h.jpg; the final listing shows
		// k's mark did not join the delete.
		row(a, "list", 0);
		tap(a, "fl_edit");
		row(a, "list", 1);
		Activity e = AppHost.start(shadowOf(a).getNextStartedActivity());
		AppHost.tap(((View[]) get(e, "fl_btn"))[0]);
		// Row 4 of the options list is Delete, and it deletes only the file the edit screen had
		// open.
		row(e, "list", 4);
		shadowOf(a).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		AppHost.idle(600);
		assertEquals(a.getString(R.string.DELETE_FILE_SUCCESS), alert());
		assertEquals("[k]", sorted(img));
		assertEquals("k", names(a, "image_list"));
	}

	@Test
	public void downloadGridDeleteAndAddToFolder() throws Exception {
		String thumbs = root + "/.Thumbnail", temp = root + "/.temp";
		new File(thumbs).mkdirs();
		new File(temp).mkdirs();
		new File(img, "album").mkdirs();
		// as a download leaves them: the file, its thumbnail, a PDF's page image
		for (String n : new String[] { "r.jpg", "q.pdf", "p.jpg" }) {
			File f = n.endsWith(".pdf") ? pdf(new File(dl, n)) : jpg(new File(dl, n));
			// charAt(0) gives the letter's char code, so p, q and r end up 112, 113 and 114
			// seconds old.
			f.setLastModified(System.currentTimeMillis() - n.charAt(0) * 1000);
			// PDFs get a page image in .temp plus a thumbnail; images get a 200-pixel .icon_
			// thumbnail in the shared .Thumbnail folder.
			if (n.endsWith(".pdf")) Unity.PDF2JPG(f, temp, thumbs);
			else Unity.createThumbnail(f.getPath(), thumbs, ".icon_", 200);
		}
		Activity a = launch(2);
		assertEquals("p.jpg q.pdf r.jpg", names(a, "download_list"));
		assertEquals(3, images(a, "fileList", 3));
		// Row 1 is q.pdf; the edit screen is given the PDF's own path, not its page image.
		row(a, "fileList", 1);
		Intent b1 = shadowOf(a).getNextStartedActivity();
		assertEquals(B1_Edit_Image_Activity.class.getName(), b1.getComponent().getClassName());
		assertEquals(dl + "/q.pdf", b1.getStringExtra("path"));
		tap(a, "fl_edit");
		tap(a, "fl_delete");
		assertEquals(a.getString(R.string.PLEASE_SELECT_FILE), alert());
		tap(a, "fl_add");
		assertEquals(a.getString(R.string.PLEASE_SELECT_FILE), alert());
		// Marks r.jpg, the third row, for the delete below.
		row(a, "fileList", 2);
		// the reload after a delete keeps its loading dialog up until the grid is back
		List<Runnable> loads = new ArrayList<>();
		// Loads now wait in the list until run by hand, so the dialog can be checked while the
		// reload is still pending.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		tap(a, "fl_delete");
		assertTrue(((Dialog) get(a, "loadingDialog")).isShowing());
		// Running the held reload and idling is what closes the loading dialog.
		loads.remove(0).run();
		AppHost.idle(0);
		assertFalse(((Dialog) get(a, "loadingDialog")).isShowing());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(a.getString(R.string.DELETE_FILE_SUCCESS), alert());
		assertFalse(new File(dl, "r.jpg").exists() || new File(thumbs, ".icon_r.jpg").exists());
		assertEquals("p.jpg q.pdf", names(a, "download_list"));
		row(a, "fileList", 0);
		// Marks p.jpg and q.pdf to add both to a folder through the picker.
		row(a, "fileList", 1);
		tap(a, "fl_add");
		Intent b2 = shadowOf(a).getNextStartedActivity();
		Activity p = AppHost.start(b2);
		// Row 0 is album, the only folder in Images.
		row(p, "list", 0);
		tap(p, "fl_save");
		assertEquals(p.getString(R.string.SAVE_COMPLETE), alert());
		shadowOf(a).receiveResult(b2, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		AppHost.idle(600);
		assertEquals("", names(a, "download_list"));
		// The files are moved, not copied: Downloads ends up empty, and each file gets a .icon_
		// thumbnail in the album.
		assertEquals("[.icon_p.jpg, .icon_q.jpg, p.jpg, q.pdf]", sorted(new File(img, "album")));
		assertEquals("[]", sorted(dl));
		// back later: a download without a thumbnail gets one; a folder (not empty) put there is
		// not deleted, and no success is shown for it
		jpg(new File(dl, "s.jpg")).setLastModified(System.currentTimeMillis() - 60000);
		jpg(new File(dl, "sub/t.jpg"));
		a = launch(2);
		// Opening Download creates the missing thumbnail for s.jpg in the shared cache.
		assertTrue(new File(thumbs, ".icon_s.jpg").isFile());
		assertEquals("sub s.jpg", names(a, "download_list"));
		assertEquals(2, images(a, "fileList", 3)); // s.jpg's thumbnail and the folder's icon
		tap(a, "fl_edit");
		row(a, "fileList", 0);
		// Row 0 is the folder sub, which is not empty; it stays listed and no success alert is
		// shown.
		tap(a, "fl_delete");
		String done = a.getString(R.string.DELETE_FILE_SUCCESS);
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d.isShowing() && d instanceof AlertDialog && done.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		assertEquals("sub s.jpg", names(a, "download_list"));
		// the app left (Home key) while the grid loads, the load ending once the screen has stopped,
		// and again once the system has closed it
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		// Each step runs the oldest held load, so each load ends at the lifecycle point the
		// comment above names.
		ActivityController<A3_Download_Activity> c = Robolectric.buildActivity(A3_Download_Activity.class).setup();
		c.pause().stop();
		loads.remove(0).run();
		AppHost.idle(0);
		c.restart().resume();
		loads.remove(0).run();
		AppHost.idle(0);
		// After stop, restart and resume, the grid is shown again.
		assertEquals(View.VISIBLE, ((View) get(c.get(), "fileList")).getVisibility());
		// This second screen is destroyed before its load runs; the test only needs that run to
		// finish without throwing.
		Robolectric.buildActivity(A3_Download_Activity.class).setup().pause().stop().destroy();
		loads.remove(0).run();
		AppHost.idle(0);
	}

	@Test
	public void folderPickerCreatesOpensAndSavesUnderANewName() throws Exception {
		// The scanned image lies in .temp, outside Images, as a scan leaves it; x gets a fixed
		// modification time for the date check below.
		File x = new File(img, "x"), scan = jpg(new File(root, ".temp/scanTempImage.jpg"));
		x.mkdirs();
		x.setLastModified(1577934245000L);
		jpg(new File(img, "z.jpg"));
		// as A5's Save sends it: one scanned file, copied under a name asked for
		Intent save = new Intent().setClassName("com.jalledor", B2_Select_Folder_Activity.class.getName())
				.putExtra("paths", new String[] { scan.getPath() }).putExtra("changeName", true).putExtra("isCoping", true);
		Activity p = AppHost.start(save);
		// z.jpg is a file, so only the folder x is listed.
		assertEquals("x", names(p, "folder_list"));
		View row = ((AbsListView) get(p, "list")).getChildAt(0);
		// View slot 5 of a folder row shows its modification time in the app's own date format.
		assertEquals(((MyData) p.getApplication()).simpleDateFormat.format(1577934245000L),
				((TextView) ((MyBaseAdapter.ViewHolder) row.getTag()).v[5]).getText().toString());
		// A name of one space is refused and only y is created.
		for (String n : new String[] { " ", "y" }) {
			tap(p, "fl_create");
			answer((AlertDialog) get(p, "createFolderDialog"), n);
		}
		assertEquals("x y", names(p, "folder_list"));
		row(p, "list", 1);
		// Opening the new folder y shows an empty list, since y has no subfolders.
		assertEquals("", names(p, "folder_list"));
		tap(p, "fl_back");
		assertEquals("x y", names(p, "folder_list"));
		row(p, "list", 1);
		tap(p, "fl_save");
		AlertDialog name = get(p, "renameDialog");
		// The empty name is refused, the dialog stays open, and nothing has been copied yet.
		answer(name, "");
		assertTrue(name.isShowing());
		assertEquals("[]", sorted(new File(img, "y")));
		answer(name, "scan1");
		assertEquals(p.getString(R.string.SAVE_COMPLETE), alert());
		// The copy takes the given name plus the source's .jpg extension and gets a thumbnail next
		// to it.
		assertEquals("[.icon_scan1.jpg, scan1.jpg]", sorted(new File(img, "y")));
		// With isCoping set, the scanned source stays in place and the picker closes itself.
		assertTrue(scan.isFile() && p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Cancel leaves without change
		p = AppHost.start(save);
		tap(p, "fl_cancel");
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		// Cancel writes nothing: Images still holds x, y and the bare z.jpg, with no thumbnail
		// added.
		assertEquals("[x, y, z.jpg]", sorted(img));
	}

	@Test
	public void fileRules() throws Exception {
		// sortFileList: folders first, each group by name, also in a long mixed folder
		ArrayList<MyFileInfo> list = new ArrayList<>();
		// Names run 39 down to 00; multiples of 3 are folders, other even numbers images, odd
		// numbers PDFs, e.g. 06 folder, 04 image, 05 PDF.
		for (int i = 39; i >= 0; i--) {
			list.add(new MyFileInfo(String.format("%02d", i)));
			list.get(39 - i).setFileType(i % 3 == 0 ? Unity.fileType.FOLDER : i % 2 == 0 ? Unity.fileType.IMG : Unity.fileType.PDF);
		}
		MyData.sortFileList(list);
		String order = "";
		for (MyFileInfo f : list) order += f.getName() + (f.getFileType() == Unity.fileType.FOLDER ? "/ " : " ");
		// Files are not split by type: images and PDFs interleave by name after all the folders.
		assertEquals("00/ 03/ 06/ 09/ 12/ 15/ 18/ 21/ 24/ 27/ 30/ 33/ 36/ 39/ 01 02 04 05 07 08 10 11 13 14 16 17 19 20 22 23 25 26 28 29 "
				+ "31 32 34 35 37 38 ", order);
		// thumbnails: Download and Scan in the shared cache, Documents next to the file
		MyData my = (MyData) RuntimeEnvironment.getApplication();
		my.now_act = MyData.DOWNLOAD;
		// Download and Scan put the thumbnail in the shared cache, keeping only the base name with
		// a .jpg extension, so a.pdf gives .icon_a.jpg.
		assertEquals(root + "/.Thumbnail/.icon_a.jpg", my.getThumbnailPath(dl + "/a.pdf"));
		my.now_act = MyData.SCAN;
		assertEquals(root + "/.Thumbnail/.icon_b.jpg", my.getThumbnailPath(dl + "/b.jpg"));
		my.now_act = MyData.FOLDER;
		// In Documents the thumbnail sits beside the file, in its own folder.
		assertEquals(img + "/d/.icon_a.jpg", my.getThumbnailPath(img + "/d/a.pdf"));
		// path parts
		assertEquals("/s/Images", Unity.getFilePath("/s/Images/d"));
		// With a trailing slash the result is /s, one level above what the path without the slash
		// would give.
		assertEquals("/s", Unity.getFilePath("/s/Images/"));
		// Only the last extension is dropped, and dots in folder names are ignored.
		assertEquals("a.b", Unity.getFileName("/s/d.x/a.b.jpg"));
		assertEquals("noext", Unity.getFileName("/s/noext"));
		assertEquals("", Unity.getFileName(null));
		assertEquals("gz", Unity.getFileExtension("a.tar.gz"));
		assertEquals("", Unity.getFileExtension("noext"));
		assertEquals("", Unity.getFileExtension(null));
		// rmRecursive on a nested folder
		File top = write(new File(img, "t/u/v/w.txt"), new byte[1]).getParentFile().getParentFile().getParentFile();
		write(new File(top, "f.txt"), new byte[1]);
		// true also removes t itself, not just its contents.
		assertTrue(Unity.rmRecursive(top, true));
		assertFalse(top.exists());
	}

	private static String sorted(File dir) {
		// Only the names, sorted in String order, so the .icon_ files come before letters.
		String[] n = dir.list();
		Arrays.sort(n);
		return Arrays.toString(n);
	}
}
