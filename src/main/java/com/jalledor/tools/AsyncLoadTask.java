/*
 * Fetches text from a list of URLs on a background thread and hands the first successful body to
 * the listener. The constructor shows a non-cancelable progress dialog at once, and onPostExecute
 * or onCancelled dismisses it before calling the listener. URLs are tried in order: one that
 * answers other than 200 is skipped, while any exception stops the search.
 */
package com.jalledor.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalledor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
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

public class AsyncLoadTask extends AsyncTask<String, Void, String> {

	private final static String TAG = "AsyncLoadTask";
	private final static int CONNECT_TIMEOUT = 5000;
	private final static int SOCKET_TIMEOUT = 5000;

	private boolean isDebug = false;
	
	/**
	 * Status of the most recent response; it keeps its previous value, 0 at first, when a request
	 * throws before a response arrives.
	 */
	private int result_status;
	private Context context;
	private ProgressDialog popupDialog;

	private OnTaskCompleted listener; 

	private boolean isFinished;
	
	public AsyncLoadTask( Context c, OnTaskCompleted listener ) 
	{
		this.listener = listener;
		this.context = c;
		
		popupDialog = new ProgressDialog( c );
		popupDialog.setMessage( c.getText( R.string.SYNCHRONIZING ) );
		popupDialog.setCancelable( false );
		popupDialog.setIndeterminate( true );
		popupDialog.setIndeterminateDrawable( c.getResources().getDrawable( R.drawable.loading_rotate ) );
		popupDialog.show();
	} // AsyncLoadTask
	
	@Override
	protected void onPreExecute() 
	{
		isFinished = false;
	} // onPreExecute
	
	@Override
	protected String doInBackground(String... cmds) 
	{
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpParams httpParams = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout( httpParams, CONNECT_TIMEOUT );
		HttpConnectionParams.setSoTimeout( httpParams, SOCKET_TIMEOUT );
		
		// builder is appended to only on the 200 path, which returns at once, so it is still empty
		// whenever the loop finishes.
		StringBuilder builder = new StringBuilder();  

		for( String cmd: cmds )
		{
			if( isDebug ) Log.e( TAG, "cmd: "+cmd );
			
			HttpGet httpget = new HttpGet( cmd );
			httpget.setParams( httpParams );
			
			try 
			{
				HttpResponse response = httpclient.execute( httpget );
				
				StatusLine statusLine = response.getStatusLine();  
				result_status = statusLine.getStatusCode();
				
				if( isDebug ) Log.e( TAG, "result: "+result_status );
				
				if( result_status == HttpStatus.SC_OK )
				{
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();

					BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
					
					String line = null;
					
					// readLine drops line endings, so a body with "<a>" and "<b>" on two lines
					// comes back as "<a><b>"; the reader decodes with the platform's default
					// charset.
					while( (line = reader.readLine()) != null )
						builder.append( line );
					
					is.close();
					
					if( isDebug ) Log.e( TAG, "xml: "+ builder.toString() );
					
					// the first successful response is the result
					return builder.toString();
				} // if
			} // try
			catch (ClientProtocolException e) 
			{
				if( isDebug && e != null && e.getMessage() != null )
					Log.d( TAG, e.getMessage() );
				
				// A network or protocol error ends the search at once with the CONNECTION_FAILED
				// text, without trying the remaining URLs.
				return context.getString( R.string.CONNECTION_FAILED );
			}
			catch (IOException e) 
			{
				if( isDebug && e != null && e.getMessage() != null )
					Log.d( TAG, e.getMessage() );
				
				return context.getString( R.string.CONNECTION_FAILED );
			} // catch
		} // for-loop
		
		// Reached when every URL answered other than 200, or when none were given; callers get ""
		// in both cases.
		return builder.toString();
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
		// null marks cancellation, apart from both the empty string and the CONNECTION_FAILED
		// text.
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
