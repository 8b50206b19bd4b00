package com.facebook;

import java.io.File;

/**
 * Stand-in for the Facebook SDK's response: the stored photo, or the error.
 */
public class Response {
	private final File stored;
	private final Exception error;

	Response(File stored, Exception error) {
		this.stored = stored;
		this.error = error;
	}

	public Exception getError() {
		return error;
	}

	@Override
	public String toString() {
		return error != null ? "error: " + error.getMessage() : "stored: " + stored;
	}
}
