// Stand-in for Google Drive's DriveId: the id of a file in the stand-in Drive.
package com.google.android.gms.drive;

public final class DriveId {
	final String mResourceId;

	DriveId(String resourceId) {
		mResourceId = resourceId;
	}

	@Override
	public String toString() {
		return "DriveId:" + mResourceId;
	}
}
