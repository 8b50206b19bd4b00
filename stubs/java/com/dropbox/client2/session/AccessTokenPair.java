package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox SDK's access token and secret, made at sign-in.
 */
public class AccessTokenPair {
	public final String key, secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
