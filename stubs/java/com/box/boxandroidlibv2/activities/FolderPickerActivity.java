package com.box.boxandroidlibv2.activities;

import android.content.Context;
import android.content.Intent;

import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import stubs.SignInActivity;

/**
 * Stand-in for the Box SDK's folder picker: its button picks the folder it was opened on and returns it under
 * "extraBoxAndroidFile"; backing out returns RESULT_CANCELED.
 */
public class FolderPickerActivity extends SignInActivity {
	private static final String EXTRA_FOLDER_ID = "folderId";

	/**
	 * Only the folder id is kept; the OAuth data and client credentials are ignored here.
	 */
	public static Intent getLaunchIntent(Context context, String folderId, BoxAndroidOAuthData oauth, String clientId, String clientSecret) {
		return new Intent(context, FolderPickerActivity.class).putExtra(EXTRA_FOLDER_ID, folderId);
	}

	@Override
	protected String label() {
		return "Upload to Box folder " + getIntent().getStringExtra(EXTRA_FOLDER_ID);
	}

	@Override
	protected Intent result() {
		return new Intent().putExtra("extraBoxAndroidFile", new BoxAndroidFolder(getIntent().getStringExtra(EXTRA_FOLDER_ID)));
	}
}
