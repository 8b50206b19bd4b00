package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.IOException;
import java.io.InputStream;

import stubs.Cloud;

/**
 * Stand-in for the Dropbox SDK's API client: putFile stores the stream's bytes under the "dropbox" folder of
 * stubs.cloud.dir.
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** Stores length bytes of the stream under path; parentRev and listener are not used here. */
	public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException();
		try {
			byte[] data = Cloud.read(is, length);
			Cloud.store(Cloud.dir("dropbox"), path, data);
			return new Entry(Cloud.hex(Cloud.digest("SHA-1", data)).substring(0, 16));
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}

	public static class Entry {
		/** The stored content's revision. */
		public final String rev;

		Entry(String rev) {
			this.rev = rev;
		}
	}
}
