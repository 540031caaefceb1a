/*
 * Holds the SDK version string that Adman and AdmanAdapter log when created.
 */
package com.my.android.adman;

public final class AdmanVersion {

	public static final String VERSION = "2.1.6";

	private AdmanVersion() {
	}
}
