package com.box.restclientv2.responseparsers;

import com.box.boxjavalibv2.interfaces.IBoxJSONParser;

/**
 * Stand-in for the Box SDK's response parser base: the class a response becomes and the parser to use.
 */
public class DefaultBoxJSONResponseParser {
	protected final Class objectClass;
	protected final IBoxJSONParser parser;

	public DefaultBoxJSONResponseParser(Class objectClass, IBoxJSONParser parser) {
		this.objectClass = objectClass;
		this.parser = parser;
	}
}
