// Stand-in for the Facebook SDK 3.x source of an access token.
package com.facebook;

public enum AccessTokenSource {
	WEB_VIEW
}
