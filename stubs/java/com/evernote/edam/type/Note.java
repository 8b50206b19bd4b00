package com.evernote.edam.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Evernote SDK's note: title, ENML content and attached resources.
 */
public class Note {
	private String title, content;
	/**
	 * Starts empty; the SDK's Thrift note returns null before any addToResources.
	 */
	private final List<Resource> resources = new ArrayList<Resource>();

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void addToResources(Resource resource) {
		resources.add(resource);
	}

	public List<Resource> getResources() {
		return resources;
	}
}
