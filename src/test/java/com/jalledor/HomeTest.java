package com.jalledor;

import static com.jalledor.AppHost.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.AsyncDownloadTask;
import com.jalledor.tools.FilesXMLParser;
import com.jalledor.tools.RemoteInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Unity;

/** The home screen's connection status, scanner search, file list and download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h920dp")
public class HomeTest {
	/**
	 * Kept so leave() can take the home screen down after each test.
	 */
	private ActivityController<A1_Main_Activity> home;

	@Before
	public void mount() {
		AppHost.mount();
	}

	/** Opens the app from the launcher (through the splash) to home and waits for its connection test to end. */
	private A1_Main_Activity home() throws Exception {
		// Goes from the launcher intent through the splash, as a user opens the app.
		Activity s = AppHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jalledor", index_Activity_first.class.getName()));
		s = AppHost.start(shadowOf(s).getNextStartedActivity());
		// Lets the splash's timed step run so that it starts home.
		AppHost.idle(1000);
		// Built through a controller so leave() can pause, stop and destroy it.
		A1_Main_Activity a = (home = Robolectric.buildActivity(A1_Main_Activity.class, shadowOf(s).getNextStartedActivity()).setup()).get();
		AppHost.idle(0);
		tested(a);
		return a;
	}

	/** Waits for the connection test started on resume to end and runs what it posted. */
	private static void tested(Activity a) throws Exception {
		Thread t = get(a, "testThread");
		// The thread is null when no test was started, and the wait is capped at 20 s.
		if (t != null) t.join(20000);
		AppHost.idle(0);
	}

	/** Leaves the home screen (stops its threads), as going elsewhere does, once a running search has ended. */
	private void leave() throws Exception {
		if (home != null) {
			// The search ports are only free once its thread ends, and searchPortsFree in later
			// tests depends on that.
			searched(home.get());
			home.pause().stop().destroy();
		}
	}

	/** Waits for a search to end by itself (three sends, a second apart): a user is not faster. */
	private static void searched(A1_Main_Activity a) throws Exception {
		Thread search = get(a, "searchThread");
		// Three sends a second apart end well within the 10 s cap.
		if (search != null) search.join(10000);
	}

	private static String text(Object a, String field) {
		return ((TextView) get(a, field)).getText().toString();
	}

	private static int icon(View v) {
		// The resource id the background bitmap was decoded from, to compare with R.drawable ids.
		return shadowOf(((BitmapDrawable) v.getBackground()).getBitmap()).getCreatedFromResId();
	}

	/** Runs the main looper until ok holds (fails after 20 s). */
	private static void await(BooleanSupplier ok) throws Exception {
		// Each round runs 50 ms of main-looper work.
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			AppHost.idle(50);
		}
	}

	private static byte[] jpeg() {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A one-image PDF as the scanner writes it: the JPEG page in a DCTDecode stream. */
	private static byte[] pdf(byte[] jpg) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// /Length is the exact JPEG size, and the extraction test expects those bytes back
		// unchanged.
		o.writeBytes(("%PDF-1.4\n1 0 obj\n<</Type/XObject/Subtype/Image/Width 64/Height 48/ColorSpace/DeviceRGB/BitsPerComponent 8"
				+ "/Filter/DCTDecode/Length " + jpg.length + ">>\nstream\n").getBytes());
		o.writeBytes(jpg);
		o.writeBytes("\nendstream\nendobj\ntrailer\n<</Root 1 0 R>>\n%%EOF\n".getBytes());
		return o.toByteArray();
	}

	/** A card folder with a JPG, a PDF and files the list leaves out. */
	private static File card() throws Exception {
		File dir = Files.createTempDirectory("card").toFile();
		Files.write(new File(dir, "photo.jpg").toPath(), jpeg());
		Files.write(new File(dir, "scan.pdf").toPath(), pdf(jpeg()));
		Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
		// These are JPEG bytes under a .png name, and the list leaves the file out just as it does
		// notes.txt.
		Files.write(new File(dir, "pic.png").toPath(), jpeg());
		return dir;
	}

	/** The rows of the file list, as shown. */
	private static String rows(Activity a) {
		ListView list = get(a, "list");
		String s = "";
		// Only rows laid out as children count, and v[1] holds the row's path text.
		for (int i = 0; i < list.getChildCount(); i++) s += ((TextView) row(list, i).v[1]).getText() + ";";
		return s;
	}

	private static MyBaseAdapter.ViewHolder row(ListView list, int i) {
		return (MyBaseAdapter.ViewHolder) list.getChildAt(i).getTag();
	}

	private static void connect(Activity a) throws Exception {
		AppHost.tap(get(a, "fl_connect"));
		ListView list = get(a, "list");
		await(() -> list.getCount() > 0);
		// Lets the new rows be laid out before tests read the children.
		AppHost.idle(100);
	}

	private static void pick(Activity a, int row) {
		ListView list = get(a, "list");
		list.performItemClick(list.getChildAt(row), row, row);
	}

	@Test
	public void statusShowsScannerSsidOrNotConnected() throws Exception {
		try (StandIn scanner = new StandIn("--ssid", "Home-Scanner")) {
			A1_Main_Activity a = home();
			assertEquals("Home-Scanner", text(a, "tv_ssid"));
			assertEquals(R.drawable.wifi_green, icon(get(a, "fl_wifi")));
			MyData my = (MyData) a.getApplication();
			assertNull(my.getMAC(my.getServerIP())); // the scanner on loopback has no row in the ARP table
			scanner.close();
			// back with the scanner gone: the phone's own Wi-Fi network is shown and a search starts
			home.pause().resume();
			tested(a);
			// With no scanner, the search dialog opens by itself.
			assertTrue(((Dialog) get(a, "remoteListDialog")).isShowing());
			assertEquals(((MyData) a.getApplication()).getGatewaySSID(a), text(a, "tv_ssid"));
			searched(a);
			// a scanner that answers nothing, or no colour and resolution, is not connected either: a search starts
			for (String reply : new String[] { "", "<RESPONSE>\n<Scanner>\n<SSID>Home-Scanner</SSID>\n</Scanner>\n</RESPONSE>\n" }) {
				// Closes the dialog the last search left open before the next round.
				AppHost.tap(((ViewGroup) ((View) get(a, "remoteListView")).getParent()).getChildAt(1)); // Cancel
				// This is bound to the scanner's address on the test's port 2500 before resume, so
				// the connection test meets it.
				try (ServerSocket mute = new ServerSocket(2500, 1, InetAddress.getByName(MyData.DEFAULT_IP))) {
					// Answers the one connection with the reply, then closes it.
					new Thread(() -> { try (Socket s = mute.accept()) { s.getOutputStream().write(reply.getBytes()); } catch (Exception e) { } }).start();
					home.pause().resume();
					await(() -> ((Dialog) get(a, "remoteListDialog")).isShowing());
				}
				// Lets the search end so its ports are free for the next round.
				searched(a);
			}
			// Wi-Fi off: the not-connected text and the grey icon
			((WifiManager) a.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			home.pause().resume();
			assertEquals(a.getString(R.string.NOT_CONNECT_TO_A_WIFI), text(a, "tv_ssid"));
			assertEquals(R.drawable.wifi_gray, icon(get(a, "fl_wifi")));
		} finally {
			leave();
		}
	}

	@Test
	public void fileListTicksClearsAndWarns() throws Exception {
		try (StandIn scanner = new StandIn("--card", card().getPath())) {
			A1_Main_Activity a = home();
			connect(a);
			// Only the JPG and the PDF are listed, each with a leading slash.
			assertEquals("/photo.jpg;/scan.pdf;", rows(a));
			View tick = row(get(a, "list"), 1).v[2];
			pick(a, 1);
			assertEquals(R.drawable.btn_check_on, icon(tick));
			ListView list = get(a, "list");
			// Redrawing with the same view must keep the tick.
			list.getAdapter().getView(1, list.getChildAt(1), list); // the last row drawn again stays ticked
			assertEquals(R.drawable.btn_check_on, icon(tick));
			pick(a, 1);
			assertEquals(R.drawable.btn_check_off, icon(tick));
			list.getAdapter().getView(0, list.getChildAt(1), list); // its view reused for another row: tick back at the middle right
			assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, ((FrameLayout.LayoutParams) tick.getLayoutParams()).gravity);
			AppHost.tap(get(a, "fl_download"));
			// With nothing ticked, Download only warns.
			assertEquals(a.getString(R.string.PLEASE_SELECT_FILE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			AppHost.tap(get(a, "fl_clear"));
			// Clear empties the list and hides the button row.
			assertEquals(0, ((ListView) get(a, "list")).getCount());
			assertEquals(View.GONE, ((View) get(a, "fl_btn")).getVisibility());
		} finally {
			leave();
		}
	}

	@Test
	public void downloadSavesFilesAndThumbnailsThenOpensDownloadTab() throws Exception {
		File card = card(), photo = new File(card, "photo.jpg"), gone = new File(card, "photo.gone");
		// The scanner stalls part way through sending this third file.
		Files.write(new File(card, "slow.jpg").toPath(), jpeg());
		try (StandIn scanner = new StandIn("--card", card.getPath(), "--stall", "slow.jpg")) {
			A1_Main_Activity a = home();
			connect(a);
			pick(a, 0);
			// Ticks photo.jpg and scan.pdf.
			pick(a, 1);
			// a ticked file gone from the card when it is fetched, then one the scanner stops
			// sending part way: each fails (not by an exception, which ends a task cancelled), and
			// the Download tab does not open, and the failure is shown
			assertTrue(photo.renameTo(gone));
			AppHost.tap(get(a, "fl_download"));
			await(() -> ((AsyncDownloadTask) get(a, "asyncDownloadTask")).isFinished());
			assertFalse(((AsyncDownloadTask) get(a, "asyncDownloadTask")).isCancelled());
			assertEquals(null, shadowOf(a).peekNextStartedActivity());
			assertEquals(a.getString(R.string.CONNECTION_FAILED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertTrue(gone.renameTo(photo));
			// Ticks the third row, slow.jpg, while the other two stay ticked.
			pick(a, 2);
			AppHost.tap(get(a, "fl_download"));
			await(() -> ((AsyncDownloadTask) get(a, "asyncDownloadTask")).isFinished());
			assertEquals(a.getString(R.string.CONNECTION_FAILED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// A file cut off part way leaves nothing in Downloads.
			assertFalse(new File(Environment.getExternalStorageDirectory(), "Jalledor/Downloads/slow.jpg").exists());
			// Unticks slow.jpg so the last download can succeed.
			pick(a, 2);
			AppHost.tap(get(a, "fl_download"));
			await(() -> shadowOf(a).peekNextStartedActivity() != null);
			File jal = new File(Environment.getExternalStorageDirectory(), "Jalledor");
			for (String f : new String[] { "photo.jpg", "scan.pdf" })
				assertArrayEquals(f, Files.readAllBytes(new File(card, f).toPath()), Files.readAllBytes(new File(jal, "Downloads/" + f).toPath()));
			// The PDF's thumbnail takes its base name with .jpg.
			assertTrue(new File(jal, ".Thumbnail/.icon_photo.jpg").isFile());
			assertTrue(new File(jal, ".Thumbnail/.icon_scan.jpg").isFile());
			Activity download = AppHost.follow(a, 500);
			assertEquals(A3_Download_Activity.class, download.getClass());
			// Both downloads are listed there once it has loaded.
			await(() -> ((android.widget.AdapterView<?>) get(download, "fileList")).getCount() == 2);
		} finally {
			leave();
		}
	}

	/** Binds the search's ports (UDP 2501, TCP 2502); fails while a home screen (e.g. one left by another test) holds them. */
	private static void searchPortsFree() throws Exception {
		// Each port is bound and closed at once, so an exception means it is still held.
		new ServerSocket(2502).close();
		new DatagramSocket(2501).close();
	}

	@Test
	public void searchWithNoScannerSaysSoAndCancelStops() throws Exception {
		searchPortsFree();
		try {
			A1_Main_Activity a = home();
			Dialog list = get(a, "remoteListDialog");
			assertTrue(list.isShowing());
			// The message shows only after the sends end with no reply.
			await(() -> ((TextView) get(a, "tv_no_scanner")).getVisibility() == View.VISIBLE);
			assertEquals(a.getString(R.string.NO_SCANNER), text(a, "tv_no_scanner"));
			ViewGroup box = (ViewGroup) ((View) get(a, "remoteListView")).getParent();
			// Child 1 of the dialog's button row is Cancel.
			AppHost.tap(box.getChildAt(1));
			assertFalse(list.isShowing());
			// Cancel must release both ports.
			searchPortsFree();
			// search again: a scanner's reply still queued for the screen when Cancel is clicked
			AppHost.tap(get(a, "fl_discover"));
			// serverSocket is set once the TCP listener is open, and the reply goes there.
			await(() -> get(a, "serverSocket") != null);
			try (Socket s = new Socket(MyData.DEFAULT_IP, 2502)) {
				s.getOutputStream().write("<RESPONSE>\n<Scanner>\n<SSID>Late</SSID>\n<MAC>00:11:22:33:44:55</MAC>\n</Scanner>\n</RESPONSE>\n".getBytes());
				s.shutdownOutput();
				s.getInputStream().read(); // ends once the screen has queued the reply and closed
			}
			// Clicked before the looper runs, so the queued reply is handled after Cancel and must
			// not reopen the list.
			box.getChildAt(1).performClick();
			AppHost.idle(0);
			assertFalse(list.isShowing());
			// something else already listening on TCP 2502, or holding UDP 2501, when Search is tapped: the search is shown as failed
			searched(a);
			searchPortsFree();
			for (int port : new int[] { 2502, 2501 }) {
				try (java.io.Closeable other = port == 2502 ? new ServerSocket(port) : new DatagramSocket(port)) {
					AppHost.tap(get(a, "fl_discover"));
					// With either port taken, the search ends with an error.
					searched(a);
					AppHost.idle(100);
					if (port == 2501) assertFalse(((Dialog) get(a, "loadingDialog")).isShowing()); // nothing sent: not left loading
					assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
					assertEquals(a.getString(R.string.CONNECTION_FAILED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
					ShadowAlertDialog.getLatestAlertDialog().dismiss();
					AppHost.tap(box.getChildAt(1));
				}
			}
			// back to a scanner that takes the connection test but never answers: the test gives up, lets go of it, and the search opens
			try (ServerSocket mute = new ServerSocket(2500, 1, InetAddress.getByName(MyData.DEFAULT_IP))) {
				// Resume runs the connection test against the silent socket.
				home.pause().resume();
				try (Socket s = mute.accept()) {
					// Bounds the wait so a test that never lets go fails here instead of hanging.
					s.setSoTimeout(15000);
					assertEquals(-1, s.getInputStream().read()); // closed when the test's 5 s wait runs out
				}
			}
			tested(a);
			// Once the test gives up, the search dialog opens.
			await(() -> list.isShowing());
			searched(a);
			AppHost.tap(box.getChildAt(1));
		} finally {
			leave();
		}
	}

	/** Runs the stand-in's test-host script (up: make the network namespace, down: remove it). */
	private static int netns(String what) throws Exception {
		return new ProcessBuilder("stubs/scanner/netns.sh", what).inheritIO().start().waitFor();
	}

	@Test
	@Config(instrumentedPackages = "com.jalledor.search") // its own sandbox, so its own MyData reads the broadcast address set below
	public void searchListsScannerOncePickConnectsAndSearchesAgain() throws Exception {
		searchPortsFree();
		// Set before MyData loads in this sandbox, and the assert below checks that it took.
		String was = System.setProperty("jalledor.broadcast_ip", "10.77.0.255");
		StandIn scanner = null;
		try {
			// A non-zero exit means the namespace could not be made.
			assertEquals(0, netns("up"));
			scanner = new StandIn(Arrays.asList("stubs/scanner/netns.sh", "run"), "--bind", "10.77.0.2", "--ssid", "Lab-Scanner", "--card", card().getPath());
			assertEquals("10.77.0.255", MyData.BROADCAST_IP);
			A1_Main_Activity a = home();
			Dialog dialog = get(a, "remoteListDialog");
			Dialog loading = get(a, "loadingDialog");
			ListView found = get(a, "remoteListView");
			await(() -> found.getCount() == 1 && !loading.isShowing()); // the search started on its own found it
			// Child 0 of the dialog's buttons searches again.
			AppHost.tap(((ViewGroup) found.getParent()).getChildAt(0));
			assertTrue(loading.isShowing());
			await(() -> !loading.isShowing());
			// A repeat search must not list the same scanner twice.
			assertEquals(1, found.getCount());
			assertEquals("Lab-Scanner", ((TextView) row(found, 0).v[1]).getText().toString());
			found.performItemClick(found.getChildAt(0), 0, 0);
			assertFalse(dialog.isShowing());
			assertEquals("Lab-Scanner", text(a, "tv_ssid"));
			assertEquals(R.drawable.wifi_green, icon(get(a, "fl_wifi")));
			connect(a);
			assertEquals("/photo.jpg;/scan.pdf;", rows(a));
			// The file list came from the scanner the search found, inside the namespace.
			assertTrue(scanner.waitFor("GET /:sda1:.xml:Sub from 10.77.0.1", 1000));
			// Search from the connected home screen: the list of those that answered, then Cancel
			searched(a);
			AppHost.tap(get(a, "fl_discover"));
			assertTrue(dialog.isShowing());
			await(() -> found.getCount() == 1 && !loading.isShowing());
			assertEquals("Lab-Scanner", ((TextView) row(found, 0).v[1]).getText().toString());
			AppHost.tap(((ViewGroup) found.getParent()).getChildAt(1));
			assertFalse(dialog.isShowing());
		} finally {
			// Home goes first, so its threads stop before the scanner and the namespace go.
			leave();
			if (scanner != null) scanner.close();
			netns("down");
			if (was == null) System.clearProperty("jalledor.broadcast_ip");
			else System.setProperty("jalledor.broadcast_ip", was);
		}
	}

	@Test
	public void filesXmlParserKeepsPicturePathsAndDocumentPathsInsideAllFile() {
		FilesXMLParser p = new FilesXMLParser(null, null);
		p.readXML("<R><Picture><FPATH>/sda1/out.jpg</FPATH></Picture><ALLFile><Picture><FNAME>a.jpg</FNAME><FPATH>/sda1/a.jpg</FPATH></Picture>"
				+ "<Folder><FPATH>/sda1/dir</FPATH></Folder><Document><FPATH>/sda1/b.pdf</FPATH></Document></ALLFile></R>", "utf-8");
		// The Picture outside ALLFile and the Folder are dropped, and order is kept.
		assertEquals(Arrays.asList("/sda1/a.jpg", "/sda1/b.pdf"), p.getPaths());
	}

	@Test
	public void remoteInfoNeedsColorAndDpiAndTrimsSsidQuotes() {
		// Colour without Dpi means not connected, even with a MAC.
		RemoteInfo info = new RemoteInfo("<RESPONSE><Scanner><SSID>\"Lab\"</SSID><MAC>m</MAC><Color>1</Color></Scanner></RESPONSE>");
		assertFalse(info.isConnected());
		// A Dpi of 0 still counts, and no MAC is needed.
		info = new RemoteInfo("<RESPONSE><Scanner><SSID>\"Lab\"</SSID><Color>1</Color><Dpi>0</Dpi></Scanner></RESPONSE>");
		assertTrue(info.isConnected());
		assertEquals("Lab", info.getSSID());
	}

	@Test
	public void pdf2jpgCutsTheEmbeddedJpegOut() throws Exception {
		File dir = Files.createTempDirectory("pdf").toFile(), pdf = new File(dir, "page.pdf");
		byte[] jpg = jpeg();
		Files.write(pdf.toPath(), pdf(jpg));
		Unity.PDF2JPG(pdf, dir.getPath(), dir.getPath());
		// The extracted page is the embedded JPEG byte for byte, named after the PDF.
		assertArrayEquals(jpg, Files.readAllBytes(new File(dir, "page.jpg").toPath()));
		// A thumbnail with the .icon_ prefix is written next to it.
		assertTrue(new File(dir, ".icon_page.jpg").length() > 0);
		// a thumbnail size of 0: the image's own size
		assertEquals(64, BitmapFactory.decodeFile(Unity.createThumbnail(new File(dir, "page.jpg").getPath(), dir.getPath(), ".full_", 0)).getWidth());
	}
}
