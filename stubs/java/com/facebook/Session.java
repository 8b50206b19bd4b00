package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import stubs.Cloud;

/**
 * Stand-in for the Facebook SDK's session: openForPublish signs in with a new access token and calls the status
 * callbacks with OPENED on the main thread.
 */
public class Session {
	private static Session activeSession;
	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private SessionState state;
	String accessToken;

	Session(String accessToken) {
		this.accessToken = accessToken;
		state = accessToken == null ? SessionState.CREATED : SessionState.OPENED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Unlike the SDK, no login screen opens; a token is made and OPENED is sent without user
	 * action.
	 */
	public void openForPublish(OpenRequest openRequest) {
		if (openRequest.callback != null)
			addCallback(openRequest.callback);
		Cloud.onMain(new Runnable() {
			@Override
			public void run() {
				accessToken = Cloud.token();
				setState(SessionState.OPENED);
			}
		});
	}

	void close() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new LinkedHashSet<StatusCallback>(callbacks))
			callback.call(this, state, null);
	}

	void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			// Always CREATED with no token here; the SDK's builder can load a cached token.
			return new Session(null);
		}
	}

	/** Only the callback counts: the stand-in's sign-in asks for no login page nor permissions. */
	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
		}

		public void setCallback(StatusCallback callback) {
			this.callback = callback;
		}

		public void setPermissions(List<String> permissions) {
		}
	}
}
