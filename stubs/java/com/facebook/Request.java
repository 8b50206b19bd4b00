package com.facebook;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import stubs.Cloud;

/**
 * Stand-in for the Facebook SDK's request: a photo upload stores the bitmap as a PNG under the "facebook" folder
 * of stubs.cloud.dir off the main thread, then calls back on the main thread.
 */
public class Request {
	private final Session session;
	private final Bitmap bitmap;
	private final Callback callback;

	private Request(Session session, Bitmap bitmap, Callback callback) {
		this.session = session;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap bitmap, Callback callback) {
		return new Request(session, bitmap, callback);
	}

	public void executeAsync() {
		Cloud.background(new Runnable() {
			@Override
			public void run() {
				File file = null;
				Exception error = null;
				try {
					if (session == null || !session.isOpened())
						throw new IOException("Session is not opened");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					file = Cloud.store(Cloud.dir("facebook"), Cloud.token() + ".png", out.toByteArray());
				} catch (IOException e) {
					error = e;
				}
				final Response response = new Response(file, error);
				Cloud.onMain(new Runnable() {
					@Override
					public void run() {
						if (callback != null)
							callback.onCompleted(response);
					}
				});
			}
		});
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
