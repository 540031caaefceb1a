// Stand-in for Google Drive's SearchableField: the title is the one field the stand-in Drive searches.
package com.google.android.gms.drive.query;

public final class SearchableField {
	public static final String TITLE = "title";

	private SearchableField() {
	}
}
