package com.box.boxjavalibv2.dao;

/**
 * Stand-in for the Box SDK's uploaded file, of the type "file".
 */
public class BoxFile {
	public String getType() {
		return "file";
	}
}
