// Stand-in for Google+'s account API: the connected account's name, and sign-out.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Account {
	Account() {
	}

	public String getAccountName(GoogleApiClient client) {
		return client.getAccountName();
	}

	public void clearDefaultAccount(GoogleApiClient client) {
		client.clearDefaultAccount();
	}

	/**
	 * Play services also revokes granted access; this only calls clearDefaultAccount and returns a
	 * result already holding status 0.
	 */
	public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
		client.clearDefaultAccount();
		return new PendingResult<Status>(new Status(0));
	}
}
