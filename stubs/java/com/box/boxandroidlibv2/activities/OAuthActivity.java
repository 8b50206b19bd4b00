package com.box.boxandroidlibv2.activities;

import android.content.Context;
import android.content.Intent;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import stubs.Cloud;
import stubs.SignInActivity;

/**
 * Stand-in for the Box SDK's sign-in screen: its button returns RESULT_OK with new OAuth data under
 * "boxAndroidClient_oauth"; backing out returns RESULT_CANCELED.
 */
public class OAuthActivity extends SignInActivity {
	public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret, boolean allowShowRedirect, String redirectUrl) {
		return new Intent(context, OAuthActivity.class);
	}

	@Override
	protected String label() {
		return "Sign in to Box";
	}

	@Override
	protected Intent result() {
		return new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(Cloud.token()));
	}
}
