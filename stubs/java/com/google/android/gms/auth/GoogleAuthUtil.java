// Stand-in for Google Play services' GoogleAuthUtil: gives an OAuth token for a com.google account on the device and
// records it with the local Google server, which then answers as that account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

import localservices.GoogleServer;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
			if (account.name.equals(accountName)) {
				String token = "ya29." + UUID.randomUUID();
				GoogleServer.tokens.put(token, accountName);
				return token;
			}
		throw new UserRecoverableAuthException("NeedPermission");
	}
}
