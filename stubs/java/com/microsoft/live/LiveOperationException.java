package com.microsoft.live;

/**
 * Stand-in for the Live SDK's failure of a call.
 */
public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}
}
