package com.box.restclientv2.responseparsers;

import com.box.boxjavalibv2.interfaces.IBoxJSONParser;

/**
 * Stand-in for the Box SDK's response parser base, which the app's BoxObjectResponseParser extends (nothing parses).
 */
public class DefaultBoxJSONResponseParser {
	public DefaultBoxJSONResponseParser(Class objectClass, IBoxJSONParser parser) {
	}
}
