package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's graph object: named properties; Factory.create makes one of a given kind.
 */
public class GraphObject {
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public static class Factory {
		public static <T extends GraphObject> T create(Class<T> type) {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
