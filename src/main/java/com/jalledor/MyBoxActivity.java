package com.jalledor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;

/**
 * Uploads one image, passed in the "image_path" extra, to Box: signs in through OAuth when there
 * is no signed-in client, then opens the Box folder picker.
 */
public class MyBoxActivity extends MyKeyEventActivity {

	private static final String TAG = "Box";
	/** if debug mode */
	private boolean isDebug = true;

	/** BOX Client ID for this App */
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	/** BOX Client Secret for this App */
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	/** redirect URL */
	private static final String REDIRECT_URL = "https://boxsdk";

	// Request flow codes
	private static final int AUTH_REQUEST = 1;
	private static final int UPLOAD_REQUEST = 2;

	/** current file path or image path */
	private String image_path;
	/**
	 * Guards doUpload; nothing in this class ever sets it to true, so it never blocks a launch.
	 */
	private boolean isUpload = false;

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

	@Override
	void myCreateView() {
		isUpload = false;
		// A null path ends the activity at once without starting any Box flow.
		image_path = getIntent().getStringExtra("image_path");
		if (image_path != null) {
			// The client sits on the shared application object, so a sign-in made here is reused
			// on later launches.
			if (my.mBoxAndroidClient == null || !my.mBoxAndroidClient.isAuthenticated()) {
				startAuthentication();
			} else {
				doUpload();
			}
		} else {
			if (isDebug) {
				Log.e(TAG, "image_path is null.");
			}
			finish();
		}
	}

	@Override
	void myChangeView(boolean isLandscape) {
	}

	/**
	 * start OAuth authentication
	 */
	private void startAuthentication() {
		if (isDebug) {
			Log.e(TAG, "start authentication");
		}

		// Launches the Box sign-in screen; its result comes back to onActivityResult under
		// AUTH_REQUEST.
		final Intent intent = OAuthActivity.createOAuthActivityIntent(this, CLIENT_ID, CLIENT_SECRET, false, REDIRECT_URL);
		startActivityForResult(intent, AUTH_REQUEST);
	}
	
	/**
	 * do upload image file
	 */
	private void doUpload() {
		if (!isUpload) {
			try {
				// "0" is passed as the start folder of the picker. A failure to read the auth data
				// is printed and ends the activity.
				final Intent uploadIntent = FolderPickerActivity.getLaunchIntent(this, "0", my.mBoxAndroidClient.getAuthData(), CLIENT_ID,
						CLIENT_SECRET);
				startActivityForResult(uploadIntent, UPLOAD_REQUEST);
			} catch (AuthFatalFailureException e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case AUTH_REQUEST:
				onAuthenticated(resultCode, data);
			break;
			case UPLOAD_REQUEST:
				onFolderSelected(resultCode, data);
			break;
			default:
			break;
		}
	}

	/**
	 * if authenticate success, get BoxAndroidClient
	 * @param resultCode
	 * @param data
	 */
	private void onAuthenticated(final int resultCode, final Intent data) {
		// A cancelled or failed sign-in ends the activity, so the image is not uploaded.
		if (Activity.RESULT_OK != resultCode) {
			finish();
		} else {
			// Reads the sign-in data from the result under the key "boxAndroidClient_oauth" and
			// builds a new shared client from it.
			final BoxAndroidOAuthData oauthData = (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth");
			my.mBoxAndroidClient = new BoxAndroidClient(CLIENT_ID, CLIENT_SECRET, null, null);
			my.mBoxAndroidClient.authenticate(oauthData);
			// The client was just assigned, so this check is never true and the upload always
			// starts.
			if (null == my.mBoxAndroidClient) {
				if (isDebug) {
					Log.e(TAG, "Box client authenticate failed.");
				}
			} else {
				if (isDebug) {
					Log.e(TAG, "doupload");
				}
				doUpload();
			}
		}
	}

	/**
	 * On select destination folder
	 * @param resultCode
	 * @param data
	 */
	private void onFolderSelected(final int resultCode, final Intent data) {
		// A cancelled or failed pick finishes at once; on RESULT_OK the image is uploaded into the
		// picked folder off the main thread, then the activity finishes.
		if (Activity.RESULT_OK != resultCode) {
			finish();
		} else {
			final BoxAndroidFolder folder = (BoxAndroidFolder) data.getParcelableExtra("extraBoxAndroidFile");
			new AsyncTask<ObjectUtils.Null, Integer, ObjectUtils.Null>() {

				@Override
				protected ObjectUtils.Null doInBackground(ObjectUtils.Null... params) {
					try {
						File imageFile = new File(image_path);
						BoxFile boxFile = my.mBoxAndroidClient.getFilesManager().uploadFile(
								BoxFileUploadRequestObject.uploadFileRequestObject(folder.getId(), imageFile.getName(), imageFile,
										my.mBoxAndroidClient.getJSONParser()));
						if (isDebug) {
							Log.e(TAG, "box file type: " + boxFile.getType().toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(ObjectUtils.Null result) {
					finish();
				}
			}.execute();
		}
	}

}
