package stubs;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Shared by the cloud SDK stand-ins (Box, Dropbox, Evernote, Facebook, Live, Google Drive): stands in for the
 * services' storage, kept under the system property stubs.cloud.dir, and for their network threads.
 */
public final class Cloud {
	/** The folder of a service (and sub folders), made when missing. */
	public static File dir(String... names) {
		File dir = new File(System.getProperty("stubs.cloud.dir", new File(System.getProperty("java.io.tmpdir"), "cloud").getPath()));
		for (String name : names)
			dir = new File(dir, name);
		dir.mkdirs();
		return dir;
	}

	/** Stores the bytes as a whole: written aside, then moved in place, so a stored file is always complete. */
	public static File store(File dir, String name, byte[] data) throws IOException {
		File file = new File(dir, name), part = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		Files.write(part.toPath(), data);
		Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return file;
	}

	/** Reads the stream to its end, or up to max bytes. */
	public static byte[] read(InputStream in, long max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (out.size() < max && (n = in.read(buf, 0, (int) Math.min(buf.length, max - out.size()))) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** A new token or id, as a service gives at sign-in or upload. */
	public static String token() {
		return UUID.randomUUID().toString();
	}

	/** Runs a service call off the main thread. */
	public static void background(Runnable work) {
		new Thread(work).start();
	}

	/** Delivers a callback on the main thread. */
	public static void onMain(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
