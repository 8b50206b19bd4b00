package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

import stubs.Cloud;

/**
 * Stand-in for the Live SDK's sign-in client: initialize answers CONNECTED only when someone signed in before in
 * this process, login signs in with a new session; listeners are called on the main thread.
 */
public class LiveAuthClient {
	private static LiveConnectSession signedIn;

	public LiveAuthClient(Context context, String clientId) {
	}

	public void initialize(Iterable<String> scopes, final LiveAuthListener listener) {
		final LiveConnectSession session = signedIn;
		Cloud.onMain(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(session != null ? LiveStatus.CONNECTED : LiveStatus.NOT_CONNECTED, session, null);
			}
		});
	}

	/**
	 * Signs in at once, with no sign-in screen, unlike the Live SDK, whose login shows one.
	 */
	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		final LiveConnectSession session = new LiveConnectSession(Cloud.token());
		signedIn = session;
		Cloud.onMain(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
			}
		});
	}
}
