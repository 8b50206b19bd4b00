package com.jalledor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;

/**
 * Uploads the image named by the "image_path" extra to Google Drive, signing in first when no
 * signed-in client is kept, then closes itself.
 */
public class GoogleDriveActivity extends MyKeyEventActivity {
	private static final String TAG = "GoogleDriveActivity";
	private boolean isDebug = false;
	// Google sign-in request
	private static final int AUTH_REQUEST = 1;
	private String image_path;
	/**
	 * Set once an upload starts, so each activity instance uploads at most once.
	 */
	private boolean isUploaded;

	@Override
	void myCreateView() {
		isUploaded = false;
		// Without an image path there is nothing to upload, so the activity finishes at once.
		image_path = this.getIntent().getStringExtra("image_path");
		if (image_path != null) {
			// The client is kept in my, so a sign-in made here is reused by later shares.
			if (my.mGoogleDrive != null)
				doUpload();
			else
				startActivityForResult(Drive.newSignInIntent(context), AUTH_REQUEST);
		} else
			finish();
	}

	@Override
	void myChangeView(boolean changeToLand) {
	}

	private void doUpload() {
		if (!isUploaded) {
			// Set before the task starts, so a second call from the sign-in result cannot queue a
			// second upload.
			isUploaded = true;
			new AsyncUploadTask().execute(image_path);
		}
	}

	private class AsyncUploadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The file is stored under its own name in the Drive root; the result is its id.
			try {
				return my.mGoogleDrive.upload(new File(params[0]));
			} catch (IOException e) {
				// Errors are logged only when isDebug is set and the exception carries a message.
				if (isDebug && e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isDebug)
				Log.e(TAG, "The uploaded file's id is: " + result);
			// The activity closes whether or not the upload worked; result is null after a
			// failure.
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful sign-in builds the client and starts the upload; a cancelled one closes the
		// activity.
		if (requestCode == AUTH_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				my.mGoogleDrive = new Drive(data);
				doUpload();
			} else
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
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
	}
}
