/*
 * A read-only content provider whose only working call is openFile. openFile maps the URI path to
 * a zip entry name and looks in the patch OBB, then the main OBB. It copies the first match into
 * the cache folder and opens that copy read-only. The other provider calls do nothing and return
 * null or 0. packageName is a static that must be set before getAuthority is used.
 */
package global.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves the files packed in the expansion files: content://<authority>/video/<name>.mp4 is the
 * zip entry "video/<name>.mp4" of the patch OBB, or of the main OBB when the patch lacks it. The
 * entry is copied to the cache folder so that a player gets a seekable file.
 */
public class ZipFileContentProvider extends ContentProvider {
	private static final String TAG = "ZipFileContentProvider";
	public static String packageName;

	public String getAuthority() {
		return packageName + ".provider";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Context context = getContext();
		// Drops the leading slash, so "/video/intro.mp4" becomes "video/intro.mp4".
		String entryName = uri.getPath().substring(1);
		for (String obbPath : new String[] { AppUtility.getPatchObbPath(context), AppUtility.getMainObbPath(context) }) {
			if (obbPath == null || !new File(obbPath).exists())
				continue;
			try (ZipFile zip = new ZipFile(obbPath)) {
				ZipEntry entry = zip.getEntry(entryName);
				if (entry == null)
					continue;
				File file = new File(context.getCacheDir(), entryName);
				// Creates subfolders such as "video" under the cache folder for nested entry
				// names.
				file.getParentFile().mkdirs();
				// Each open copies the entry again, overwriting any earlier copy.
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1; )
						out.write(buf, 0, n);
				}
				// The descriptor points at the cache copy, so it stays usable after the zip is
				// closed on return.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				// A read error in one OBB is logged, and the next OBB is tried.
				Log.e(TAG, "openFile " + uri + " from " + obbPath + ": " + e);
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
