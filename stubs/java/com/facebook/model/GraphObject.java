package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's graph object; Factory.create makes one of a given kind. Nothing is posted with
 * it, so its properties are not kept.
 */
public class GraphObject {
	public void setProperty(String name, Object value) {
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
