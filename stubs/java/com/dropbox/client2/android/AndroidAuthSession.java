package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import stubs.Cloud;
import stubs.SignInActivity;

/**
 * Stand-in for the Dropbox SDK's Android session: startAuthentication opens the sign-in screen; on the caller's
 * next resume authenticationSuccessful tells whether the user signed in, and finishAuthentication links a new
 * token pair.
 */
public class AndroidAuthSession extends Session {
	private static final String SERVICE = "dropbox";
	private boolean started;
	private String signIn;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		super(appKeyPair, accessType);
	}

	public void startAuthentication(Context context) {
		SignInActivity.take(SERVICE);
		started = true;
		context.startActivity(SignInActivity.intent(context, SERVICE));
	}

	public boolean authenticationSuccessful() {
		if (started && signIn == null)
			signIn = SignInActivity.take(SERVICE);
		return signIn != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful())
			throw new IllegalStateException("Not signed in");
		setAccessTokenPair(new AccessTokenPair(signIn, Cloud.token()));
		signIn = null;
		started = false;
	}
}
