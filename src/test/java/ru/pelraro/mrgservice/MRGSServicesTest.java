/*
 * Robolectric tests of the MRGS parts that Android or the library start: the log service, GCM
 * broadcasts, local push alarms and the support page. setUp starts a LocalServer, starts
 * MRGService for "app-1", and sets a push delegate that records each received push in pushes. The
 * tests reuse waitFor from MRGSMainActivityTest and running from SimpleDownloaderActivityTest to
 * wait on work done by other threads.
 */
package ru.pelraro.mrgservice;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static custom.downloader.SimpleDownloaderActivityTest.running;
import static ru.pelraro.mrgservice.MRGSMainActivityTest.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.my.evolution.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localservices.LocalServer;
import localservices.MrgsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** MRGS services that Android or the library itself start: log service, GCM pushes, support page. */
@RunWith(ApacheHttpRunner.class)
public class MRGSServicesTest {
	private Application app;
	private LocalServer server;
	/**
	 * Each received push is stored as "id:msg:isLocal", for example "21:Energy is full:false".
	 */
	private final List<String> pushes = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start();
		app = RuntimeEnvironment.getApplication();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		MRGService.service(game, null, "app-1", "secret-1");
		MRGService.instance().initPush(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
			public void clickOnNotification(int id, String title, String msg, boolean isLocal) {
			}

			public void receivedNotification(int id, String title, String msg, boolean isLocal) {
				pushes.add(id + ":" + msg + ":" + isLocal);
			}
		});
	}

	@Test
	public void logServiceWritesTodaysDatabaseAndSendsPastDaysOnce() throws Exception {
		File dir = new File(app.getFilesDir(), "MRGService/Logservice");
		dir.mkdirs();
		byte[] pastDay = "past day records".getBytes();
		// A file named for a past day is written in advance. Its bytes must reach the server
		// unchanged, and only once.
		Files.write(new File(dir, "2020-01-02.dat").toPath(), pastDay);
		// The user is logged in first, so the records carry userId u1.
		MRGSUsers.instance().registerNewUser("u1");
		MRGSUsers.instance().authorizationUserWithId("u1");
		MRGSLogService.add("level up", 12);
		MRGSLogService.add(MRGSLogService.MRGSLogServType.Action, 3, MRGSLogService.MRGSLogservResource.make(1, 2, 2.5f, 10f), "bought");

		// Today's log is a SQLite database named with today's yyyy-MM-dd. The first row is the
		// Note, with its description, user and a 32-character hash. The second row stores the
		// resource amount 2.5.
		File today = new File(dir, MRGS.dateWithFormat("yyyy-MM-dd") + ".dat");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(today.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor rows = db.rawQuery("SELECT type, code, resource_amount, userId, description, hash FROM logservice ORDER BY id", null)) {
			assertEquals(2, rows.getCount());
			rows.moveToFirst();
			assertEquals(MRGSLogService.MRGSLogServType.Note.ordinal(), rows.getInt(0));
			assertEquals("level up", rows.getString(4));
			assertEquals("u1", rows.getString(3));
			assertEquals(32, rows.getString(5).length());
			rows.moveToNext();
			assertEquals(2.5, rows.getDouble(2), 0);
		}
		waitFor(() -> MrgsServer.logFiles.containsKey("2020-01-02.dat"));
		assertArrayEquals(pastDay, MrgsServer.logFiles.get("2020-01-02.dat"));
		// The last sent day is kept as the number 20200102. Today's file is never uploaded, and
		// the past file is uploaded exactly once.
		assertEquals(20200102, MRGS.getUserDefaults("MRGSLogserviceLastSend", 0));
		assertTrue(server.received(MrgsServer.HOST, "/").stream().noneMatch(r -> today.getName().equals(r.param("file"))));
		assertEquals(1, server.received(MrgsServer.HOST, "/").stream().filter(r -> "2020-01-02.dat".equals(r.param("file"))).count());
	}

	/** Sends a GCM broadcast to the app as Google's services do and runs the service that the app's receiver starts. */
	private void gcm(Intent broadcast) {
		// Clearing first makes getNextStartedService return the service that this broadcast's
		// receiver started.
		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(broadcast.setPackage(app.getPackageName()).addCategory(app.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs the service that the receiver asked for, with the intent that started it.
		Robolectric.buildService(MRGSGCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void gcmBroadcastsQueueTheRegistrationAndShowAMessageInBackground() throws Exception {
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		String udid = MRGSDevice.instance().getOpenUDID();
		// The registration token reaches the server under this device's UDID.
		waitFor(() -> "token-1".equals(MrgsServer.deviceTokens.get(udid)));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{\"alert\":\"Energy is full\",\"sound\":\"default\"}").putExtra("ref", "21");
		// With an activity started, the app counts as in the foreground. The push then goes only
		// to the delegate, as non-local, and no notification 21 is posted.
		MRGService.instance().onStart(Robolectric.buildActivity(Activity.class).setup().get());
		// Sends a copy because gcm sets the package and category on the intent it gets. The next
		// call reuses the original with a new ref.
		gcm(new Intent(message));
		waitFor(() -> pushes.contains("21:Energy is full:false"));
		assertNull(shadowOf(notifications).getNotification(21));

		// After onStop the app is in the background, so push 22 becomes a notification whose click
		// opens MRGSGCMActivity.
		MRGService.instance().onStop(null);
		gcm(message.putExtra("ref", "22"));
		waitFor(() -> shadowOf(notifications).getNotification(22) != null);
		assertEquals("Energy is full", shadowOf(shadowOf(notifications).getNotification(22)).getContentText());
		assertEquals(MRGSGCMActivity.class.getName(), shadowOf(shadowOf(notifications).getNotification(22).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushesInANewProcessShowWithTheConfiguredIcon() throws Exception {
		MRGSLocalPushService.addLocalPush(app, MRGSPushNotification.create("Come back", 31, MRGS.timeUnix() + 60));
		// The alarm's PendingIntent is taken before the state is reset below.
		PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		// A new process: MRGService was never set up and no delegate was given.
		ReflectionHelpers.setStaticField(MRGService.class, "_instance", null);
		MRGSPushNotificationHandler._delegate = null;

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Even without a set-up MRGService or a delegate, the local push shows with icon_1, and so
		// does the GCM push after _instance is cleared again.
		assertEquals(R.drawable.icon_1, shadowOf(notifications).getNotification(31).getSmallIcon().getResId());

		ReflectionHelpers.setStaticField(MRGService.class, "_instance", null);
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{\"alert\":\"Energy is full\"}").putExtra("ref", "32"));
		waitFor(() -> shadowOf(notifications).getNotification(32) != null);
		assertEquals(R.drawable.icon_1, shadowOf(notifications).getNotification(32).getSmallIcon().getResId());
	}

	@Test
	public void supportPageSavesItsTokenAndAFailureShowsTheErrorDialog() throws Exception {
		MRGSUsers.instance().registerNewUser("u7");
		MRGSUsers.instance().authorizationUserWithId("u7");
		Activity page = Robolectric.buildActivity(MRGSMyComSupportActivity.class).setup().get();
		// The page reaches the WebView through the main thread once the fetch is over.
		for (int i = 0; i < 1000 && (MRGSMyComSupport.tryGetInfo(app, "u7") == null || running(MRGSMyComSupportActivity.class)); i++)
			Thread.sleep(10);
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertNull(shadowOf(web).getLastLoadData());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("<html><body>Support for u7</body></html>\n", shadowOf(web).getLastLoadData().data);
		// The saved token is non-empty. A second page sends it to the support host as the token
		// param.
		String token = MRGSMyComSupport.tryGetInfo(app, "u7").token;
		assertTrue(token.length() > 0);
		Robolectric.buildActivity(MRGSMyComSupportActivity.class).setup();
		waitFor(() -> server.received("dev.support.example", "/").stream().anyMatch(r -> token.equals(r.param("token"))));

		// Without a user the support host refuses the page.
		MRGSUsers.instance().removeAllUser();
		Activity failing = Robolectric.buildActivity(MRGSMyComSupportActivity.class,
				new Intent().putExtra(MRGSMyComSupportActivity.EXTRA_ERROR_TITLE, "Offline")).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Offline", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failing.isFinishing());
	}
}
