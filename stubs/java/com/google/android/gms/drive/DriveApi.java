// Stand-in for Google Drive's DriveApi: a small working Drive whose files lie in the app's files folder under "drive"
// (contents in "<id>", title in "<id>.title").
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class DriveApi {
	public static final class MetadataBufferResult {
		private final Status mStatus;
		private final MetadataBuffer mBuffer;

		MetadataBufferResult(Status status, MetadataBuffer buffer) {
			mStatus = status;
			mBuffer = buffer;
		}

		public Status getStatus() {
			return mStatus;
		}

		public MetadataBuffer getMetadataBuffer() {
			return mBuffer;
		}
	}

	public static final class ContentsResult {
		private final Status mStatus;
		private final Contents mContents;

		ContentsResult(Status status, Contents contents) {
			mStatus = status;
			mContents = contents;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Contents getContents() {
			return mContents;
		}
	}

	DriveApi() {
	}

	public DriveFolder getRootFolder(GoogleApiClient client) {
		return new DriveFolder(folder(client), new DriveId("root"));
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(folder(client), id);
	}

	public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
		return new PendingResult<ContentsResult>(new ContentsResult(new Status(0), new Contents(new byte[0])));
	}

	/** Releases opened contents without committing them; the stand-in keeps no file open, so nothing is left. */
	public PendingResult<Status> discardContents(GoogleApiClient client, Contents contents) {
		return new PendingResult<Status>(new Status(0));
	}

	private static File folder(GoogleApiClient client) {
		return new File(client.getContext().getFilesDir(), "drive");
	}
}
