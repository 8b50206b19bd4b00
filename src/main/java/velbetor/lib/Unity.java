/*
 * Static helpers for an Android app: notifications and alert dialogs, bitmap decoding and
 * thumbnail files, file-name and file-type parsing, recursive deletion, size formatting, file
 * copying, and pulling an embedded image out of a PDF's bytes. Nothing is shared between calls
 * except the read-only list of image extensions, which the image type check and both image
 * thumbnail builders use. The thumbnail builders decode through getBitmapFromFile, and PDF2JPG
 * ends by calling the four-argument createThumbnail on the image it writes.
 */
package velbetor.lib;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Locale;

public class Unity {

	/**
	 * None of the methods shown ever returns FOLDER; the type checks return only NONE, IMG or PDF.
	 */
	public enum fileType {NONE, IMG, PDF, FOLDER};
	/**
	 * Compared without regard to case, so "JPG" and "Jpeg" both count as images.
	 */
	private static String[] imageFormat = {"gif", "jpg", "png", "jpeg"};

	/**
	 * When cleanFlag is true, every notification this app has posted is cancelled and nothing new
	 * is posted. Otherwise the notification opens className when tapped and is removed on tap
	 * because of FLAG_AUTO_CANCEL. Posting again with the same id replaces the earlier one. The
	 * request code is fixed at 1 and FLAG_CANCEL_CURRENT is set, so a new call for the same target
	 * class cancels the pending intent held by an earlier notification.
	 */
	public static final void setNotification(Context context, Class<?> className, int id, int iconID, String title, String msg, int defaults, boolean cleanFlag) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (cleanFlag) {
			notificationManager.cancelAll();
		}else{
			Intent notifyIntent = new Intent(context, className);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent appIntent = PendingIntent.getActivity(context, 1, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = new Notification();  
			notification.flags = Notification.FLAG_AUTO_CANCEL;  
			notification.icon = iconID; // 顯示的圖
			notification.tickerText = msg; // 狀態欄顯示的提示字串
			notification.defaults = defaults;
			notification.setLatestEventInfo(context, title, msg, appIntent);  // 訊息提示的詳細資料 
			notificationManager.notify(id, notification);
		}
	}
	
	/**
	 * If OkClick is given, only the neutral button is shown and yes/no are ignored. Otherwise each
	 * non-null yes/no listener adds its button. The dialog cannot be dismissed with the back key,
	 * so with all three listeners null it shows no button at all.
	 */
	public static void createAlertDialog(Context context, String title, String msg, String bt_OKStr, String bt_yesStr, String bt_noStr, DialogInterface.OnClickListener OkClick, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
		MyAlertDialog.setTitle(title);
		MyAlertDialog.setMessage(msg);
		MyAlertDialog.setCancelable(false);
		if (OkClick != null) {
			MyAlertDialog.setNeutralButton(bt_OKStr, OkClick);
		}else{
			if(yesClick != null){
				MyAlertDialog.setPositiveButton(bt_yesStr, yesClick);
			}
			if(noClick != null){
				MyAlertDialog.setNegativeButton(bt_noStr, noClick);
			}
		}
		MyAlertDialog.show();
	}

	public static void createAlertDialog(Context context, String title, String msg, int fontSize, String bt_OKStr, String bt_yesStr, String bt_noStr, DialogInterface.OnClickListener OkClick, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(context);
		MyAlertDialog.setTitle(title);
		MyAlertDialog.setMessage(msg);
		MyAlertDialog.setCancelable(false);
		if (OkClick != null) {
			MyAlertDialog.setNeutralButton(bt_OKStr, OkClick);
		}else{
			if(yesClick != null){
				MyAlertDialog.setPositiveButton(bt_yesStr, yesClick);
			}
			if(noClick != null){
				MyAlertDialog.setNegativeButton(bt_noStr, noClick);
			}
		}
		// The message view exists only after show(), so the font size is applied afterwards. A
		// fontSize of 0 keeps the default size, and other values are passed to
		// TextView.setTextSize, which reads them as scaled pixels.
		AlertDialog dialog = MyAlertDialog.show();
		if (fontSize != 0) {
			TextView tv = (TextView)dialog.findViewById(android.R.id.message);
			tv.setTextSize(fontSize) ;
		}
	}

