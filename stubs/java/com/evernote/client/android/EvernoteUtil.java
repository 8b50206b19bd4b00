package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;

import stubs.Cloud;

/**
 * Stand-in for the Evernote SDK's helpers: the MD5 hash of a resource's body and the ENML tag that embeds it.
 */
public class EvernoteUtil {
	public static byte[] hash(InputStream in) throws IOException {
		return Cloud.digest("MD5", Cloud.read(in, Long.MAX_VALUE));
	}

	public static String createEnMediaTag(Resource resource) {
		return "<en-media type=\"" + resource.getMime() + "\" hash=\"" + Cloud.hex(resource.getData().getBodyHash()) + "\"/>";
	}
}
