/*
 * Uploads the image named by the "image_path" extra as a photo to the user's Facebook account,
 * logging in for publish first if needed. onCreate builds a UiLifecycleHelper around callback, and
 * the lifecycle hooks and onActivityResult forward to it. myCreateView accepts only IMG files. If
 * the active session is open, it calls updateUI at once; otherwise it opens a new session for
 * publish. When that session reports opened, callback routes through onSessionStateChange to
 * updateUI. updateUI decodes the file into a Bitmap and sends an asynchronous upload whose
 * callback ends the activity, after showing a failure.
 */
package com.jalledor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import velbetor.lib.Unity;

public class FacebookActivity extends MyKeyEventActivity {
	private static final String TAG = "FacebookActivity";
	private boolean isDebug = false;
	/**
	 * Relays lifecycle events and activity results to the Facebook session, which is why myResume,
	 * myPause, myDestroy and onActivityResult forward to it.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Permissions requested when the session is opened for publish in myCreateView.
	 */
	private static final String[] PERMISSIONS = new String[] { "user_photos", "user_videos", "publish_stream", "offline_access", "user_checkins",
			"friends_checkins" };
	private String image_path;
	private boolean isUploaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// callback is a field initialiser, so it already exists when the helper is built here.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Only an opened state leads to an upload; a closed state is just logged.
		if (state.isOpened()) {
			if (isDebug)
				Log.e(TAG, "Logged in...");
			updateUI();
		} else if (state.isClosed()) {
			if (isDebug)
				Log.e(TAG, "Logged out...");
		}
	}

	private void updateUI() {
		Session session = Session.getActiveSession();
		InputStream is = null;

		if (session != null && session.isOpened()) {
			OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
			action.setProperty("", "");
			try {
				// isUploaded stops a second upload, and a second stream, when the session reports
				// opened more than once.
				if (image_path != null && !isUploaded)
					is = new FileInputStream(image_path);
				if (is != null && !isUploaded) {
					// The whole file is decoded into memory here, so the request below does not
					// depend on the stream.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					Request.Callback uploadCallback = new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							if (response.getError() != null)
								Unity.createAlertDialog(context, getString(R.string.WARNING), getString(R.string.CONNECTION_FAILED), getString(R.string.CLOSE),
										"", "", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												activity.finish();
											}
										}, null, null);
							else {
								if (isDebug)
									Log.e(TAG, "upload completed. : " + response.toString());
								finish();
							}
						}
					};
					// Builds a request that posts the bitmap to the user's photos through the open
					// session.
					Request request = Request.newUploadPhotoRequest(session, bitmap, uploadCallback);
					// The request runs asynchronously, so the stream can be closed at once; the
					// bitmap was already decoded. The callback finishes the activity, after
					// showing a failure.
					request.executeAsync();
					is.close();
					isUploaded = true;
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
				finish();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The helper receives the result first, so a completed login updates the session before
		// the cancel check.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// A cancelled login or dialog ends the activity.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	void myCreateView() {
		image_path = this.getIntent().getStringExtra("image_path");
		if (image_path != null) {
			// Only files that Unity.getFileType reports as IMG are uploaded; any other type shows
			// a toast and finishes.
			switch (Unity.getFileType(image_path)) {
			case IMG:
				main.setBackgroundColor(Color.BLACK);
				Session session = Session.getActiveSession();
				// A missing or closed active session is replaced with a new one before its open
				// state is checked.
				if (session == null || session.getState().isClosed()) {
					session = new Session.Builder(this).build();
					Session.setActiveSession(session);
				}
				if (!session.isOpened()) {
					Session.OpenRequest op = new Session.OpenRequest(this);
					// SUPPRESS_SSO makes the login use the web dialog instead of single sign-on.
					op.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
					op.setCallback(callback);
					op.setPermissions(Arrays.asList(PERMISSIONS));
					Session newSession = new Session.Builder(this).build();
					Session.setActiveSession(newSession);
					// openForPublish acts on the session just set as active, and its state changes
					// reach callback through op.
					Session.getActiveSession().openForPublish(op);
				} else
					updateUI();
				break;
			default:
				Toast.makeText(this, "File format not supported", Toast.LENGTH_LONG).show();
				finish();
			}
		} else
			finish();
	}

	@Override
	void myChangeView(boolean changeToLand) {
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// Forwarded to the helper, as are myPause and myDestroy below.
		uiHelper.onResume();
	}

	@Override
	void myPause() {
		uiHelper.onPause();
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
		uiHelper.onDestroy();
	}
}
