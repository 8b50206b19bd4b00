package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox SDK's failure of a call made without a linked session.
 */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("Session is not linked");
	}
}
