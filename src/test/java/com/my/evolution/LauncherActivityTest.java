/*
 * Checks how LauncherActivity routes on the main OBB file: with it, it starts MainActivity with
 * fixed extras and finishes; without it, it starts DownloaderActivity and finishes once that
 * returns and the file is still absent. The first test also shows MainActivity holding its Unity
 * messages, read from the "Unity" log tag, until a callback class name is set. setUp mounts
 * storage and creates the OBB's folder, so each test only decides whether the file exists.
 */
package com.my.evolution;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import global.utility.AppUtility;
import google.downloader.DownloaderActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(ApacheHttpRunner.class)
public class LauncherActivityTest {
	private Application app;
	private File mainObb;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		mainObb = new File(AppUtility.getMainObbPath(app));
		// Parent folders are made here so createNewFile in a test cannot fail for a missing
		// folder.
		mainObb.getParentFile().mkdirs();
		// isRunning is process-wide: an activity left by another test must not stop the launcher.
		Field running = MainActivity.class.getDeclaredField("mRunning");
		running.setAccessible(true);
		// Static field, so the target is null.
		running.setBoolean(null, false);
	}

	/**
	 * Last message logged under the "Unity" tag; a test must have logged one, or the index is -1.
	 */
	private static String lastUnityMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void withMainObbStartsMainActivityWhichQueuesUnityMessagesUntilNamed() throws Exception {
		mainObb.createNewFile();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Defaults are chosen opposite to the expected values, so a missing extra fails the check.
		assertFalse(started.getBooleanExtra("useSingleApk", true));
		assertTrue(started.getBooleanExtra("useGoogleServices", false));
		assertEquals("google", started.getStringExtra("billingType"));
		assertTrue(launcher.isFinishing());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertTrue(MainActivity.isRunning());
		activity.playVideo("intro"); // no patch OBB: finished at once
		// Nothing reaches the log while no callback class is named; the messages are held.
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		// Naming the class sends the held messages in order: the sign-in status first, the movie
		// end last.
		activity.setUnityCallbackClassName("Game");
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		assertEquals("Game.IOSCallSocialAuthorizationStatusChanged(gplus=1)", sent.get(0).msg);
		assertEquals("Game.IOSCallPlayMovieFinished()", lastUnityMessage());
		int count = sent.size();
		activity.playVideo("intro");
		// Once named, each playVideo logs exactly one message at once instead of queueing it.
		assertEquals(count + 1, ShadowLog.getLogsForTag("Unity").size());
		assertEquals("Game.IOSCallPlayMovieFinished()", lastUnityMessage());
	}

	@Test
	public void withoutMainObbTheRefusedDownloaderEndsAndTheLauncherFinishes() {
		mainObb.delete();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent request = shadowOf(launcher).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), request.getComponent().getClassName());
		assertFalse(launcher.isFinishing());

		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, request).setup().get();
		// Hands the downloader's result code back to the launcher as the answer to its request;
		// the launcher then finishes without starting anything.
		shadowOf(launcher).receiveResult(request, shadowOf(downloader).getResultCode(), null);
		assertTrue(launcher.isFinishing());
		assertFalse(mainObb.exists());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}
}
