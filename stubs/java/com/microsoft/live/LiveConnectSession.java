package com.microsoft.live;

/**
 * Stand-in for the Live SDK's signed-in session: the access token made at sign-in.
 */
public class LiveConnectSession {
	final String clientId, accessToken;

	LiveConnectSession(String clientId, String accessToken) {
		this.clientId = clientId;
		this.accessToken = accessToken;
	}
}
