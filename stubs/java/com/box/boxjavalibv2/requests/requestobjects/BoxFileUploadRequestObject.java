package com.box.boxjavalibv2.requests.requestobjects;

import com.box.boxjavalibv2.interfaces.IBoxJSONParser;

import java.io.File;

/**
 * Stand-in for the Box SDK's upload request: the target folder's id, the name to store under and the file.
 */
public class BoxFileUploadRequestObject {
	public final String parentId, name;
	public final File file;

	private BoxFileUploadRequestObject(String parentId, String name, File file) {
		this.parentId = parentId;
		this.name = name;
		this.file = file;
	}

	public static BoxFileUploadRequestObject uploadFileRequestObject(String parentId, String name, File file, IBoxJSONParser parser) {
		return new BoxFileUploadRequestObject(parentId, name, file);
	}
}
