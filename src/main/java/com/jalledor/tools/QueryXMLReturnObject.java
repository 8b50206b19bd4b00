package com.jalledor.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Properties of the scanner's XML reply: each leaf element gives its text under its tag name,
 * whatever branch it sits in. A reply broken part way keeps what was read before the break.
 */
public class QueryXMLReturnObject {
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	/** Replaces the properties with those of xml. */
	public void setXML(String xml) {
		clear();
		if (xml == null) return;
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			String name = null;
			StringBuilder text = new StringBuilder();
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					// name tracks the latest open tag, and any end tag clears it. A parent's end
					// tag then no longer matches, so the parent is skipped.
					name = p.getName();
					// Text that comes before a child element is dropped here.
					text.setLength(0);
				} else if (e == XmlPullParser.TEXT && name != null) {
					text.append(p.getText());
				} else if (e == XmlPullParser.END_TAG) {
					// only an element with no child elements is a property
					if (p.getName().equals(name)) properties.put(name, text.toString().trim());
					name = null;
				}
			}
		} catch (Exception e) {
			// keep the properties read so far
		}
	}

	public boolean haveProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void clear() {
		properties.clear();
	}
}
