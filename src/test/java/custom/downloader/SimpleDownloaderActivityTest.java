/*
 * Robolectric tests of the OBB download screen and of the download operation it drives, served by
 * a LocalServer. setUp mounts external storage, starts the server, builds the activity and feeds
 * it the GPU query result so that it shows its download prompt. The tests then click buttons and
 * poll with waitFor, which also drains the main looper so that messages posted by the download
 * thread get handled. running tells from live thread stacks whether the download thread has ended,
 * and the other test classes reuse it.
 */
package custom.downloader;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.evolution.R;

import global.utility.AppUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import localservices.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(ApacheHttpRunner.class)
public class SimpleDownloaderActivityTest {
	/**
	 * Key in the server's files map for the main OBB: the first test puts bytes under it so the
	 * download succeeds, and the second removes it so the download fails.
	 */
	private static final String OBB = "some-host/some-path/main.NNN.com.my.evolution.obb";
	private LocalServer server;
	private SimpleDownloaderActivity activity;
	private View ok, cancel;
	private ProgressBar progress;
	private TextView message;

	@Before
	public void setUp() throws Exception {
		// Set before the activity is built, so the activity already sees mounted storage when it
		// is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.start();
		activity = Robolectric.buildActivity(SimpleDownloaderActivity.class).setup().get();
		// GLSurfaceView draws nothing on Robolectric: hand the GPU strings over as StubRenderer does.
		HashMap<String, String> gpu = new HashMap<String, String>();
		gpu.put("VENDOR", "Qualcomm");
		gpu.put("RENDERER", "Adreno (TM) 330");
		// The activity itself is the Handler.Callback, so this message reaches it as the GPU
		// query's answer. The idle below runs it, after which the message view must show the
		// download prompt.
		new Handler(activity).obtainMessage(SimpleDownloader.GPU_TYPE_QUERY_FINISHED, gpu).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		ok = activity.findViewById(R.id.installerBtnOk);
		cancel = activity.findViewById(R.id.installerBtnCancel);
		progress = activity.findViewById(R.id.installerProgressBar);
		message = activity.findViewById(R.id.installerMsgTxtView);
		assertEquals(activity.getString(R.string.installer_download_allow), message.getText().toString());
	}

	/**
	 * Polls at most 1000 times with 10 ms sleeps, which is about 10 seconds. Each round idles the
	 * main looper so that work posted from other threads runs. The final assert fails the test
	 * when the condition never came true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Whether some thread is running code of the class or of its inner classes. */
	public static boolean running(Class<?> type) {
		// Scans every live thread's stack and matches on a class-name prefix, so frames of inner
		// classes such as Foo$1 also count.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(type.getName()))
					return true;
		return false;
	}

	@Test
	public void downloadsWithProgressAndRenamesToTheMainObb() throws Exception {
		// Seeded random bytes keep the file the same on every run, and the byte comparison below
		// checks the whole file.
		byte[] obb = new byte[200000];
		new Random(1).nextBytes(obb);
		server.files.put(OBB, obb);
		// A click on OK starts the download: OK hides, while the progress bar, the cancel button
		// and the progress text show.
		ok.performClick();
		assertEquals(View.GONE, ok.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(activity.getString(R.string.installer_download_progress), message.getText().toString());
		// The activity finishes itself once the download is done. The file at the main OBB path
		// must then hold the served bytes, and no ".download" file may be left beside it.
		waitFor(activity::isFinishing);
		assertEquals(100, progress.getProgress());
		File main = new File(AppUtility.getMainObbPath(activity));
		assertArrayEquals(obb, Files.readAllBytes(main.toPath()));
		assertFalse(new File(main.getPath() + ".download").exists());
	}

	@Test
	public void aFailedDownloadShowsItsDialogWhoseButtonCancelsBackToTheStartScreen() throws Exception {
		server.files.remove(OBB);
		ok.performClick();
		// The test waits for both the dialog and the end of the download thread, so the button
		// click cannot race the thread's last work.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !running(AsyncDownloadOperation.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.installer_download_failed), shadowOf(dialog).getMessage().toString());
		// The positive button resets the screen to its start state: OK shown, progress and cancel
		// hidden, the prompt text back, and the activity still open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.GONE, cancel.getVisibility());
		assertEquals(activity.getString(R.string.installer_download_allow), message.getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutAContentLengthTheDownloadFinishesAndAPausedOneCanBeCancelled() throws Exception {
		byte[] obb = new byte[200000];
		new Random(2).nextBytes(obb);
		server.handle("some-host", "/stream.obb", request -> {
			LocalServer.Response response = new LocalServer.Response(200, "application/octet-stream", obb);
			// A chunked response carries no Content-Length, so the download runs without a known
			// size and must still reach 100.
			response.chunked = true;
			return response;
		});
		List<Integer> statuses = new ArrayList<Integer>();
		// Collects each status code (msg.what) that the operation posts. It runs on the main
		// looper, so waitFor's idling delivers the codes.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> statuses.add(msg.what));
		File file = new File(activity.getFilesDir(), "stream.obb");
		// Runs the operation directly through the SimpleDownloader singleton, without the
		// activity.
		AsyncDownloadOperation download = SimpleDownloader.getInstance().newDownloadRequest("http://some-host/stream.obb", file.getPath(), handler);
		download.startDownload();
		waitFor(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_FINISHED));
		assertEquals(100, download.getDownloadProgress());
		assertArrayEquals(obb, Files.readAllBytes(file.toPath()));

		// A cancel wakes a paused download and returns once it has stopped.
		statuses.clear();
		// The same finished operation is started again and paused at once, then the test waits for
		// the PAUSED status.
		download.startDownload();
		download.pauseDownload();
		waitFor(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_PAUSED));
		// cancelDownload blocks until the download stops, so it runs on its own thread. If it hung
		// on the paused download, the thread would still be alive after the 5 s join and the
		// assert would fail.
		Thread cancel = new Thread(download::cancelDownload);
		cancel.start();
		cancel.join(5000);
		assertFalse(cancel.isAlive());
		waitFor(() -> statuses.contains(SimpleDownloader.DOWNLOAD_STATUS_CANCELED));
	}
}
