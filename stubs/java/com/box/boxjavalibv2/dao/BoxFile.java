package com.box.boxjavalibv2.dao;

/**
 * Stand-in for the Box SDK's uploaded file: its new id and name.
 */
public class BoxFile {
	private final String id, name;

	public BoxFile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getType() {
		return "file";
	}
}
