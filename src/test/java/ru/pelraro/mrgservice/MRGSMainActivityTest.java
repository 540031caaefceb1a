/*
 * Robolectric tests of the MRGS calls that MainActivity makes for the game. setUp mounts storage,
 * starts a LocalServer and creates an empty main OBB file, so that the file exists before
 * MainActivity starts. Every test must call start, because tearDown pauses, stops and destroys the
 * controller that start sets. Results are read in two places: from the last "Unity" log line
 * through lastUnity, and from requests to MrgsServer.HOST through sent and received.
 */
package ru.pelraro.mrgservice;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static custom.downloader.SimpleDownloaderActivityTest.running;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.my.evolution.MainActivity;

import global.utility.AppUtility;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import localservices.LocalServer;
import localservices.MrgsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** MRGS as MainActivity (and Unity through it) drives it. */
@RunWith(ApacheHttpRunner.class)
public class MRGSMainActivityTest {
	private Application app;
	private LocalServer server;
	/**
	 * Set only by start; tearDown dereferences it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = LocalServer.start();
		app = RuntimeEnvironment.getApplication();
		// Creates the parent folders and an empty file at the app's main OBB path.
		File mainObb = new File(AppUtility.getMainObbPath(app));
		mainObb.getParentFile().mkdirs();
		mainObb.createNewFile();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private void start() {
		start("google");
	}

	/** Starts MainActivity with the launcher's extras. */
	private void start(String billingType) {
		// Passes the launcher's extras: useSingleApk false, and the billing type that is given.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("useSingleApk", false).putExtra("billingType", billingType)).setup();
		activity = controller.get();
	}

	/**
	 * Same polling as in SimpleDownloaderActivityTest: up to 1000 rounds of 10 ms, idling the main
	 * looper each round. It is package-private static so that MRGSServicesTest can import it.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the message of the newest log item under the tag "Unity", or null when there is
	 * none. Tests compare it with whole callback strings such as
	 * "Game.IOSCallNotificationList(7;)".
	 */
	private static String lastUnity() {
		List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
		return unity.isEmpty() ? null : unity.get(unity.size() - 1).msg;
	}

	/** The last request of action whose params have the given values (name, value, ...), or null. */
	private LocalServer.Request sent(String action, String... params) {
		LocalServer.Request found = null;
		for (LocalServer.Request r : server.received(MrgsServer.HOST, "/")) {
			boolean match = action.equals(r.param("action"));
			for (int i = 0; match && i < params.length; i += 2)
				match = params[i + 1].equals(r.param(params[i]));
			// Keeps overwriting found, so the last matching request in received order wins.
			found = match ? r : found;
		}
		return found;
	}

	private boolean received(String action, String... params) {
		return sent(action, params) != null;
	}

	@Test
	public void registerOrLoginKeepsOneUserAndTellsTheServer() throws Exception {
		start();
		activity.registerOrLoginUserWithId("player-1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("player-1", MRGSUsers.instance().getCurrentUserId());
		// A second id replaces the first rather than adding a user: the list still has one entry,
		// in slot 1, and the current id is player-2.
		activity.registerOrLoginUserWithId("player-2");
		shadowOf(Looper.getMainLooper()).idle();
		MRGSList users = MRGSUsers.instance().getAllUsers();
		assertEquals(1, users.size());
		assertEquals(1, ((MRGSMap) users.get(0)).objectForKey("slot"));
		assertEquals("player-2", MRGSUsers.instance().getCurrentUserId());
		waitFor(() -> received("userRegister", "userId", "player-2") && received("userLogin", "userId", "player-2"));
		// An unknown user can't log in; an empty id registers nobody.
		assertFalse(MRGSUsers.instance().authorizationUserWithId("nobody"));
		assertNull(MRGSUsers.instance().registerNewUser(""));
	}

	@Test
	public void bonusesReachUnityOnlyAfterSetIsReadyServerData() throws Exception {
		// The bonus is queued under the key "" before MainActivity starts, so the start's own
		// request picks it up.
		MrgsServer.addBonus("", "{\"id\":5,\"gold\":100}");
		start();
		activity.setUnityCallbackClassName("Game");
		// Handed out by the server, then read by the app's request, which hands the answer to the main thread.
		waitFor(() -> !MrgsServer.bonuses.containsKey("") && !running(MRGSServerData.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(String.valueOf(lastUnity()).contains("IOSCallBonusesFromMRGS"));
		activity.setIsReadyServerData();
		// Checked with no idle in between, so setIsReadyServerData delivers the held bonuses at
		// once.
		assertEquals("Game.IOSCallBonusesFromMRGS({\"bonuses\":[{\"id\":5,\"gold\":100}]})", lastUnity());
		activity.setBonusInformerData("5");
		waitFor(() -> received("bonusInformer", "keys", "5"));
	}

	@Test
	public void localPushScheduleListCancelFireAndClick() throws Exception {
		start();
		activity.setUnityCallbackClassName("Game");
		// Schedules pushes 7 and 8 at 60 and 120 seconds, then cancels 8. The list is then "7;",
		// one alarm is left, and it fires about 60000 ms from now, within 5 s.
		activity.showLocalPush("Come back", "7", 60);
		activity.showLocalPush("Later", "8", 120);
		activity.cancelLocalPush("8");
		activity.getNotificationList();
		assertEquals("Game.IOSCallNotificationList(7;)", lastUnity());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 5000);

		// The activity goes to the background before the alarm fires. Firing it shows notification
		// 7 and empties the list.
		controller.pause().stop();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getNotificationList();
		assertEquals("Game.IOSCallNotificationList()", lastUnity());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals("Come back", shadowOf(shown).getContentText());

		// The click starts MRGSGCMActivity. That activity logs a local push and then starts the
		// app's launch activity.
		shown.contentIntent.send();
		Intent click = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(MRGSGCMActivity.class, click).create();
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("isLocal = true")));
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
		// Brings the activity back to resumed, so tearDown's pause applies to a resumed activity.
		controller.start().resume();
	}

