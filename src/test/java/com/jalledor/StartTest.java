/*
 * Robolectric tests of the opening flow and the bottom tab bar, on a 640x920dp screen with the
 * application loaded lazily. Each test mounts AppHost first, then opens a screen through it and
 * checks three things: the resulting activity's class, the tab images, and the now_act value kept
 * on the MyData application.
 */
package com.jalledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The start (launcher, splash, home) and the bottom tab bar. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w640dp-h920dp")
public class StartTest {
	@Before
	public void mount() {
		AppHost.mount();
	}

	/** The image a view shows, as the resource's bitmap. */
	private static int shown(View v) {
		// Reads the drawable resource id that Robolectric's shadow records for the background
		// bitmap; a background that is not a BitmapDrawable fails with ClassCastException.
		return shadowOf(((BitmapDrawable) v.getBackground()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void launcherGoesThroughSplashToHomeWithHomeTabSelected() throws Exception {
		Activity a = AppHost.launch();
		assertEquals(A1_Main_Activity.class, a.getClass());
		assertEquals(R.drawable.home_01, shown(AppHost.tab(a, 0)));
		assertEquals(R.drawable.scan_02, shown(AppHost.tab(a, 4)));
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		Activity a = AppHost.launch();
		Class<?>[] screens = { A2_Folder_Activity.class, A3_Download_Activity.class, A4_Setting_Activity.class,
				A5_Scan_Activity.class, A1_Main_Activity.class };
		// Tab indexes pair by position with the screens above, ending on 0 so the walk comes back
		// home.
		int[] tabs = { 1, 2, 3, 4, 0 };
		for (int i = 0; i < tabs.length; i++) {
			AppHost.tap(AppHost.tab(a, tabs[i]));
			// a becomes the activity the tap opened, so the next tap hits the new screen's own tab
			// bar.
			a = AppHost.follow(a, 500);
			assertSame(screens[i], a.getClass());
			// now_act on the shared MyData application must equal the tapped tab index.
			assertEquals(tabs[i], ((MyData) a.getApplication()).now_act);
		}
	}

	/** A screen that waits before its controls work, as a subclass sets the base's wait time (longer than the screen takes to open here). */
	public static class WaitingFolderScreen extends B2_Select_Folder_Activity {
		{ time = 300000; }
	}

	@Test
	public void firstScreenWithWaitTimeKeepsItsControlsDisabledDuringTheWait() throws Exception {
		// Starts the waiting subclass by its class name in package com.jalledor.
		ViewGroup main = AppHost.start(new Intent().setClassName("com.jalledor", WaitingFolderScreen.class.getName())).findViewById(R.id.mainlayout);
		// At least two children are required, so the loop below cannot pass with nothing to check.
		assertTrue(main.getChildCount() > 1);
		for (int i = 0; i < main.getChildCount(); i++) assertFalse(main.getChildAt(i).isEnabled());
	}
}
