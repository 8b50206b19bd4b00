package velbetor.lib;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads a feed of entries under a root tag: each branch directly under the root starts an entry,
 * whose leaves (checkTag 0) go to start(); data fields keep one value an entry (default if missing).
 */
public abstract class xmlFeedParser {
	private ArrayList<data<?>> fields = new ArrayList<data<?>>();
	/**
	 * This is the number of entries started; fields store the current entry at index count - 1.
	 */
	private int count = 0;

	/** 0: leaf whose text goes to start(); -1: root or branch. */
	public abstract int checkTag(String name);

	public abstract void start(int xmlpath_index, String local, String data);

	public abstract void end(String local);

	public abstract class data<T> {
		private T def;
		private ArrayList<T> list = new ArrayList<T>();

		data(T def) {
			this.def = def;
			fields.add(this);
		}

		abstract T convert(String s);

		/** Stores the value for the entry being read; a repeated tag overwrites it. */
		public void setData(String s) {
			int i = Math.max(count - 1, 0);
			while (list.size() <= i) list.add(def);
			list.set(i, convert(s));
		}

		T get(int i) {
			return i < list.size() ? list.get(i) : def;
		}

		public int getLength() {
			// This is the entry count, which can exceed the list size; get returns the default
			// past the end.
			return count;
		}
	}

	public class dataString extends data<String> {
		public dataString(String def) {
			super(def);
		}

		String convert(String s) {
			return s == null ? "" : s;
		}

		public String getData(int i) {
			return get(i);
		}
	}

	public class dataInteger extends data<Integer> {
		public dataInteger(int def) {
			super(def);
		}

		Integer convert(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (Exception e) {
				// A null or non-numeric value gives the default.
				return super.def;
			}
		}

		public int getData(int i) {
			return get(i);
		}
	}

	/** Clears the fields and reads xml; only what lies inside rootTag is taken. */
	public void parse(String xml, String rootTag) {
		count = 0;
		for (data<?> f : fields) f.list.clear();
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			int depth = -1; // depth inside the root, -1 outside it
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					String name = p.getName();
					if (depth < 0) {
						// Tags before the root are skipped, and the root itself starts no entry.
						if (name.equals(rootTag)) depth = 0;
						continue;
					}
					depth++;
					if (checkTag(name) == 0) {
						// A leaf directly under the root, before any branch, opens entry 1.
						if (count == 0) count = 1;
						// nextText consumes the leaf's end tag, so no END_TAG event follows and
						// depth is undone here. A leaf with child elements makes it throw, which
						// ends the parse.
						start(count - 1, name, p.nextText());
						end(name);
						depth--;
					} else if (depth == 1) count++;
				} else if (e == XmlPullParser.END_TAG && depth >= 0) {
					// The root's end tag stops reading, so any later root is ignored.
					if (depth-- == 0) break;
					end(p.getName());
				}
			}
		} catch (Exception e) {
			Log.e("xmlFeedParser", "parse: " + e);
		}
	}
}
