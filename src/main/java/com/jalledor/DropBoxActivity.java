/*
 * Uploads the file named by the "image_path" intent extra to the root of the user's Dropbox, then
 * finishes the activity. myCreateView builds a session from the app key pair. If the session is
 * already linked, it uploads at once. Otherwise it restores a token pair from my.dropboxKey and
 * my.dropboxSecret, or starts Dropbox authentication. myResume completes a returned
 * authentication, copies the new token pair back into my.dropboxKey and my.dropboxSecret, and
 * calls doUpload. doUpload starts the AsyncUploadTask at most once, and that task finishes the
 * activity when the put ends. myDestroy unlinks the session.
 */
package com.jalledor;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropBoxActivity extends MyKeyEventActivity {
	private static final String TAG = "DropBoxActivity";
	/**
	 * Gates every Log.e call in this class; with false the only output is the Log.i on an
	 * authentication failure.
	 */
	private boolean isDebug = false;
	private final static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private final static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * The DROPBOX access type addresses the whole Dropbox, so the "/" path used by putFile is the
	 * account root.
	 */
	private final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	/**
	 * Holds either the pair rebuilt from my.dropboxKey and my.dropboxSecret or the pair read after
	 * finishAuthentication.
	 */
	private AccessTokenPair accessTokenPair;
	/**
	 * isAuthorized gates doUpload, and isUploaded keeps the single AsyncUploadTask from being
	 * executed twice.
	 */
	private boolean isAuthorized, isUploaded;
	private String image_path;
	private AsyncUploadTask asyncUploadTask;
	// Set after the first resume, so a later resume without a successful authentication means the user cancelled
	private int after_auth = 0;

	@Override
	void myCreateView() {
		// my.readPref() is called before my.dropboxKey and my.dropboxSecret are tested below.
		my.readPref();
		isUploaded = false;
		isAuthorized = false;
		image_path = this.getIntent().getStringExtra("image_path");
		if (image_path != null) {
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			my.mDropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
			// Only when the session is neither linked nor holding a completed authentication does
			// the code try the stored token pair or start a new login.
			if (!my.mDropboxAPI.getSession().isLinked() && !my.mDropboxAPI.getSession().authenticationSuccessful()) {
				// An empty key or secret means there is no token pair to try, so authentication
				// starts; its outcome is picked up in myResume.
				if (my.dropboxKey.equals("") || my.dropboxSecret.equals("")) {
					if (isDebug)
						Log.e(TAG, "start auth");
					my.mDropboxAPI.getSession().startAuthentication(context);
				} else {
					if (isDebug)
						Log.e(TAG, "no key or no secret.");
					// If the restored pair makes the session report linked, the upload starts
					// without any login; otherwise authentication starts as in the empty case.
					accessTokenPair = new AccessTokenPair(my.dropboxKey, my.dropboxSecret);
					my.mDropboxAPI.getSession().setAccessTokenPair(accessTokenPair);
					if (my.mDropboxAPI.getSession().isLinked()) {
						isAuthorized = true;
						doUpload();
					} else {
						my.mDropboxAPI.getSession().startAuthentication(context);
					}
				}
			} else {
				if (isDebug)
					Log.e(TAG, "Dropbox is linked.");
				isAuthorized = true;
				doUpload();
			}
		} else
			this.finish();
	}

	@Override
	void myChangeView(boolean changeToLand) {
	}

	private void doUpload() {
		if (asyncUploadTask == null)
			asyncUploadTask = new AsyncUploadTask();
		if (isDebug)
			Log.e(TAG, "isAuthorized: " + isAuthorized + " isUploaded: " + isUploaded);
		if (isAuthorized && !isUploaded) {
			// Set before execute because an AsyncTask instance throws IllegalStateException if
			// executed a second time.
			isUploaded = true;
			// The activity stays until the task ends (onPostExecute finishes it), so myDestroy does
			// not unlink the session while the upload runs.
			asyncUploadTask.execute(image_path);
		}
	}

	private class AsyncUploadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The Dropbox path keeps only the file name: a local ".../pics/a.jpg" is stored as
			// "/a.jpg".
			File file = new File(params[0]);
			DropboxAPI.Entry response = null;
			FileInputStream inputStream = null;
			String returnString = null;

			try {
				if (isDebug)
					Log.e(TAG, "upload file to dropbox..");
				inputStream = new FileInputStream(file);
				// Sends file.length() bytes from the stream, with no parent revision and no
				// progress listener.
				response = my.mDropboxAPI.putFile("/" + file.getName(), inputStream, file.length(), null, null);
				if (isDebug)
					Log.e(TAG, "response : " + response.rev);
			}

			catch (DropboxUnlinkedException e) {
				e.printStackTrace();
				returnString = e != null && e.getMessage() != null ? e.getMessage() : returnString;
			} catch (DropboxException e) {
				e.printStackTrace();
				returnString = e != null && e.getMessage() != null ? e.getMessage() : returnString;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				returnString = e != null && e.getMessage() != null ? e.getMessage() : returnString;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						returnString = e != null && e.getMessage() != null ? e.getMessage() : returnString;
					}
				}
			}
			// The result is the new revision only when a response exists and no error message was
			// recorded; otherwise it is the error message, or null.
			returnString = response != null && returnString == null ? response.rev : returnString;
			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && isDebug)
				Log.e(TAG, "The uploaded file's rev is: " + result);
			// Runs on the UI thread and ends the activity whether the put succeeded or failed.
			finish();
		}
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		if (isDebug)
			Log.e(TAG, " is Authorized: " + isAuthorized + " success: " + my.mDropboxAPI.getSession().authenticationSuccessful());
		// A completed login is finished here, and its key and secret go into my.dropboxKey and
		// my.dropboxSecret so a later myCreateView can restore the session without logging in.
		if (!isAuthorized && my.mDropboxAPI != null && my.mDropboxAPI.getSession().authenticationSuccessful()) {
			try {
				my.mDropboxAPI.getSession().finishAuthentication();
				accessTokenPair = my.mDropboxAPI.getSession().getAccessTokenPair();
			} catch (IllegalStateException e) {
				Log.i("DbAuthLog", "Error authenticating", e);
			}
			my.dropboxKey = accessTokenPair.key;
			my.dropboxSecret = accessTokenPair.secret;
			isAuthorized = true;
			doUpload();
		} else {
			// after_auth is 1 only from the second call on, so a resume after the login screen
			// with no successful authentication is taken as a cancel.
			if (after_auth == 1 && !isAuthorized) {
				if (my.mDropboxAPI == null || !my.mDropboxAPI.getSession().authenticationSuccessful()) {
					if (isDebug)
						Log.e(TAG, "user cancel.");
					finish();
				}
			}
		}
		// Set after the checks so the very first call can never finish the activity.
		after_auth = 1;
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
		// Unlinking on destroy means the next launch relies on my.dropboxKey and my.dropboxSecret
		// to relink.
		if (my.mDropboxAPI != null && my.mDropboxAPI.getSession().isLinked()) {
			my.mDropboxAPI.getSession().unlink();
		}

	}

}
