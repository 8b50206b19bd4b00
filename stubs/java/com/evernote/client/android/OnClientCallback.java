package com.evernote.client.android;

/**
 * Stand-in for the Evernote SDK's callback of an asynchronous call.
 */
public interface OnClientCallback<T> {
	void onSuccess(T data);

	void onException(Exception exception);
}
