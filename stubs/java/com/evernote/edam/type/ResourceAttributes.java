package com.evernote.edam.type;

/**
 * Stand-in for the Evernote SDK's attachment attributes: the file name.
 */
public class ResourceAttributes {
	private String fileName;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
