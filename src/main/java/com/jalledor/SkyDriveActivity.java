/*
 * Uploads one image, named by the "image_path" intent extra, to the user's SkyDrive and then
 * closes the activity. myCreateView posts an empty message. The handler builds the auth client and
 * first calls initialize, which can reconnect without asking the user. It falls back to an
 * interactive login only when initialize does not report CONNECTED. Both successful paths store a
 * LiveConnectClient in my.mSkyDriveClient before calling doUpload, which relies on that order, and
 * every refusal or auth error ends in finish().
 */
package com.jalledor;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.File;
import java.util.Arrays;

public class SkyDriveActivity extends MyKeyEventActivity{

	private static final String TAG = "SkyDriveActivtiy";
	/**
	 * Set to true to turn on the Log.e traces below; the error log in the outer onAuthError is
	 * written either way.
	 */
	private boolean isDebug = false;

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String[] SCOPES = {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update"};

	private String		image_path;
	
	/**
	 * The message's contents are ignored, so any message starts the sign-in sequence. The Handler
	 * is created along with the activity, so handleMessage runs on the main thread's looper.
	 */
	private Handler 	handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			my.mSkyDriveAuth = new LiveAuthClient( context, CLIENT_ID );
			
			my.mSkyDriveAuth.initialize( Arrays.asList(SCOPES), new LiveAuthListener(){

				@Override
				public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) 
				{
					if (status == LiveStatus.CONNECTED) 
					{
						if( isDebug ) Log.e( TAG, "1 Signed in." );
						
						my.mSkyDriveClient = new LiveConnectClient( session );
						doUpload();
					}
					else
					{
						if( isDebug ) Log.e( TAG, "1 Not signed in." );
						
						// A second listener handles the interactive login; a status other than
						// CONNECTED here, such as the user declining, closes the activity without
						// uploading.
						my.mSkyDriveAuth.login( activity, Arrays.asList(SCOPES), new LiveAuthListener(){
							@Override
							public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) 
							{
								if (status == LiveStatus.CONNECTED) 
								{
									if( isDebug ) Log.e( TAG, "2 Signed in." );
									
									my.mSkyDriveClient = new LiveConnectClient( session );
									
									doUpload();
								}
								else
								{
									if( isDebug ) Log.e( TAG, "2 Not signed in." );
									
									finish();
								}
							}

							@Override
							public void onAuthError(LiveAuthException exception, Object userState) 
							{
								if( isDebug ) Log.e( TAG, exception.getMessage() );
								
								my.mSkyDriveClient = null;
								finish();
							}});
					}
				}
				
				@Override
				public void onAuthError(LiveAuthException exception, Object userState)
				{
					Log.e( TAG, exception.getMessage() );
					
					my.mSkyDriveClient = null;
					finish();
				}
			});
		}
	};
	
	@Override
	void myCreateView() 
	{
		image_path = this.getIntent().getStringExtra( "image_path" );
		
		if( image_path != null )
			handler.sendEmptyMessage( 0 );
		else
			finish();
	}
	
	@Override
	void myChangeView(boolean isLandscape) {}

	/**
	 * Expects my.mSkyDriveClient to be set, which both callers do just before calling. The file
	 * keeps its own name, so "/sdcard/a/pic.jpg" is sent as "pic.jpg" to "me/skydrive".
	 */
	private void doUpload()
	{
		if( image_path != null )
		{
			File image_file = new File( image_path );
			
			// A missing file ends the activity with no upload.
			if( image_file != null && image_file.exists() )
			{
				my.mSkyDriveClient.uploadAsync( "me/skydrive", image_file.getName(), image_file, new LiveUploadOperationListener(){
					@Override
					public void onUploadCompleted(LiveOperation operation) 
					{
						if( isDebug ) Log.e( TAG, "Upload completed." );
						finish();
					} // onUploadCompleted
	
					@Override
					public void onUploadFailed(LiveOperationException exception,
							LiveOperation operation) 
					{
						if( isDebug ) Log.e( TAG, exception.getMessage() );
						finish();
					} // onUploadFailed
	            
					@Override
					public void onUploadProgress(int totalBytes,
							int bytesRemaining, LiveOperation operation) 
					{
						// Do nothing
					} // onUploadProgress
				});
				finish();
			}
			else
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
