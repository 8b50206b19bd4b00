package com.microsoft.live;

/**
 * Stand-in for the Live SDK's record of one call: the path it went to.
 */
public class LiveOperation {
	final String path;

	LiveOperation(String path) {
		this.path = path;
	}
}
