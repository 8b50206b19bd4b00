/*
 * Adds nothing to the default JSON response parser; it only passes the target object class and the
 * JSON parser on to its constructor.
 */
package com.box.boxjavalibv2.responseparsers;

import com.box.boxjavalibv2.interfaces.IBoxJSONParser;
import com.box.restclientv2.responseparsers.DefaultBoxJSONResponseParser;

public class BoxObjectResponseParser extends DefaultBoxJSONResponseParser {

    public BoxObjectResponseParser(final Class boxObjectClass,
        final IBoxJSONParser parser) {
        super(boxObjectClass, parser);
    }

}
