package com.evernote.thrift.transport;

/**
 * Stand-in for the Evernote SDK's failure to reach the service.
 */
public class TTransportException extends Exception {
	public TTransportException(String message) {
		super(message);
	}
}
