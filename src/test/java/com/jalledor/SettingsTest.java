/*
 * Drives the app's Settings tab end to end under Robolectric while a StandIn scanner process
 * answers on MyData.DEFAULT_IP. Each test launches the home screen, waits until its connection
 * test marks remoteInfo connected, switches to Settings and opens sub-screens by clicking list
 * rows. Robolectric only records the activities a screen starts, so next starts each recorded
 * screen by hand and back hands a finished child's result to its parent. The scanner's printed log
 * (waitFor) shows what the app sent, and typed commands (type) change how the scanner answers
 * next.
 */
package com.jalledor;

import static com.jalledor.AppHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalledor.tools.RemoteInfo;
import com.jalledor.tools.TestThread;

import velbetor.lib.MyBaseAdapter;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The settings list, Wi-Fi setting, site survey, scan setting and information, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h920dp")
public class SettingsTest {
	/**
	 * A condition for until to poll; unlike BooleanSupplier it may throw, so view lookups through
	 * AppHost.get can run inside it.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	@Before
	public void mount() {
		AppHost.mount();
	}

	/**
	 * The application object is the app's MyData, whose remoteInfo holds what the app last read
	 * from the scanner.
	 */
	private static MyData my() {
		return (MyData) RuntimeEnvironment.getApplication();
	}

	private static String text(Object o, String name) throws Exception {
		return ((TextView) get(o, name)).getText().toString();
	}

	/**
	 * Polls at most 200 times, sleeping 50 ms of real time and then running the main looper for 50
	 * ms, so background replies can land and post their UI work. The final assertTrue checks the
	 * condition once more, so a timeout of about 20 s fails the test rather than returning
	 * quietly.
	 */
	private static void until(Check c) throws Exception {
		for (int i = 0; i < 200 && !c.ok(); i++) {
			Thread.sleep(50);
			AppHost.idle(50);
		}
		assertTrue(c.ok());
	}

