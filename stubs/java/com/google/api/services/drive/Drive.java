package com.google.api.services.drive;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Cloud;
import stubs.SignInActivity;

/**
 * Stand-in for the Google Drive SDK's client: signed in from the sign-in screen's result; upload stores a file
 * under the "googledrive" folder of stubs.cloud.dir (a blocking call, made off the main thread).
 */
public class Drive {
	private static final String SERVICE = "googledrive";

	/** The sign-in screen; its result builds the client. */
	public static Intent newSignInIntent(Context context) {
		return SignInActivity.intent(context, SERVICE);
	}

	public Drive(Intent signInResult) {
		SignInActivity.take(SERVICE);
		if (signInResult == null || signInResult.getStringExtra(SignInActivity.EXTRA_TOKEN) == null)
			throw new IllegalArgumentException("Not signed in");
	}

	/** Stores the file under its name; returns the new file's id. */
	public String upload(File file) throws IOException {
		Cloud.store(Cloud.dir(SERVICE), file.getName(), Files.readAllBytes(file.toPath()));
		return Cloud.token();
	}
}
