// Stand-in for the Facebook SDK 3.x access token.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
	final String token;
	final Date expires, lastRefresh;
	final AccessTokenSource source;
	final List<String> permissions;

	private AccessToken(String token, Date expires, Date lastRefresh, AccessTokenSource source, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.lastRefresh = lastRefresh;
		this.source = source;
		this.permissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
			AccessTokenSource source, List<String> permissions) {
		// Nulls are stored as given here, while the SDK fills in default dates and source.
		return new AccessToken(token, expires, lastRefresh, source, permissions);
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}
}
