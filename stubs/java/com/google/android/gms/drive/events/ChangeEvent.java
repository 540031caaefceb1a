// Stand-in for Google Drive's ChangeEvent: names the file that changed.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public final class ChangeEvent implements DriveEvent {
	private final DriveId mId;

	public ChangeEvent(DriveId id) {
		mId = id;
	}

	public DriveId getDriveId() {
		return mId;
	}
}
