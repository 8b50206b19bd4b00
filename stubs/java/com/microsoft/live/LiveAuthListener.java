package com.microsoft.live;

/**
 * Stand-in for the Live SDK's sign-in listener.
 */
public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
