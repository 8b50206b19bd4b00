package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's activity helper: the activity's status callback follows the active session
 * while it is resumed; an opened session's token outlives the activity's re-creation; a cancelled result closes
 * a session not yet opened.
 */
public class UiLifecycleHelper {
	private static final String TOKEN = "com.facebook.accessToken";
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		String token = savedInstanceState == null ? null : savedInstanceState.getString(TOKEN);
		if (token != null && Session.getActiveSession() == null)
			Session.setActiveSession(new Session(token));
	}

	public void onResume() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().addCallback(callback);
	}

	public void onPause() {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().removeCallback(callback);
	}

	public void onDestroy() {
		onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
			outState.putString(TOKEN, session.accessToken);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null && resultCode == Activity.RESULT_CANCELED && !session.isOpened())
			session.close();
	}
}
