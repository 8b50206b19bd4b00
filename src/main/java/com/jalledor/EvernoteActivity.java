/*
 * Turns the file named by the "image_path" extra into an Evernote note with that file attached,
 * and creates it in the user's account. myCreateView creates the shared EvernoteSession in
 * my.mEvernoteSession if needed. It then uploads at once when logged in, or starts OAuth. The
 * OAuth result reaches onActivityResult, which calls doUpload on success and finishes on cancel.
 * doUpload builds a Resource, wraps it in a Note whose ENML content points at it, and hands the
 * note to an asynchronous note store call whose callback ends the activity.
 */
package com.jalledor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.OnClientCallback;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import velbetor.lib.Unity;

public class EvernoteActivity extends MyKeyEventActivity {
	private static final String TAG = "EvernoteActivity";
	private boolean isDebug = false;
	private String image_path;
	private boolean isUploaded;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * PRODUCTION selects the live Evernote service rather than the sandbox.
	 */
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;
	/**
	 * Title used for every file that is not a PDF.
	 */
	private static final String IMAGE_TITLE = "Jalledor Image";

	@Override
	void myCreateView() {
		image_path = this.getIntent().getStringExtra("image_path");
		main.setBackgroundColor(Color.BLACK);
		isUploaded = false;
		if (image_path != null) {
			// The session is built only when my.mEvernoteSession is null and is then reused.
			if (my.mEvernoteSession == null)
				my.mEvernoteSession = EvernoteSession.getInstance(this, CONSUMER_KEY, CONSUMER_SECRET, EVERNOTE_SERVICE);
			if (my.mEvernoteSession.isLoggedIn()) {
				doUpload();
			} else {
				// Starts the OAuth screen; its result comes back through onActivityResult with
				// REQUEST_CODE_OAUTH.
				my.mEvernoteSession.authenticate(context);
			}
		} else
			finish();
	}

	@Override
	void myChangeView(boolean changeToLand) {
	}

	private void doUpload() {
		// Guards against a second note, since doUpload is reached from both myCreateView and
		// onActivityResult.
		if (!isUploaded) {
			isUploaded = true;
			if (isDebug)
				Log.e(TAG, "isUploading");
			try {
				String mime = Unity.getFileMimeType(image_path);
				File file = new File(image_path);
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				// The stream is read only to compute the hash for FileData, so it is closed right
				// after.
				FileData data = new FileData(EvernoteUtil.hash(in), file);
				in.close();
				Resource resource = new Resource();
				resource.setData(data);
				resource.setMime(mime);
				ResourceAttributes attributes = new ResourceAttributes();
				attributes.setFileName(file.getName());
				resource.setAttributes(attributes);
				Note note = new Note();
				// PDFs are titled with their file name
				if (Unity.getFileType(image_path) == Unity.fileType.PDF)
					note.setTitle(Unity.getFileName(file.getName()));
				else
					note.setTitle(IMAGE_TITLE);
				note.addToResources(resource);
				// ENML body with an empty paragraph and an en-media tag built from the resource,
				// which makes the attachment show inside the note.
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
						+ "<p></p>" + EvernoteUtil.createEnMediaTag(resource) + "</en-note>";
				note.setContent(content);
				// Creating the note store client can throw TTransportException, which is caught
				// below.
				my.mEvernoteSession.getClientFactory().createNoteStoreClient().createNote(note, new OnClientCallback<Note>() {
					@Override
					public void onSuccess(Note data) {
						if (isDebug)
							Log.e(TAG, "Upload success");
						// onSuccess and onException run after createNote returns; each ends the
						// activity, onException after showing the failure.
						finish();
					}

					@Override
					public void onException(Exception exception) {
						if (isDebug)
							Log.e(TAG, "Error saving note", exception);
						// A one-button dialog: the two other labels are empty and their listeners
						// null, and Close dismisses it and ends the activity.
						Unity.createAlertDialog(context, getString(R.string.WARNING), getString(R.string.CONNECTION_FAILED), getString(R.string.CLOSE),
								"", "", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										activity.finish();
									}
								}, null, null);
					}
				});
				// The activity waits for the callback; any of the listed failures just finishes it.
			} catch (FileNotFoundException e) {
				if (isDebug && e != null && e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				finish();
			} catch (IOException e) {
				if (isDebug && e != null && e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				finish();
			} catch (TTransportException e) {
				if (isDebug && e != null && e.getMessage() != null)
					Log.e(TAG, e.getMessage());
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the OAuth request code triggers the upload; OK results for other
		// codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Evernote OAuth request
			case EvernoteSession.REQUEST_CODE_OAUTH:
				doUpload();
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled login ends the activity without uploading.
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
