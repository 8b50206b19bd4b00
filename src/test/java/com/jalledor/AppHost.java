package com.jalledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part in tests: storage mounted, screens started as Android starts them, looper run. */
public class AppHost {

	/** Mounts external storage; call before the first activity (the application is lazy). */
	public static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Gives the app's Wi-Fi the DHCP state of a phone joined to the scanner's network: this machine's
	 * address toward the scanner, its netmask, and the network's last host address as the router.
	 */
	private static void joinWifi() throws IOException {
		try (DatagramSocket s = new DatagramSocket()) {
			// Connecting a datagram socket sends nothing; it only picks the local address routed
			// toward the scanner.
			s.connect(InetAddress.getByName(MyData.DEFAULT_IP), 2500);
			InetAddress me = s.getLocalAddress();
			// Without a matching interface address, the network is taken as a single /32 host.
			int prefix = 32;
			for (InterfaceAddress a : NetworkInterface.getByInetAddress(me).getInterfaceAddresses())
				if (a.getAddress().equals(me)) prefix = a.getNetworkPrefixLength();
			// Example: prefix 24 gives a mask of -1 << 8, which is 0xFFFFFF00.
			int ip = ByteBuffer.wrap(me.getAddress()).getInt(), mask = -1 << (32 - prefix);
			DhcpInfo dhcp = new DhcpInfo(); // holds addresses with their first byte lowest
			// ByteBuffer reads big-endian, and reverseBytes puts the address's first byte lowest.
			dhcp.ipAddress = Integer.reverseBytes(ip);
			dhcp.netmask = Integer.reverseBytes(mask);
			dhcp.gateway = Integer.reverseBytes((ip | ~mask) - 1);
			shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		}
	}

	/** Builds and shows the activity the intent names (the app joined to the scanner's Wi-Fi), then runs the main looper's posts. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			joinWifi();
			// The intent must name its component, because the class is loaded from it.
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			// This runs the posts that are due once the activity is shown.
			idle(0);
			return a;
		} catch (ClassNotFoundException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the app from the launcher and follows it through the splash to the home screen. */
	public static Activity launch() {
		return follow(start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.jalledor", index_Activity_first.class.getName())), 1500);
	}

	/** The value of the object's own (declared) field, whatever its access. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String field) {
		try {
			// Only the object's own class is searched, not its superclasses. This is why tab reads
			// KeyEventActivity's field directly.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper for the given milliseconds (0: what is due now). */
	public static void idle(long ms) {
		if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		else shadowOf(Looper.getMainLooper()).idle();
	}

	/** Follows the screens each one starts, as the system would, and returns the last. */
	public static Activity follow(Activity a, long ms) {
		idle(ms);
		Intent next;
		// An intent with no component names no class to start, so it ends the walk.
		while ((next = shadowOf(a).getNextStartedActivity()) != null && next.getComponent() != null) {
			a = start(next);
			idle(ms);
		}
		return a;
	}

	/** The bottom bar's tab i (0 Home .. 4 Scan) of a tab screen. */
	public static View tab(Activity a, int i) throws Exception {
		java.lang.reflect.Field f = KeyEventActivity.class.getDeclaredField("fl_btn");
		f.setAccessible(true);
		return ((View[]) f.get(a))[i];
	}

	/** Touches the view as a finger does (down, then up) and runs what that posts. */
	public static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Both events share downTime t and land at (1, 1), inside the view.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		// The size is at least 1 x 1 because createBitmap rejects the zero size of a window not
		// yet laid out.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
