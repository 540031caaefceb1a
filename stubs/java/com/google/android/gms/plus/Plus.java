// Stand-in for Google+ in Google Play services: the API, its options and scope, and the account and people APIs.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
	public static final class PlusOptions {
		public static final class Builder {
			public PlusOptions build() {
				return new PlusOptions();
			}
		}

		public static Builder builder() {
			return new Builder();
		}
	}

	public static final Api<PlusOptions> API = new Api<PlusOptions>();
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	private Plus() {
	}
}
