package com.microsoft.live;

/**
 * Stand-in for the Live SDK's signed-in session: the access token made at sign-in.
 */
public class LiveConnectSession {
	/**
	 * The token is only a package-private field here; the Live SDK session hands it out through
	 * getAccessToken().
	 */
	final String accessToken;

	LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}
}
