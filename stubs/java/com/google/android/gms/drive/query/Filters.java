// Stand-in for Google Drive's Filters: title equals or contains a value.
package com.google.android.gms.drive.query;

public final class Filters {
	private Filters() {
	}

	public static Filter eq(String field, String value) {
		return metadata -> metadata.getTitle().equals(value);
	}

	public static Filter contains(String field, String value) {
		return metadata -> metadata.getTitle().contains(value);
	}
}
