/*
 * Creates missing thumbnails for the regular files of one source folder on a background thread.
 * onPreExecute makes the thumbnail folder. doInBackground walks the source folder and calls
 * Unity.createThumbnail with size 200 for each file that has no thumbnail yet. onPostExecute then
 * raises the isFinished flag that callers poll.
 */
package com.jalledor.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import velbetor.lib.Unity;

public class AsyncCreateThumbTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "AsyncCreateThumbTask";
	private boolean isDebug = false;

	private String thumb_path;
	private File src_dir;
	private File thumb_dir;
	
	private boolean isFinished;
	
	public AsyncCreateThumbTask( String src_path, String thumb_path )
	{
		this.thumb_path = thumb_path;
		
		src_dir = new File( src_path );
		thumb_dir = new File( thumb_path );
	}
	
	@Override
	protected void onPreExecute() 
	{
		// mkdir creates only the last folder level, so a missing parent leaves thumb_dir absent
		// and doInBackground then does nothing.
		if( !thumb_dir.exists() )
			thumb_dir.mkdir();
		
		isFinished = false;
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		// If the source folder is unreadable or the thumbnail folder unwritable, all work is
		// skipped, but isFinished still becomes true.
		if( src_dir.exists() && src_dir.canRead() && 
			thumb_dir.exists() && thumb_dir.canWrite() )
		{
			File[] file_list = src_dir.listFiles();
			
			for( File file : file_list )
			{
				if( file.isFile() )
				{
					String name = Unity.getFileName( file.getName() );
					
					if( isDebug ) Log.e( TAG, "name: "+ name +"" );
					
					File sub_file = new File( thumb_path, "/" + name + "_small_.jpg" );
					
					if( sub_file.exists() )
					{
						if( isDebug ) Log.e( TAG, sub_file.getAbsolutePath()+" is exist." );
						// do nothing
					}
					else
					{
						if( isDebug ) Log.e( TAG, sub_file.getName()+" is not exist." );
						
						// A failed thumbnail is only logged, and the loop goes on with the next
						// file.
						if( Unity.createThumbnail( file.getAbsolutePath(), thumb_path, ".icon_", 200 ) == null )
						{
							if( isDebug ) Log.e( TAG, sub_file.getName()+" can't create thumbnail." );
						} // if could not create thumbnail
					} // not created
				} // file.isFile()
			} // for
		} // if
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		isFinished = true;
	}
	
	public boolean isFinished()
	{
		return isFinished;
	}
}
