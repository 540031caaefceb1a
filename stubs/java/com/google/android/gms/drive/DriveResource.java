// Stand-in for Google Drive's DriveResource: a file or folder of the stand-in Drive and its metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DriveResource {
	public static final class MetadataResult {
		private final Status mStatus;
		private final Metadata mMetadata;

		MetadataResult(Status status, Metadata metadata) {
			mStatus = status;
			mMetadata = metadata;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Metadata getMetadata() {
			return mMetadata;
		}
	}

	/** Drive's status code for a resource that does not exist. */
	static final int RESOURCE_NOT_AVAILABLE = 1502;

	final File mFolder;
	final DriveId mId;

	DriveResource(File folder, DriveId id) {
		mFolder = folder;
		mId = id;
	}

	public DriveId getDriveId() {
		return mId;
	}

	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
		try {
			// This stub reads only the title and id, while Drive's Metadata also carries fields
			// such as the MIME type.
			Metadata metadata = new Metadata(title(mFolder, mId.mResourceId + ".title"), mId);
			return new PendingResult<MetadataResult>(new MetadataResult(new Status(0), metadata));
		} catch (IOException e) {
			return new PendingResult<MetadataResult>(new MetadataResult(new Status(RESOURCE_NOT_AVAILABLE), null));
		}
	}

	static String title(File folder, String titleFile) throws IOException {
		return new String(Files.readAllBytes(new File(folder, titleFile).toPath()), StandardCharsets.UTF_8);
	}
}
