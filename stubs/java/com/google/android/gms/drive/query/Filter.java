// Stand-in for Google Drive's query Filter: tells whether a file's metadata matches.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
	boolean matches(Metadata metadata);
}
