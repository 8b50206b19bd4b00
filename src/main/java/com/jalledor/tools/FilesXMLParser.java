/*
 * Pulls file paths out of an XML listing. It reads the XML event by event, and four fields carry
 * state between events. A path is taken from the text of an FPATH element, but only when it sits
 * inside an ALLFile element and a Picture or Document tag was opened before it. Paths pile up in
 * one list across readXML calls until resetPaths empties it. A parse or read error shows a warning
 * dialog on the UI thread.
 */
package com.jalledor.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalledor.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FilesXMLParser {
	public final static String ALLFILE = "ALLFile";
	public final static String PICTURE = "Picture";
	public final static String DOCUMENT = "Document";
	public final static String FPATH = "FPATH";
	public static final int JPG = 1;
	public static final int PDF = 2;
	public static final int OTHER = 0;

	/**
	 * Name of the current event's element. The pull parser gives null for TEXT events, so it is
	 * only compared in tag cases.
	 */
	private String tag;
	private int fileType = OTHER;
	private boolean isFile = false;
	private boolean isPath = false;
	private List<String> paths = new ArrayList<String>();
	private Activity activity;
	private Context context;

	/*
	 * FileInfo example: <ALLFile> <Picture*> <FNAME>1_20130321_144505.jpg
	 * </FNAME> <FPATH>1_20130321_144505.jpg</FPATH> </Picture> <Document*>
	 * <FNAME>1_20130321_144505.pdf</FNAME>
	 * <FPATH>1_20130321_144505.pdf</FPATH> </Document> </ALLFile>
	 */
	
	public FilesXMLParser(Activity act, Context ctx){
		activity = act;
		context = ctx;
	}

	public void readXML(String XML, String encoding) {
		// The string is wrapped as an in-memory stream, and the parser decodes it with the given
		// encoding.
		InputStream is = new ByteArrayInputStream(XML.getBytes());
		readXML(is, encoding);
	}

	private void readXML(InputStream is, String encoding) {
		XmlPullParserFactory factory;
		XmlPullParser parser;
		try {
			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();

			parser.setInput(is, encoding);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tag = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// ALLFile turns on the outer scope. Picture and Document pick the kind of
					// file. FPATH arms isPath only after both. For example,
					// <ALLFile><Picture><FPATH>a.jpg</FPATH> adds "a.jpg".
					if (tag.equalsIgnoreCase(ALLFILE))
						isFile = true;
					else if (tag.equalsIgnoreCase(PICTURE))
						fileType = JPG;
					else if (tag.equalsIgnoreCase(DOCUMENT))
						fileType = PDF;
					else if (tag.equalsIgnoreCase(FPATH) && isFile
							&& (fileType == JPG || fileType == PDF))
						isPath = true;

					break;
				case XmlPullParser.TEXT:
					// Only the first text after an armed FPATH is kept. Resetting fileType means a
					// second FPATH in the same Picture is skipped until another Picture or
					// Document tag.
					if (isPath) {
						paths.add(parser.getText());
						isPath = false;
						fileType = OTHER;
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag.equalsIgnoreCase(ALLFILE))
						isFile = false;
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// Paths read before the error stay in the list.
			showFailedDialog();
		} catch (IOException e) {
			e.printStackTrace();
			showFailedDialog();
		}
	}

	public void resetPaths() {
		paths.clear();
	}

	public List<String> getPaths() {
		// This is the live list, so later readXML and resetPaths calls change what the caller
		// holds.
		return paths;
	}
	
	private void showFailedDialog(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle(context.getString(R.string.WARNING))
		               .setMessage(R.string.CONNECTION_FAILED);
		        builder.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
					@Override			
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();
			}
		});
	}
}
