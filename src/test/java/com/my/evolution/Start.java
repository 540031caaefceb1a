/*
 * Runs the launch path once and prints what happens instead of asserting. It starts the local
 * services server, creates an empty main OBB on mounted storage and sets up LauncherActivity. It
 * then builds MainActivity from the intent the launcher started and prints every message logged
 * under tag Unity.
 */
package com.my.evolution;

import com.my.ApacheHttpRunner;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import global.utility.AppUtility;

import java.io.File;

import localservices.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The README's start: LauncherActivity with the main OBB in place, into MainActivity, printing what reaches Unity. */
@RunWith(ApacheHttpRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		LocalServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File mainObb = new File(AppUtility.getMainObbPath(RuntimeEnvironment.getApplication()));
		mainObb.getParentFile().mkdirs();
		mainObb.createNewFile();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher's started intent is reused unchanged, extras included, so MainActivity
		// receives exactly what the launcher sent.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Launcher started " + started.getComponent().getClassName() + " " + started.getExtras());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		activity.setUnityCallbackClassName("Game");
		activity.onPresentationInitialized();
		// This runs the main-looper tasks that are due now but does not advance the clock.
		ShadowLooper.idleMainLooper();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("to Unity: " + item.msg);
	}
}
