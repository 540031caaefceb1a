// Stand-in for Google Play services' UserRecoverableAuthException: the user must act before a token is given.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends Exception {
	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
