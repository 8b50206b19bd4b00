package com.facebook;

/**
 * Stand-in for the Facebook SDK's choice of sign-in page.
 */
public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
