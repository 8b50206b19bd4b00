/*
 * Downloads each given URL into the download folder on a background thread, then makes a thumbnail
 * for each image and JPEG pages for each PDF. The constructor shows a non-cancelable progress
 * dialog at once, so the task must be built on the UI thread. onPostExecute or onCancelled closes
 * the dialog and passes a result string to the listener. Files are fetched one after another, and
 * the first failure ends the batch while earlier downloads stay in place. getHTTPStatus reports
 * the last status code, -1 for a parse or protocol error, or -2 for an I/O error.
 */
package com.jalledor.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalledor.MyData;
import com.jalledor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import velbetor.lib.Unity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncDownloadTask extends AsyncTask<String, Void, String> {

	private final static String TAG = "AsyncDownloadTask";
	/**
	 * Timeouts are in milliseconds: 2 seconds to connect, 5 seconds between packets.
	 */
	private final static int CONNECT_TIMEOUT = 2000;
	private final static int SOCKET_TIMEOUT = 5000;

	private boolean isDebug = false;
	
	/**
	 * Holds the last HTTP status, -1 after a URL parse or protocol error, or -2 after an I/O
	 * error; it is 0 until a request finishes.
	 */
	private int result_status;
	private MyData my;
	private Context context;
	private String download_path;
	private String thumbnail_path;
	private File download_dir;
	
	private ProgressDialog popupDialog;
	
	private OnTaskCompleted listener; 

	private boolean isFinished;
	
	public AsyncDownloadTask( Context c, MyData my, OnTaskCompleted listener ) 
	{
		this.context = c;
		this.my = my;
		this.download_path = my.DOWNLOAD_PATH;
		this.thumbnail_path = my.THUMBNAIL_PATH; 
		this.listener = listener;
		
		this.download_dir = new File( this.download_path );
		
		popupDialog = new ProgressDialog( c );
		popupDialog.setMessage( c.getText( R.string.FILE_DOWNLOADING ) );
		popupDialog.setCancelable( false );
		popupDialog.setIndeterminate( true );
		popupDialog.setIndeterminateDrawable( c.getResources().getDrawable( R.drawable.loading_rotate ) );
		popupDialog.show();
	} // AsyncDownloadTask
	
	@Override
	protected void onPreExecute() 
	{
		// mkdir makes one level only, so a missing parent leaves no folder, and the
		// FileOutputStream later fails with an I/O error (status -2).
		if( !download_dir.isDirectory() )
			download_dir.mkdir();
		
		isFinished = false;
	} // onPreExecute
	
	@Override
	protected String doInBackground(String... params) 
	{
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpParams httpParams = new BasicHttpParams();
		
		// A stalled transfer ends with an I/O error after 5 seconds without data.
		HttpConnectionParams.setConnectionTimeout( httpParams, CONNECT_TIMEOUT );
		HttpConnectionParams.setSoTimeout( httpParams, SOCKET_TIMEOUT );
		
		for( String url: params )
		{
			System.gc();
			
			String encoded_url = null;
			
			if( isDebug ) Log.e( TAG, "url: "+url );
			
			try 
			{
				URL parsed_url = new URL(url);
				URI uri = new URI(parsed_url.getProtocol(), parsed_url.getUserInfo(), parsed_url.getHost(), parsed_url.getPort(), parsed_url.getPath(), parsed_url.getQuery(), parsed_url.getRef());
				encoded_url = uri.toURL().toString();
			} // try
			catch (MalformedURLException e1) {
				e1.printStackTrace();
				result_status = -1;
				// The dialog is left to onPostExecute, which receives this message.
				return e1.getMessage();
			}
			catch (URISyntaxException e1) {
				e1.printStackTrace();
				result_status = -1;
				return e1.getMessage();
			} // catch
			
			if( isDebug ) Log.e( TAG, "encoded url: "+encoded_url );
			
			HttpGet httpget = new HttpGet( encoded_url );
			httpget.setParams( httpParams );

			File file = null;
			InputStream in = null;
			FileOutputStream fo = null;
			
			try 
			{
				HttpResponse response = httpclient.execute( httpget );
				
				StatusLine statusLine = response.getStatusLine();  
				// On a status other than 200 the method returns the whole status line, such as
				// "HTTP/1.1 404 Not Found", and result_status keeps 404.
				result_status = statusLine.getStatusCode();
				
				if( isDebug ) Log.e( TAG, "result: "+result_status );
				
				// A status other than 200 ends the task with that status and an error.
				if( result_status == HttpStatus.SC_OK )
				{
					in = response.getEntity().getContent();
					// The local name comes from the original url rather than the encoded one, and
					// an existing file of that name is overwritten.
					file = new File( download_path, Unity.getFileNameAndExtension( url ) );
					fo = new FileOutputStream( file );
					Unity.fileType type = Unity.getFileType( url );
					
					if( isDebug) Log.e( TAG, "file: "+file.getAbsolutePath() );
					System.gc();
					
					if( fo != null && in != null )
					{
						int len;
						// Copies the body in 10 KB chunks until read returns -1 at the end of the
						// stream.
						byte[] tmp = new byte[10240];
						
						while ((len = in.read(tmp)) != -1) 
						{
							fo.write(tmp, 0, len);
						} // while
						
						fo.flush();
					} // if
					
					// Closing here lets the thumbnail code read a complete file; the finally block
					// closes the streams again, which has no effect on a stream that is already
					// closed.
					in.close();
					fo.close();
					
					if( isDebug ) Log.e( TAG, "create thumb" );
					{
						// Only IMG and PDF types get extra work; any other type is kept just as
						// downloaded.
						switch( type )
						{
							case IMG:
								{
									String file_path = file.getAbsolutePath();
									
									// Create thumbnail
									Unity.createThumbnail( file_path, thumbnail_path, ".icon_", MyData.THUMBNAIL_SIZE );
									break;
								}
							case PDF:
								// convert to JPEG
								Unity.PDF2JPG( file, my.TEMP_PATH, thumbnail_path );
								break;
						}
					}
				}
				else
					return statusLine.toString();
			}
			catch (ClientProtocolException e) 
			{
				// A partly written file is deleted so a failed download leaves no broken copy; an
				// earlier download of the same name stays when writing had not begun. -1 means a
				// protocol error and -2 an I/O error.
				if( file != null && file.exists() )
					file.delete();
				
				result_status = -1;
				
				if( popupDialog != null )
				{
					popupDialog.dismiss();
					popupDialog = null;
				} // if
				
				if( e != null && e.getMessage() != null )
					return e.getMessage();
				else
					return context.getString( R.string.CONNECTION_FAILED );
			}
			catch (IOException e) 
			{
				if( file != null && file.exists() )
					file.delete();
				
				result_status = -2;
				
				if( popupDialog != null )
				{
					popupDialog.dismiss();
					popupDialog = null;
				} // if
				
				if( e != null && e.getMessage() != null )
					return e.getMessage();
				else
					return context.getString( R.string.CONNECTION_FAILED );
			}
			finally
			{
				// The streams are closed on the error paths too.
				try
				{
					if( fo != null )
						fo.close();
					if( in != null )
						in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} // for-loop
		
		// Reached only when every URL returned 200, or when no URLs were given.
		return context.getString( R.string.OK );
	} // doInBackground

	@Override
	protected void onPostExecute(String result) 
	{
		if( popupDialog != null )
		{
			popupDialog.dismiss();
			popupDialog = null;
		} // if
		
		isFinished = true;
		listener.onTaskCompleted( result );
	} // onPostExecute
	
	@Override
	protected void onCancelled() 
	{
		if( popupDialog != null )
		{
			popupDialog.dismiss();
			popupDialog = null;
		} // if
		
		isFinished = true;
		// A cancelled task reports null, which sets it apart from every result string above.
		listener.onTaskCompleted( null );
	} // onCancelled
	
	public int getHTTPStatus()
	{
		return result_status;
	} // getHTTPStatus
	
	public boolean isFinished()
	{
		return isFinished;
	}
	
}