	/** The message of the alert showing last, or "". */
	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The isShowing check makes a dismissed alert count as "", so after negative() an until on
		// the same message waits for a new alert.
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
	}

	/** Presses the negative button (Close in the app's alerts, OK in the password dialog) of the last alert. */
	private static void negative() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(0);
	}

	/** Whether the view tree shows the text, or a background decoded from the drawable id. */
	private static boolean shows(View v, Object what) {
		// Depth-first: a String matches a TextView's text, while an Integer resource id matches a
		// bitmap background via the id Robolectric records when decoding it; a String never equals
		// that boxed id, so one argument checks one kind only.
		if (v instanceof TextView && what.equals(((TextView) v).getText().toString())) return true;
		if (v.getBackground() instanceof BitmapDrawable
				&& what.equals(shadowOf(((BitmapDrawable) v.getBackground()).getBitmap()).getCreatedFromResId())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), what)) return true;
		return false;
	}

	/** Launcher -> home (its connection test reads the stand-in) -> Settings tab. */
	private static Activity settings() throws Exception {
		Activity home = AppHost.launch();
		// Waiting for the connection before tapping the tab means Settings opens with remoteInfo
		// already filled in.
		until(() -> my().remoteInfo.isConnected());
		AppHost.tap(AppHost.tab(home, 3));
		return AppHost.follow(home, 500);
	}

	private static void pick(Activity a, String list, int row) throws Exception {
		ListView l = get(a, list);
		// getChildAt indexes the laid-out children, so the row must be on screen; position and id
		// are both passed as the row number.
		l.performItemClick(l.getChildAt(row), row, row);
		AppHost.idle(0);
	}

	/** The screen the activity started, started as the system would. */
	private static Activity next(Activity a) {
		// getNextStartedActivity removes the intent from the recorded queue, so each started
		// screen can be taken only once.
		return AppHost.start(shadowOf(a).getNextStartedActivity());
	}

	private static Activity open(Activity a, String list, int row) throws Exception {
		pick(a, list, row);
		return next(a);
	}

	/** Hands the finished child's result to the screen that started it for a result. */
	private static void back(Activity parent, Activity child) {
		// The child's own intent is the one the parent started, which lets Robolectric find the
		// request code to pass to onActivityResult.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHost.idle(0);
	}

	/** Another screen covers the activity and goes, as the system stops, hides, restarts and shows it; then runs what that posts. */
	private static void restart(Activity a) {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnStop(a);
		// The decor view is hidden while stopped and shown again after resume, as a covered window
		// would be.
		a.getWindow().getDecorView().setVisibility(View.INVISIBLE);
		in.callActivityOnRestart(a);
		in.callActivityOnStart(a);
		in.callActivityOnResume(a);
		a.getWindow().getDecorView().setVisibility(View.VISIBLE);
		AppHost.idle(0);
	}

	@Test
	public void settingsListOpensEachScreenInformationShowsAboutAndBackReturns() throws Exception {
		try (StandIn s = new StandIn()) {
			Activity set = settings();
			String[] names = set.getResources().getStringArray(R.array.setting_list);
			int[] icons = { R.drawable.wifi, R.drawable.scan_00, R.drawable.information };
			Class<?>[] screens = { A4_1_Wifi_Setting_Activity.class, A4_2_Scan_Setting_Activity.class, A4_4_InformationActivity.class };
			// Each pass checks the row's name and icon, opens it and comes back; set is replaced
			// on each pass because the back button starts a new settings screen rather than
			// returning to the old one.
			for (int i = 0; i < 3; i++) {
				ListView l = get(set, "list");
				assertEquals(3, l.getCount());
				assertTrue(shows(l.getChildAt(i), names[i]) && shows(l.getChildAt(i), icons[i]));
				Activity sub = open(set, "list", i);
				assertSame(screens[i], sub.getClass());
				// Only the third row, Information, has its page content checked.
				if (i == 2) { // Information: the about page
					View root = sub.getWindow().getDecorView();
					assertTrue(shows(root, sub.getString(R.string.about_us)));
					assertTrue(shows(root, R.drawable.loading_bg));
				}
				AppHost.tap(get(sub, "fl_back"));
				assertSame(A4_Setting_Activity.class, (set = next(sub)).getClass());
			}
		}
	}

	@Test
	public void wifiSettingSavesAfterWpsAndHomeShowsNewSsid() throws Exception {
		try (StandIn s = new StandIn()) {
			Activity set = settings(), wifi = open(set, "list", 0);
			EditText ssid = get(wifi, "et_ssid");
			assertEquals("JalledorScanner", ssid.getText().toString());
			ssid.setText("NewLab");
			View ok = get(wifi, "fl_wireless_submit");
			AppHost.tap(ok);
			// A save before WPS has been pressed on the device is refused with this alert and
			// nothing is applied.
			until(() -> alert().equals("Please press WPS button before saving settings"));
			negative();
			// Typing "wps" makes the scanner act as if its WPS button were pressed, which the next
			// save needs.
			s.type("wps");
			assertTrue(s.waitFor("WPS button pressed", 5000));
			((EditText) get(wifi, "et_new_pw")).setText("goodkey1");
			((EditText) get(wifi, "et_confirm_pw")).setText("goodkey1");
			AppHost.tap(ok);
			until(wifi::isFinishing);
			back(set, wifi);
			assertEquals(set.getString(R.string.SETTING_SUCCESS), alert());
			// The scanner's log confirms it applied the SSID and key from the form, not just that
			// the app reported success.
			assertTrue(s.waitFor("applied SSID=NewLab key=goodkey1", 1000));
			// Each reply mode is set on the scanner before the save, and the save must still end
			// in SETTING_SUCCESS either way.
			for (String reinit : new String[] { "drop", "reply" }) { // the device drops before answering re-init, or answers it in full
				s.type("wps");
				s.type("reinit " + reinit);
				assertTrue(s.waitFor("RE_INIT answers: " + reinit, 5000));
				wifi = open(set, "list", 0);
				((EditText) get(wifi, "et_ssid")).setText("NewLab");
				AppHost.tap(get(wifi, "fl_wireless_submit"));
				until(wifi::isFinishing);
				back(set, wifi);
				assertEquals(set.getString(R.string.SETTING_SUCCESS), alert());
			}
			AppHost.tap(AppHost.tab(set, 0));
			Activity home = next(set);
			// The home tab reads the SSID back from the device, so it shows the name saved above.
			until(() -> text(home, "tv_ssid").equals("NewLab"));
		}
	}

	@Test
	public void wifiKeyLengthAndMatchChecksRefuseBeforeSending() throws Exception {
		try (StandIn s = new StandIn()) {
			Activity wifi = open(settings(), "list", 0);
			((EditText) get(wifi, "et_ssid")).setText("NewLab");
			// Each case is {new key, confirm key, expected alert}. A 7-character key fails on
			// length; 8 matching-length but different keys fail on match; an empty new key with an
			// 8-character confirm reports length, so length is checked before matching.
			String[][] cases = { { "1234567", "1234567", wifi.getString(R.string.INPUT_AT_LEASE_8_CHARS) },
					{ "12345678", "12345679", wifi.getString(R.string.PASSWORD_NOT_MATCH) },
					{ "", "12345678", wifi.getString(R.string.INPUT_AT_LEASE_8_CHARS) } };
			for (String[] c : cases) {
				((EditText) get(wifi, "et_new_pw")).setText(c[0]);
				((EditText) get(wifi, "et_confirm_pw")).setText(c[1]);
				AppHost.tap(get(wifi, "fl_wireless_submit"));
				assertEquals(c[2], alert());
				negative();
			}
			// No line containing "chipsipcmd" within 500 ms shows that none of the refused saves
			// reached the scanner.
			assertFalse(s.waitFor("chipsipcmd", 500));
		}
	}

	/** Wi-Fi setting's repeater row -> site survey, once its list from the stand-in has the given rows. */
	private static Activity survey(Activity wifi, int rows) throws Exception {
		// The tap goes to the parent of tv_selected_ssid, the whole repeater row.
		AppHost.tap((View) ((View) get(wifi, "tv_selected_ssid")).getParent());
		Activity a = next(wifi);
		ListView l = get(a, "list");
		// The rows arrive from the scanner asynchronously, so the list is polled until it holds
		// the expected count.
		until(() -> l.getChildCount() == rows);
		return a;
	}

	/** Picks the encrypted access point of row 2 and answers its password dialog. */
	private static void password(Activity survey, String pwd) throws Exception {
		// Row 2 is Lab-WPA2 in the list order asserted by siteSurveySetsRepeaterWithPassword; the
		// dialog's negative button confirms the password.
		pick(survey, "list", 2);
		((EditText) get(survey, "et_passwd")).setText(pwd);
		negative();
	}

	@Test
	public void siteSurveySetsRepeaterWithPassword() throws Exception {
		// Four access points are offered, but only three rows appear, without Lab-Ent and in an
		// order other than the one given; the scanner's own key for Lab-WPA2 is secret99.
		try (StandIn s = new StandIn("--aps", "Lab-Open,1,no;Lab-WPA2,11,WPA2-PSK(aes),secret99;Lab-WEP,6,WEP;Lab-Ent,3,WPA2-EAP")) {
			Activity wifi = open(settings(), "list", 0), survey = survey(wifi, 3);
			assertTrue(shows(survey.getWindow().getDecorView(), survey.getString(R.string.NO_CONNECTION)));
			String[] names = { "Lab-Open", "Lab-WEP", "Lab-WPA2" };
			for (int i = 0; i < 3; i++) assertTrue(names[i], shows(((ListView) get(survey, "list")).getChildAt(i), names[i]));
			// An empty password is refused on the survey screen itself, which stays open.
			password(survey, "");
			assertEquals(survey.getString(R.string.PASSWORD_LENGTH_ERROR), alert());
			assertFalse(survey.isFinishing());
			negative();
			// A wrong password passes the local check; only the scanner rejects it when the
			// repeater setting is submitted.
			password(survey, "wrong123");
			back(wifi, survey);
			AppHost.tap(get(wifi, "fl_repeater_submit"));
			until(() -> alert().equals("Wrong password"));
			negative();
			password(survey = survey(wifi, 3), "secret99");
			back(wifi, survey);
			assertEquals("Lab-WPA2", text(wifi, "tv_selected_ssid"));
			AppHost.tap(get(wifi, "fl_repeater_submit"));
			until(() -> ShadowDialog.getLatestDialog().isShowing()
					&& shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wifi.getString(R.string.WAIT_AND_RERUN_STR)));
			// The command sent carries the picked SSID, channel 11 and password from the --aps
			// line.
			assertTrue(s.waitFor("RPT_SSID=Lab-WPA2.RPT_CHN=11.ENC_TYPE=8.ENC_PWD=secret99.set_repeater", 1000));
			Activity shown = survey(wifi, 3);
			s.close();
			// With the scanner closed, a socket that accepts connections but never answers keeps
			// the list reload pending.
			try (ServerSocket mute = new ServerSocket(80, 50, InetAddress.getByName(MyData.DEFAULT_IP))) { // a scanner that takes the request and says nothing yet
				restart(shown); // back on the list, the reload shows its loading dialog again
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(loading.isShowing() && shows(loading.getWindow().getDecorView(), wifi.getString(R.string.SYNCHRONIZING)));
				Instrumentation in = ShadowInstrumentation.getInstrumentation();
				in.callActivityOnPause(shown);
				// Stopping the screen while loading dismisses its dialog; resuming shows the same
				// dialog object again, as the next asserts check.
				in.callActivityOnStop(shown); // left while the list loads: its dialog goes too
				AppHost.idle(0);
				assertFalse(loading.isShowing());
				in.callActivityOnRestart(shown);
				in.callActivityOnStart(shown);
				in.callActivityOnResume(shown);
				AppHost.idle(0);
				assertTrue(loading.isShowing());
			} // the scanner gone: the reload fails, and shows no stale rows
			// Once the socket closes the reload fails; the list must be empty, not keep the three
			// earlier rows.
			ListView emptied = get(shown, "list");
			until(() -> emptied.getChildCount() == 0 && alert().equals(wifi.getString(R.string.CONNECTION_FAILED)));
			negative();
			survey(wifi, 0);
			until(() -> alert().equals(wifi.getString(R.string.CONNECTION_FAILED)));
		}
	}

	@Test
	public void siteSurveyEncryptionKinds() throws Exception {
		// getEncryptType is private, so it is called by reflection on an activity that is only
		// constructed, never created.
		Method m = A4_3_SitesSurveyActivity.class.getDeclaredMethod("getEncryptType", String.class);
		m.setAccessible(true);
		Activity a = Robolectric.buildActivity(A4_3_SitesSurveyActivity.class).get();
		String[] kinds = { "no", "WEP", "WPA-PSK(tkip)", "WPA-PSK(aes/tkip)", "WPA2-PSK(tkip)", "WPA-PSK/WPA2-PSK(aes)", "WPA2-EAP", "wep" };
		// Expected codes, index for index with kinds; WPA2-EAP and lower-case "wep" both give -1,
		// so matching is case-sensitive.
		int[] types = { 0, 9, 5, 6, 7, 8, -1, -1 };
		for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], types[i], m.invoke(a, kinds[i]));
	}

	@Test
	public void scanSettingSendsColourAndResolution() throws Exception {
		try (StandIn s = new StandIn()) {
			Activity set = settings(), scan = open(set, "list", 1);
			for (String list : new String[] { "colorList", "dpiList" }) {
				ListView l = get(scan, list);
				// In both lists row 1 starts checked; the CheckBox is the third view held by the
				// row's MyBaseAdapter.ViewHolder.
				assertTrue(((CheckBox) ((MyBaseAdapter.ViewHolder) l.getChildAt(1).getTag()).v[2]).isChecked());
				pick(scan, list, 0);
			}
			AppHost.tap(get(scan, "fl_submit"));
			until(scan::isFinishing);
			back(set, scan);
			assertEquals(set.getString(R.string.SETTING_SUCCESS), alert());
			RemoteInfo before = my().remoteInfo;
			assertEquals(0, before.getColor() + before.getDPI());
			// run, not start, reads the device state on this thread and replaces remoteInfo with a
			// new object, so the zeros asserted next come from the device, not from the old
			// object.
			new TestThread(my(), set, set).run();
			assertNotSame(before, my().remoteInfo);
			assertEquals(0, my().remoteInfo.getColor());
			assertEquals(0, my().remoteInfo.getDPI());
			// After this the scanner splits its state reply across lines, and the second save must
			// still be read back correctly.
			s.type("state split"); // the device's reply puts </STATE> on a line of its own
			assertTrue(s.waitFor("STATE closing tag on its own line", 5000));
			scan = open(set, "list", 1);
			for (String list : new String[] { "colorList", "dpiList" }) pick(scan, list, 1);
			AppHost.tap(get(scan, "fl_submit"));
			until(scan::isFinishing);
			back(set, scan);
			assertEquals(set.getString(R.string.SETTING_SUCCESS), alert());
			// Row 1 picked in both lists brings colour and resolution to a sum of 2.
			assertEquals(2, my().remoteInfo.getColor() + my().remoteInfo.getDPI());
		}
	}
}
