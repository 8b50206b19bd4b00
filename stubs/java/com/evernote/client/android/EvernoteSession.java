package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Cloud;
import stubs.SignInActivity;

/**
 * Stand-in for the Evernote SDK's session: authenticate opens the sign-in screen, whose result comes back with
 * REQUEST_CODE_OAUTH; createNote stores the note's title, ENML content and resources' bytes in a folder of its
 * own under the "evernote" folder of stubs.cloud.dir, then calls back on the main thread.
 */
public class EvernoteSession {
	public enum EvernoteService {
		PRODUCTION
	}

	public static final int REQUEST_CODE_OAUTH = 14390;

	private static final String SERVICE = "evernote";
	private static EvernoteSession instance;
	private String authToken;

	/**
	 * All arguments are ignored in this stub; the SDK builds its session from the key, secret and
	 * service.
	 */
	public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
		if (instance == null)
			instance = new EvernoteSession();
		return instance;
	}

	public synchronized boolean isLoggedIn() {
		if (authToken == null)
			authToken = SignInActivity.take(SERVICE);
		return authToken != null;
	}

	public void authenticate(Context context) {
		SignInActivity.take(SERVICE);
		((Activity) context).startActivityForResult(SignInActivity.intent(context, SERVICE), REQUEST_CODE_OAUTH);
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory();
	}

	public class ClientFactory {
		public NoteStoreClient createNoteStoreClient() throws TTransportException {
			if (!isLoggedIn())
				throw new TTransportException("Not logged in");
			return new NoteStoreClient();
		}
	}

	public class NoteStoreClient {
		/**
		 * Unlike the SDK, nothing is sent to the service; the note is only written to files.
		 */
		public void createNote(final Note note, final OnClientCallback<Note> callback) {
			Cloud.background(new Runnable() {
				@Override
				public void run() {
					Exception error = null;
					try {
						File dir = Cloud.dir(SERVICE, Cloud.token());
						Cloud.store(dir, "title.txt", note.getTitle().getBytes("UTF-8"));
						Cloud.store(dir, "content.enml", note.getContent().getBytes("UTF-8"));
						for (Resource resource : note.getResources())
							Cloud.store(dir, resource.getAttributes().getFileName(), Files.readAllBytes(resource.getData().getFile().toPath()));
					} catch (IOException e) {
						error = e;
					}
					final Exception failure = error;
					Cloud.onMain(new Runnable() {
						@Override
						public void run() {
							if (failure == null)
								callback.onSuccess(note);
							else
								callback.onException(failure);
						}
					});
				}
			});
		}
	}
}