	public static String getSystemLang() {
		String lang = Locale.getDefault().getCountry();
		if (lang.equalsIgnoreCase("")) {
			return "";
		}else if (lang.equalsIgnoreCase("")) {
			return "";
		}else{
			return "";
		}
	}
	
	/**
	 * Uses reflection to replace WebView's private zoom controller with a new one whose zoom
	 * buttons are hidden. Any reflection failure is printed and ignored, leaving the WebView
	 * unchanged.
	 */
	public static void setZoomControlGone(View view) {
		Field field;
		try {
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);

			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes in RGB_565 (two bytes per pixel) at the given sample size. For example, 4 gives a
	 * quarter of the width and height. The decode is tried up to three times, sleeping 100 ms
	 * after each null result, including an OutOfMemoryError. The returned reference can hold null
	 * if the file is null or every try failed.
	 */
	public static WeakReference<Bitmap> getBitmapFromFile(File file, int SampleSize)
	{
		Bitmap bm = null;
		if(file != null){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = false;                     //Disable Dithering mode
			opts.inPurgeable = false;                  //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			opts.inInputShareable = true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			opts.inSampleSize = SampleSize;            //If set to a value > 1, requests the decoder to subsample the original image, returning a smaller image
			opts.inPreferredConfig = Bitmap.Config.RGB_565;   //Set decode color format, RGB_565 means 2 bytes per pixel
			
			try {
				// inNativeAlloc is set through reflection; where the field does not exist, the
				// exceptions are swallowed and decoding goes on without it.
				Field fieldInNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
				fieldInNativeAlloc.setBoolean(opts,true);
	        } catch (IllegalArgumentException e)
	        {
	        }catch (SecurityException e)
	        {
			}catch (IllegalAccessException e)
			{
			}catch (NoSuchFieldException e)
			{
			}

			int retry = 3;
			while(retry-- > 0){
				try{
					bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				}catch(java.lang.OutOfMemoryError e){
					e.printStackTrace();
				}
				if(bm == null){
					SystemClock.sleep(100);
				}else{
					break;
				}
			}
		}
		return new WeakReference<Bitmap>(bm);
	}

	public static void recycleBitmap(Bitmap bm)
	{
		if(bm != null && !bm.isRecycled()){
			bm.recycle();
		}
	}
	
	/**
	 * Expects outWidth/outHeight already filled, for example by a bounds-only decode. The ratio
	 * uses the shorter side. For 4000x3000 with a request of 800x600, width is the larger side, so
	 * round(3000/600) = 5. If neither side exceeds the request, 1 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return inSampleSize;
    }
	
	public static boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Tests the path only against the requested kind: IMG checks the image list, PDF checks for
	 * "pdf" in any case, and any other matchType gives NONE.
	 */
	public static fileType getFileType(fileType matchType, String filePath) {
		fileType type = fileType.NONE;
		String extension = getFileExtension(filePath);

		switch (matchType) {
			case IMG:
				if (checkImageExtension(extension) == true) {
					type = fileType.IMG;
				}
				break;

			case PDF:
				if (extension.toLowerCase().equals("pdf") == true) {
					type = fileType.PDF;
				}
				break;

			default:
				break;
		}

		return type;
	}

	/**
	 * Image extensions are checked before "pdf"; anything else, including a path with no dot, is
	 * NONE.
	 */
	public static fileType getFileType(String filePath) {
		fileType type = fileType.NONE;
		String extension = getFileExtension(filePath);

		if (checkImageExtension(extension) == true) {
			type = fileType.IMG;
		}else if (extension.toLowerCase().equals("pdf") == true) {
			type = fileType.PDF;
		}

		return type;
	}
	
	/**
	 * Returns "" when no extension is found. Otherwise it returns whatever MimeTypeMap maps it to,
	 * which is null for an extension it does not know.
	 */
	public static String getFileMimeType(String path) {
		String type = "";
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
	
	public static boolean checkImageExtension(String extension) {
		boolean ret = false;
		for (int i=0;i<imageFormat.length;i++) {
			if (extension.equalsIgnoreCase(imageFormat[i])) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	//取得檔名
	public static String getFileNameAndExtension(String filepath){
		String filename="";
		if( filepath != null && filepath.length() > 0 ) {
			int filenamePos= filepath.lastIndexOf( '/' );
			if ( filenamePos >= 0 ) {
				filename= filepath.substring( filenamePos + 1 );
			}else{
				filename = filepath;
			}
		}
		return filename;
	}

	/**
	 * Takes the text after the last '.' anywhere in the path, not just in the last segment.
	 * "/d.v2/file" gives "v2/file", and "a." gives "".
	 */
	public static String getFileExtension(String filepath) {
		String extension = "";
		if (filepath != null && filepath.length() > 0) {
			int filenamePos = filepath.lastIndexOf('.');
			if (filenamePos >= 0) {
				extension = filepath.substring(filenamePos + 1);
			} else {
				extension = "";
			}
		}
		return extension;
	}

	/**
	 * Strips the directory and then the last extension, so "/sdcard/archive.tar.gz" gives
	 * "archive.tar".
	 */
	public static String getFileName(String filepath) {
		String filename = "";
		if( filepath != null && filepath.length() >0 ) {
			int filenamePos= filepath.lastIndexOf( '/' );
			if ( filenamePos>=0 ) {
				filename= filepath.substring( filenamePos+1 );
			}else{
				filename = filepath;
			}
			
			if(filename.equalsIgnoreCase("") == false){
				int dotPos = filename.lastIndexOf('.');
				if (dotPos >= 0) {
					filename = filename.substring(0, dotPos);
				}
			}
		}
		return filename;
	}
	
	/**
	 * The path must contain '/', or substring throws. "/a/b/c" gives "/a/b". With a trailing slash
	 * one more level is dropped, so "/a/b/" gives "/a".
	 */
	public static String getFilePath(String path) {
		int dirPos = path.lastIndexOf('/');
		String previous_path = path.substring(0, path.lastIndexOf('/'));
		if (dirPos+1 == path.length()) {
			previous_path = previous_path.substring(0, previous_path.lastIndexOf('/'));
		}
		return previous_path;
	}
	
	/**
	 * A writable directory has its contents deleted depth-first, and is then removed itself if
	 * rm_self is true. Child deletions pass true so nested folders go too. A non-writable path
	 * returns false untouched, and a writable file is just deleted. True is returned even when
	 * some deletions fail; file failures are only logged.
	 */
	public static Boolean rmRecursive(File path, Boolean rm_self){
		if ( path.isDirectory() && path.canWrite() ){    
		    //get all sub-items...
		    File[] files = path.listFiles();
		    
		    for ( File currentFile: files ){    
		        if ( currentFile.isDirectory() ){
		        	//if it is a directory call this function again.
		        	rmRecursive(currentFile, true);
		        }else{
		            if (!currentFile.delete()){
		                Log.e("MyData rmRecursive", "DELETE ["+ currentFile.getAbsolutePath() + "] FAIL");
		            }
		       }
		    }
		    
			if (rm_self == true){
				path.delete();
			}
		}else if (path.canWrite() == false){ 
			return false;
		}else{
			path.delete();
		}
		return true; 
	}
	
	/**
	 * Picks the unit by thresholds of 1024, 1024², and 1024³ but appends no unit text. 1536 gives
	 * "1.50" (KB), and 500 gives "500.00". Sizes of 1 GiB or more stay in MB when haveGB is false,
	 * so 2 GiB gives "2048.00". The "#.00" pattern drops a leading zero, so 512 KB as MB prints
	 * ".50".
	 */
	public static String FormetFileSize(long fileS, boolean haveGB) {//轉換檔案大小
	    DecimalFormat df = new DecimalFormat("#.00");
	    String fileSizeString;
	    if (fileS < 1024) {
	        fileSizeString = df.format((double) fileS) + "";
	    } else if (fileS < 1048576) {
	        fileSizeString = df.format((double) fileS / 1024) + "";
	    } else if (fileS < 1073741824) {
	        fileSizeString = df.format((double) fileS / 1048576) + "";
	    } else {
	    	if (haveGB == true) {
	    		fileSizeString = df.format((double) fileS / 1073741824) + "";
			}else{
				fileSizeString = df.format((double) fileS / 1048576) + "";
			}
	    }
	    return fileSizeString;
	}
	
	/**
	 * Copies in 4 KB chunks and overwrites dest. The input is opened before the try, so if opening
	 * dest fails the input is still closed. All exceptions reach the caller.
	 */
	public static void copyFile(File orig, File dest)throws Exception {
		byte[] buffer = new byte[4096];
		FileInputStream fis = new FileInputStream(orig);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dest);
			while (true) {
				int size = fis.read(buffer, 0, buffer.length);
				if (size == -1)
					break;
				fos.write(buffer, 0, size);
			}
		} finally {
			fis.close();
			if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * The file must exist, be a regular file and have an image extension. It is decoded at a
	 * quarter size and then stretched to a fixed 200x150 regardless of its aspect ratio. It is
	 * saved as "<base>_small_.jpg" in outDir at JPEG quality 50. The path is returned only if a
	 * non-empty file was written; otherwise the result is null.
	 */
	public static String createThumbnail(String origPath, String outDir){
		File file = new File(origPath);
		File newFile = null;
		Bitmap bm = null;
		String fileName;

		//get name of file
		String name = file.getName();

		int index = name.lastIndexOf('.');
		if (index >= 0){
			fileName = name.substring(0, index);
		}else{
			fileName = name;
		}

		//get extension of file
		String fileExtension;
		if (index >= 0){
			fileExtension = name.substring(index+1, name.length());
		}else{
			fileExtension = "";
		}

		boolean image_f = false;
		for (int i=0;i<imageFormat.length;i++) {
			if (fileExtension.equalsIgnoreCase(imageFormat[i])) {
				image_f = true;
				break;
			}
		}

		if(file != null && file.exists() && file.isFile() && image_f) {
			bm = getBitmapFromFile(file, 4).get();
			if (bm != null) {
                try {
                    newFile = new File(outDir, fileName+"_small_.jpg");
                    FileOutputStream out = new FileOutputStream(newFile);
                    try {
                        bm = Bitmap.createScaledBitmap(bm, 200, 150, true);
                        bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
				if(!bm.isRecycled()){
					bm.recycle();
				}
                if (newFile != null && newFile.length() != 0)
                    return newFile.getAbsolutePath();
            }
		}
		return null;
	}

	/**
	 * The thumbnail keeps the aspect ratio, with its longer side equal to thumb_size. For a
	 * 1600x1200 image and thumb_size 200, scale is 1600/200 = 8, giving 200x150. The output keeps
	 * the original file name behind namePrefix, though the content is always JPEG. It returns null
	 * on the same conditions as the two-argument version.
	 */
	public static String createThumbnail(String origPath, String outDir, String namePrefix, int thumb_size){
		File file = new File(origPath);
		File newFile = null;
		Bitmap bm = null;

		//get name of file
		String name = file.getName();

		//get extension of file
		String fileExtension;
		int index = name.lastIndexOf('.');
		if (index >= 0){
			fileExtension = name.substring(index+1, name.length());
		}else{
			fileExtension = "";
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		boolean image_f = false;
		for (int i=0;i<imageFormat.length;i++) {
			if (fileExtension.equalsIgnoreCase(imageFormat[i])) {
				image_f = true;
				break;
			}
		}

		float scale = 1;
		// The bounds are read for every size; a thumb_size of 0 keeps the image's own size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(origPath, options);
		if (thumb_size != 0) {
			if(options.outHeight > options.outWidth){
				scale = (float) options.outHeight / thumb_size;
			}else{
				scale = (float) options.outWidth / thumb_size;
			}
		}

		int thumb_width = (int)(options.outWidth / scale);
		int thumb_height = (int)(options.outHeight / scale);

		if(file != null && file.exists() && file.isFile() && image_f) {
			bm = getBitmapFromFile(file, 4).get();
			if (bm != null) {
				try {
					newFile = new File(outDir, namePrefix + file.getName());
					FileOutputStream out = new FileOutputStream(newFile);

					try {
						bm = Bitmap.createScaledBitmap(bm, thumb_width, thumb_height, true);
						bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
						out.flush();
					} finally {
						out.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(!bm.isRecycled()){
					bm.recycle();
				}
				if (newFile != null && newFile.length() != 0)
					return newFile.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Uses the platform's MINI_KIND video frame, saved as "<base>.jpg" in outDir at JPEG quality
	 * 50. It returns null if no frame could be extracted or no non-empty file was written.
	 */
	public static String createVideoThumbnail(String filePath, String outDir){
		File file = new File(filePath);
		File newFile = null;
		String fileName;

		//get name of file
		String name = file.getName();

		int index = name.lastIndexOf('.');
		if (index >= 0){
			fileName = name.substring(0, index);
		}else{
			fileName = name;
		}

		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
		if (bitmap != null) {
			try {
				newFile = new File(outDir, fileName+".jpg");
				FileOutputStream out = new FileOutputStream(newFile);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (newFile != null && newFile.exists() && newFile.length() != 0)
				return newFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Opens the system Wi-Fi settings screen; it does not check the connection itself.
	 */
	public static void checkWifi(Context context) {
		Intent it = new Intent("android.settings.WIFI_SETTINGS");
		context.startActivity(it);
	}

	/**
	 * Reads the whole file into memory, finds the first three-byte pattern and the first
	 * "endstream" from the start, and writes the bytes between them. The written length is JPGEnd
	 * − JPGStart − 1, so with a start of 100 and an end of 5000 it writes bytes 100 to 4998 (4899
	 * bytes). A match at index 0 or no match skips writing. The result goes to "<base>.jpg" and
	 * gets a 200-pixel thumbnail named ".icon_<base>.jpg". I/O errors are printed, not thrown.
	 */
	public static void PDF2JPG(File inFile, String outputPath, String thumbnail_path) {
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(inFile));
			byte[] fileData = new byte[(int)inFile.length()];
			Log.e("Unity", "file len: " + inFile.length());
			try {
				dis.readFully(fileData);
			} finally {
				dis.close();
			}

			long JPGStart = FindPattern(fileData, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
			long JPGEnd = FindPattern(fileData, "endstream".getBytes());
			Log.e("Unity", "fileData: " + fileData + " jpg start: " + JPGStart + " end: " + JPGEnd);

			if (JPGStart > 0 && JPGEnd > 0) {
				File outputFile = new File(outputPath, getFileName(inFile.getName()) + ".jpg");
				Log.e("Unity", "outputFile: " + outputFile.getAbsolutePath());
				FileOutputStream fos = new FileOutputStream(outputFile);
				try {
					fos.write(fileData, (int) JPGStart, (int) ((fileData.length - (fileData.length - JPGEnd)) - JPGStart - 1));
					fos.flush();
				} finally {
					fos.close();
				}
				createThumbnail(outputFile.getAbsolutePath(), thumbnail_path, ".icon_", 200);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans from the start and returns the index of the first complete match, or -1 if none is
	 * found.
	 */
	private static long FindPattern(byte[] data, byte[] pattern) {
		for (long idx1 = 0; idx1 < data.length; idx1++) {
			if (data[(int) idx1] == pattern[0]) {
				boolean good = true;

				for (int idx2 = 1; idx2 < pattern.length; idx2++) {
					if (data[(int) idx1 + idx2] != pattern[idx2]) {
						good = false;
						break;
					}
				}

				if (good) {
					return idx1;
				}
			}
		}

		return -1;
	}
	
}
