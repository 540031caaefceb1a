/*
 * Robolectric tests drive MainActivity through an ActivityController. The activity is always built
 * with useSingleApk set to false, after setUp has created an empty main OBB file on external
 * storage reported as mounted. The tests cover the info getters, the timed splash dismissal and
 * its wake locks, finishing at once when the OBB is missing, and video playback from a patch OBB
 * zip with subtitles and skipping. The controller field is shared with tearDown, which destroys
 * whatever a test left behind. idle advances the paused main looper's clock so that delayed tasks
 * come due.
 */
package com.my.evolution;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import global.utility.AppUtility;
import global.utility.CustomVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(ApacheHttpRunner.class)
public class MainActivityTest {
	private Application app;
	/**
	 * Set by start. tearDown destroys it, so a test that destroys its own controller sets this
	 * back to null.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted before the OBB file is created under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		File mainObb = new File(AppUtility.getMainObbPath(app));
		// The obb directory tree is made first, because createNewFile throws an IOException when
		// the parent directory is missing.
		mainObb.getParentFile().mkdirs();
		// An empty file is enough here. withoutTheMainObbTheGameFinishesAtOnce deletes it to test
		// the opposite case.
		mainObb.createNewFile();
	}

	@After
	public void tearDown() {
		// This is null when a test never started an activity or has already destroyed its own.
		if (controller != null)
			controller.destroy();
	}

	private MainActivity start() {
		// setup runs create, start, postCreate, resume and visible in turn, so the returned
		// activity is fully resumed.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).setup();
		return controller.get();
	}

	private static void idle(Duration duration) {
		// idleFor moves the main looper's clock forward by duration and runs every task that comes
		// due. Duration.ZERO runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void unityInfoGetters() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		MainActivity activity = start();
		assertFalse(activity.getUDID().isEmpty());
		assertEquals(Locale.getDefault().getCountry(), activity.getCountry());
		assertEquals(Locale.getDefault().getLanguage(), activity.getLanguage());
		// Server time is compared in seconds with a 60-second delta, so a clock tick between the
		// two reads cannot fail the check.
		assertEquals(System.currentTimeMillis() / 1000, activity.getServerTime(), 60);
		assertEquals("player@example.com", activity.getAccountName());
		assertEquals("1.0", activity.getPackageVersionName());
		assertEquals(1, activity.getPackageVersionCode());
		// Both OBB file names carry version code 1 and the package name, matching the version
		// getters checked just above.
		assertTrue(activity.getMainObbPath().endsWith("/Android/obb/com.my.evolution/main.1.com.my.evolution.obb"));
		assertTrue(activity.getPatchObbPath().endsWith("/Android/obb/com.my.evolution/patch.1.com.my.evolution.obb"));
	}

	@Test
	public void splashGoesAfterPresentationThenLoadingWakeLockAndMenuExit() {
		MainActivity activity = start();
		// The first dialog shown is taken as the splash, and the latest wake lock as the one held
		// while the splash is up.
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		PowerManager.WakeLock splashLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(splash.isShowing());
		assertTrue(splashLock.isHeld());
		activity.onPresentationInitialized();
		// After a zero idle the splash is still up, so its dismissal is delayed. The 500 ms idle
		// that follows is long enough to reach it.
		idle(Duration.ZERO);
		assertTrue(splash.isShowing());
		idle(Duration.ofMillis(500));
		assertFalse(splash.isShowing());
		assertFalse(splashLock.isHeld());

		activity.acquireLoadingWakeLock();
		PowerManager.WakeLock loading = ShadowPowerManager.getLatestWakeLock();
		assertNotSame(splashLock, loading);
		assertTrue(loading.isHeld());
		// A second acquire creates no new wake lock: the latest lock is still the same object.
		activity.acquireLoadingWakeLock();
		assertSame(loading, ShadowPowerManager.getLatestWakeLock());
		activity.releaseLoadingWakeLock();
		assertFalse(loading.isHeld());

		// RoboMenu gives onCreateOptionsMenu a menu to fill without a real window, so the exit
		// item can be found by its id.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem exit = menu.findItem(R.id.exit);
		assertTrue(activity.onOptionsItemSelected(exit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutTheMainObbTheGameFinishesAtOnce() {
		new File(AppUtility.getMainObbPath(app)).delete();
		// Only create runs, not setup, so the activity must already be finishing during onCreate.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).create();
		assertTrue(controller.get().isFinishing());
		// The controller is destroyed here and then nulled, so tearDown does not destroy it a
		// second time.
		controller.destroy();
		controller = null;
	}

	@Test
	public void videoFromPatchObbShowsSubtitlesAndATouchSkipsIt() throws Exception {
		// The patch OBB is written as a zip holding one entry, video/intro.mp4, which
		// playVideo("intro") then plays.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(AppUtility.getPatchObbPath(app)))) {
			zip.putNextEntry(new ZipEntry("video/intro.mp4"));
			zip.write("intro video".getBytes());
		}
		MainActivity activity = start();
		activity.setUnityCallbackClassName("Game");
		// Subtitles are one string split by |||, read in groups of four: video name, start second,
		// end second, text. Here intro shows Hello from 2 to 5 s and Later from 12 to 15 s, as the
		// seeks below confirm.
		activity.setVideoSubtitles("intro|||2|||5|||Hello|||intro|||12|||15|||Later");
		VideoDialog dialog = play(activity);
		CustomVideoView video = dialog.findViewById(R.id.video);
		TextView subtitle = dialog.findViewById(R.id.videosubtitle);
		String uri = shadowOf(video).getVideoURIString();
		// The video is served through a content URI that ends with the entry's path in the zip.
		// Reading that URI back returns the entry's bytes.
		assertEquals("content://com.my.evolution.provider/video/intro.mp4", uri);
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
			assertEquals("intro video", new String(in.readAllBytes()));
		}

		// 3000 ms falls inside the 2 to 5 s window. The 100 ms idle lets the periodic subtitle
		// update run.
		video.seekTo(3000);
		idle(Duration.ofMillis(100));
		assertEquals("Hello", subtitle.getText().toString());
		// Between subtitles the text stays blank.
		video.seekTo(7000);
		idle(Duration.ofMillis(200));
		assertEquals("", subtitle.getText().toString());
		video.seekTo(13000);
		idle(Duration.ofMillis(100));
		assertEquals("Later", subtitle.getText().toString());

		// A touch-down skips the video. The dialog closes, and the last message logged under tag
		// Unity is the finish call on the callback class name set earlier.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(dialog.isShowing());
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		assertEquals("Game.IOSCallPlayMovieFinished()", unity.get(unity.size() - 1).msg);

		// Played to its end: the dialog goes with its loading screen, and subtitles stop following the view.
		dialog = play(activity);
		video = dialog.findViewById(R.id.video);
		subtitle = dialog.findViewById(R.id.videosubtitle);
		// The completion listener is called directly, as if playback had reached its end.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(dialog.isShowing());
		// The text is captured now. A later seek must leave it unchanged, because updates stop
		// once the video has completed.
		String shown = subtitle.getText().toString();
		video.seekTo(13000);
		idle(Duration.ofMillis(200));
		assertEquals(shown, subtitle.getText().toString());
		// No ProgressDialog may still be showing, which covers the loading screen shown with the
		// video.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	/** The video dialog that playVideo shows, once its video is set. */
	private static VideoDialog play(MainActivity activity) throws InterruptedException {
		// The zero idle runs the tasks that playVideo posted, including showing the dialog.
		activity.playVideo("intro");
		idle(Duration.ZERO);
		VideoDialog dialog = null;
		// The last VideoDialog among all shown dialogs is kept. When play runs twice in a test,
		// that is the dialog from the newer call.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof VideoDialog)
				dialog = (VideoDialog) d;
		CustomVideoView video = dialog.findViewById(R.id.video);
		// Sleeping between idles lets work on other threads post back to the main thread. The loop
		// gives up after 500 rounds of 10 ms, about 5 s, and returns the dialog either way.
		for (int i = 0; i < 500 && shadowOf(video).getVideoURIString() == null; i++) {
			Thread.sleep(10);
			idle(Duration.ZERO);
		}
		return dialog;
	}
}
