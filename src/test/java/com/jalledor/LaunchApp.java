package com.jalledor;

import android.app.Activity;
import android.content.Intent;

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
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jalledor", index_Activity_first.class.getName());
		Activity shown = AppHost.follow(AppHost.start(intent), 2000);
		AppHost.idle(3000);
		System.out.println(shown.getClass().getName());
		AppHost.screenshot(shown, new File("target/screen.png"));
	}
}
