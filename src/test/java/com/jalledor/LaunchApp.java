package com.jalledor;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The start: opens the app as a user would and shows its screen (README's start command). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h920dp")
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		AppHost.mount();
		// Starts from the launcher entry, as a user does.
		Activity shown = AppHost.launch();
		// Gives the shown screen 3 s of posted work before it is printed and captured.
		AppHost.idle(3000);
		System.out.println(shown.getClass().getName());
		AppHost.screenshot(shown, new File("target/screen.png"));
	}
}