	@Test
	public void rateItWindowAndFeedbackForm() throws Exception {
		start();
		// The window texts are joined by "|||"; the first one becomes the title. The positive
		// button opens the URL given first.
		activity.showRateItWindow("market://details?id=com.my.evolution", "Rate us|||Rate!|||Write to us|||-", "", true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate us", shadowOf(alert).getTitle().toString());
		assertEquals("Cancel", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.my.evolution", shadowOf(app).getNextStartedActivity().getDataString());

		activity.showFeedbackWindow("-|||Tell us|||Mail|||Topic|||Text|||Go", true);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tell us", shadowOf(form).getTitle().toString());
		// The form has three edit fields: mail, topic and text. The topic field carries the hint,
		// and the first and third are filled in and must reach the server as email and body.
		LinearLayout fields = (LinearLayout) shadowOf(form).getView();
		assertEquals(3, fields.getChildCount());
		assertEquals("Topic", ((EditText) fields.getChildAt(1)).getHint().toString());
		((EditText) fields.getChildAt(0)).setText("me@example.com");
		((EditText) fields.getChildAt(2)).setText("Nice game");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> received("feedback", "body", "Nice game") && received("feedback", "email", "me@example.com"));
	}

	@Test
	public void productsInfoWithPricesAndPurchases() throws Exception {
		// Prices are set in MRGSBilling's static catalogue before start. "$0.99" becomes
		// localizedCurrencyCode=$ and price=0.99. The "unknown" id has no entry and is left out of
		// the response.
		MRGSBilling.catalogue.put("gold", "$0.99");
		start();
		activity.setUnityCallbackClassName("Game");
		activity.getProductsInfo("gold|||unknown");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Game.IOSCallLoadingPaymentsResponce(productIdentifier=gold|localizedCurrencyCode=$|price=0.99)", lastUnity());
		// A price that a locale with its symbol can't read is still tried in the later locales.
		MRGSBilling.catalogue.put("euro", "€2,49");
		MRGSBilling.catalogue.put("dollar", "$4,99");
		activity.getProductsInfo("euro|||dollar");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Game.IOSCallLoadingPaymentsResponce(productIdentifier=euro|localizedCurrencyCode=€|price=2.49|||productIdentifier=dollar|localizedCurrencyCode=$|price=4.99)", lastUnity());
		// The four arguments arrive as metricId 7, value 3, level 12 and objectId 40.
		activity.addMetric(7, 3, 12, 40);
		activity.buyProduct("gold");
		shadowOf(Looper.getMainLooper()).idle();
		// With MRGSBilling's static paid flag false, the buy fails, and Unity gets the failure
		// text.
		assertEquals("Game.IOSCallPaymentFailed(Payment was not made)", lastUnity());
		// The start's metric and screen, the game's metric, the failed buy's timing and exception reach the server.
		waitFor(() -> received("exception", "name", "PurchaseFail", "description", "Payment was not made"));
		assertTrue(received("metrics", "metricId", "362", "value", "1", "level", "0", "objectId", "1"));
		assertTrue(received("gaScreen", "screen", MainActivity.class.getName()));
		assertTrue(received("metrics", "metricId", "7", "value", "3", "level", "12", "objectId", "40"));
		assertTrue(Long.parseLong(sent("gaTiming", "category", "pays", "name", "fail", "label", "").param("interval")) >= 0);

		// The flag is set through reflection and reset in finally, so later tests see false again.
		ReflectionHelpers.setStaticField(MRGSBilling.class, "paid", true);
		try {
			activity.buyProduct("gold");
			shadowOf(Looper.getMainLooper()).idle();
			String paid = lastUnity();
			// On success Unity gets "Game.IOSCallPaymentSuccessful(gold|||{...})". The first
			// restoreTransaction sends that same line again, so it is logged twice.
			assertTrue(paid, paid.startsWith("Game.IOSCallPaymentSuccessful(gold|||{"));
			activity.restoreTransaction();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals(paid)).count());
			// Passes the part from "{" to just before the closing ")", that is, from after the
			// "|||" up to length - 1. After this call a restore sends nothing, so the count stays
			// at 2.
			activity.closePayment(paid.substring(paid.indexOf("|||") + 3, paid.length() - 1));
			waitFor(() -> received("gaTiming", "category", "pays", "name", "success"));
			activity.restoreTransaction();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals(paid)).count());
		} finally {
			ReflectionHelpers.setStaticField(MRGSBilling.class, "paid", false);
		}
	}

	@Test
	public void samsungBillingWithoutItsIapPackageOffersTheInstall() throws Exception {
		// With the "samsung" billing type, a prompt shows at start, and accepting it only logs
		// that the IAP package can't be installed.
		start("samsung");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Samsung IAP "));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MRGService").stream().anyMatch(l -> l.msg.equals("Samsung IAP can't be installed here")));
	}
}
