/*
 * Describes one file or folder: its name, absolute path, optional URL, last-modified time and
 * type. The File constructor fills all but the URL from the file system. The other constructors
 * leave those fields null or 0 for setters to fill.
 */
package com.jalledor.tools;

import java.io.File;

import velbetor.lib.Unity;

public class MyFileInfo {
	private String name;
	private String path;
	private String url;
	private long lastModifiedTime;
	private Unity.fileType type;
	
	public MyFileInfo() {
		super();
	}
	
	public MyFileInfo(String name) {
		this.name = name;
	}
	
	public MyFileInfo(File file) {
		this.name = file.getName();
		this.path = file.getAbsolutePath();
		this.lastModifiedTime = file.lastModified();
		
		// A directory is tagged FOLDER directly, and only regular paths go to Unity.getFileType.
		if(file.isDirectory()){
			type = Unity.fileType.FOLDER;
		}
		else{
			type = Unity.getFileType(file.getAbsolutePath());
		}
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setAbsolutePath(String path) {
		this.path = path;
	}
	
	public String getAbsolutePath() {
		return path;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setLastModifiedTime(long time) {
		lastModifiedTime = time;
	}
	
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
	
	public void setFileType(Unity.fileType type) {
		this.type = type;
	}
	
	public Unity.fileType getFileType() {
		return type;
	}

}
