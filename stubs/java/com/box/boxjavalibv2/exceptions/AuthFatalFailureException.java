package com.box.boxjavalibv2.exceptions;

/**
 * Stand-in for the Box SDK's failure of a call that needs a signed-in client.
 */
public class AuthFatalFailureException extends Exception {
	public AuthFatalFailureException(String message) {
		super(message);
	}
}
