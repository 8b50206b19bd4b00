package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.interfaces.IBoxJSONParser;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;

import java.io.IOException;
import java.nio.file.Files;

import stubs.Cloud;

/**
 * Stand-in for the Box SDK's client: authenticated by the sign-in screen's OAuth data; its files manager stores
 * an upload under the "box" folder of stubs.cloud.dir, in a subfolder named by the target folder's id.
 */
public class BoxAndroidClient {
	private final IBoxJSONParser parser;
	private BoxAndroidOAuthData authData;

	/**
	 * Only the parser is kept here; the Box SDK also keeps the client id and secret.
	 */
	public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, IBoxJSONParser parser) {
		this.parser = parser;
	}

	public void authenticate(BoxAndroidOAuthData authData) {
		this.authData = authData;
	}

	public boolean isAuthenticated() {
		return authData != null;
	}

	public BoxAndroidOAuthData getAuthData() throws AuthFatalFailureException {
		if (!isAuthenticated())
			throw new AuthFatalFailureException("Not signed in");
		return authData;
	}

	public IBoxJSONParser getJSONParser() {
		return parser;
	}

	public FilesManager getFilesManager() {
		return new FilesManager();
	}

	public class FilesManager {
		public BoxFile uploadFile(BoxFileUploadRequestObject request) throws AuthFatalFailureException, IOException {
			getAuthData();
			Cloud.store(Cloud.dir("box", request.parentId), request.name, Files.readAllBytes(request.file.toPath()));
			return new BoxFile();
		}
	}
}
