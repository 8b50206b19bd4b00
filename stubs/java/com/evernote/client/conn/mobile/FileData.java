package com.evernote.client.conn.mobile;

import java.io.File;

/**
 * Stand-in for the Evernote SDK's resource body read from a file: its hash and the file.
 */
public class FileData {
	private final byte[] bodyHash;
	private final File file;

	public FileData(byte[] bodyHash, File file) {
		this.bodyHash = bodyHash;
		this.file = file;
	}

	public byte[] getBodyHash() {
		return bodyHash;
	}

	public File getFile() {
		return file;
	}
}
