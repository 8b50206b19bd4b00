package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox SDK's app key and secret.
 */
public class AppKeyPair {
	/**
	 * The key and secret are dropped here; the Dropbox SDK keeps them.
	 */
	public AppKeyPair(String key, String secret) {
	}
}
