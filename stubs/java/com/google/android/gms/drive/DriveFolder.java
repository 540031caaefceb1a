// Stand-in for Google Drive's DriveFolder: the stand-in Drive's one folder (the root); queries its files, creates files
// and tells its change listeners, on the main thread, of every file created or committed.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.DriveEvent;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DriveFolder extends DriveResource {
	/**
	 * This stub keeps only the status, while Drive's DriveFileResult also hands back the new
	 * DriveFile.
	 */
	public static final class DriveFileResult {
		private final Status mStatus;

		DriveFileResult(Status status) {
			mStatus = status;
		}

		public Status getStatus() {
			return mStatus;
		}
	}

	/**
	 * One static list is shared by every folder in this stub, so a listener hears of any file
	 * created or committed, while Drive ties a listener to the resource it was added on.
	 */
	private static final List<DriveEvent.Listener<ChangeEvent>> sListeners = new CopyOnWriteArrayList<DriveEvent.Listener<ChangeEvent>>();

	DriveFolder(File folder, DriveId id) {
		super(folder, id);
	}

	/** The folder's files whose metadata the query matches, in the order of their ids. */
	public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
		List<Metadata> found = new ArrayList<Metadata>();
		String[] names = mFolder.list((dir, name) -> name.endsWith(".title"));
		try {
			if (names != null) {
				Arrays.sort(names);
				for (String name : names) {
					Metadata metadata = new Metadata(title(mFolder, name), new DriveId(name.substring(0, name.length() - 6)));
					if (query.matches(metadata))
						found.add(metadata);
				}
			}
		} catch (IOException e) {
			return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(new Status(8), null));
		}
		return new PendingResult<DriveApi.MetadataBufferResult>(
				new DriveApi.MetadataBufferResult(new Status(0), new MetadataBuffer(found)));
	}

	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, Contents contents) {
		DriveId id = new DriveId(UUID.randomUUID().toString());
		try {
			mFolder.mkdirs();
			Files.write(new File(mFolder, id.mResourceId).toPath(), contents.written());
			Files.write(new File(mFolder, id.mResourceId + ".title").toPath(), changeSet.mTitle.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(8)));
		}
		changed(id);
		return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(0)));
	}

	public void addChangeListener(GoogleApiClient client, DriveEvent.Listener<ChangeEvent> listener) {
		sListeners.add(listener);
	}

	public void removeChangeListener(GoogleApiClient client, DriveEvent.Listener<ChangeEvent> listener) {
		sListeners.remove(listener);
	}

	static void changed(DriveId id) {
		Handler main = new Handler(Looper.getMainLooper());
		for (DriveEvent.Listener<ChangeEvent> listener : sListeners)
			main.post(() -> listener.onEvent(new ChangeEvent(id)));
	}
}
