package com.microsoft.live;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Cloud;

/**
 * Stand-in for the Live SDK's OneDrive client: uploadAsync stores the file under the "skydrive" folder of
 * stubs.cloud.dir ("me/skydrive" is its root) off the main thread, then calls the listener on the main thread.
 */
public class LiveConnectClient {
	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	public LiveOperation uploadAsync(final String path, final String filename, final File file, final LiveUploadOperationListener listener) {
		final LiveOperation operation = new LiveOperation();
		Cloud.background(new Runnable() {
			@Override
			public void run() {
				LiveOperationException error = null;
				try {
					if (session == null || session.accessToken == null)
						throw new IOException("Not signed in");
					File dir = path.equals("me/skydrive") ? Cloud.dir("skydrive") : Cloud.dir("skydrive", path);
					Cloud.store(dir, filename, Files.readAllBytes(file.toPath()));
				} catch (IOException e) {
					error = new LiveOperationException(e.getMessage());
				}
				final LiveOperationException failure = error;
				Cloud.onMain(new Runnable() {
					@Override
					public void run() {
						if (failure == null)
							listener.onUploadCompleted(operation);
						else
							listener.onUploadFailed(failure, operation);
					}
				});
			}
		});
		return operation;
	}
}
