// Stand-in for Google Drive's DriveFile: opens a stored file's contents and commits new contents, telling the root
// folder's listeners of the change.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile extends DriveResource {
	public static final int MODE_READ_ONLY = 268435456;
	public static final int MODE_WRITE_ONLY = 536870912;

	public interface DownloadProgressListener {
	}

	DriveFile(File folder, DriveId id) {
		super(folder, id);
	}

	/**
	 * The listener is ignored in this stub, while Drive passes it progress updates as the file's
	 * contents download.
	 */
	public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		try {
			File file = new File(mFolder, mId.mResourceId);
			byte[] data = Files.readAllBytes(file.toPath());
			return new PendingResult<DriveApi.ContentsResult>(new DriveApi.ContentsResult(new Status(0),
					new Contents(mode == MODE_WRITE_ONLY ? new byte[0] : data)));
		} catch (IOException e) {
			return new PendingResult<DriveApi.ContentsResult>(
					new DriveApi.ContentsResult(new Status(RESOURCE_NOT_AVAILABLE), null));
		}
	}

	public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents) {
		File file = new File(mFolder, mId.mResourceId);
		try {
			if (!file.exists())
				throw new IOException("no file");
			Files.write(file.toPath(), contents.written());
		} catch (IOException e) {
			return new PendingResult<Status>(new Status(RESOURCE_NOT_AVAILABLE));
		}
		DriveFolder.changed(mId);
		return new PendingResult<Status>(new Status(0));
	}
}
