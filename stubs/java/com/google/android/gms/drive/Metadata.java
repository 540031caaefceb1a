// Stand-in for Google Drive's Metadata: a stored file's title and id.
package com.google.android.gms.drive;

public final class Metadata {
	private final String mTitle;
	private final DriveId mId;

	Metadata(String title, DriveId id) {
		mTitle = title;
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public DriveId getDriveId() {
		return mId;
	}
}
