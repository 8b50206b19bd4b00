package com.microsoft.live;

/**
 * Stand-in for the Live SDK's sign-in states.
 */
public enum LiveStatus {
	/**
	 * The Live SDK enum also has UNKNOWN; this stub has only these two states.
	 */
	CONNECTED, NOT_CONNECTED
}
