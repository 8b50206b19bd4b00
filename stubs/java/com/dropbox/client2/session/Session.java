package com.dropbox.client2.session;

/**
 * Stand-in for the Dropbox SDK's session: linked while it holds an access token pair.
 */
public abstract class Session {
	public enum AccessType {
		DROPBOX
	}

	private AccessTokenPair accessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public boolean isLinked() {
		return accessTokenPair != null && accessTokenPair.key.length() > 0 && accessTokenPair.secret.length() > 0;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void unlink() {
		accessTokenPair = null;
	}
}
