/*
 * Drives MainActivity's Google Drive and sign-in paths and reads what it sends to Unity from the
 * "Unity" log tag. start optionally adds a Google account, builds the activity and names "Game" as
 * the callback class; tearDown destroys the controller, so every test must call start. unity()
 * idles the main looper and returns only the messages logged after the index seen, moving it
 * forward. request wraps one makeRequest call and returns the first reply sent to the "Saves"
 * handler.
 */
package com.my.evolution;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import global.utility.AppUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Google Drive saves for Unity through UnityRequestsStub, change events, and Google+ sign-in status. */
@RunWith(ApacheHttpRunner.class)
public class MainActivityGoogleTest {
	private Application app;
	/**
	 * Set by start and destroyed in tearDown.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		File mainObb = new File(AppUtility.getMainObbPath(app));
		mainObb.getParentFile().mkdirs();
		mainObb.createNewFile();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private MainActivity start(boolean withAccount) {
		if (withAccount)
			shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).setup();
		controller.get().setUnityCallbackClassName("Game");
		return controller.get();
	}

	/** The messages sent to Unity since the last call, after the main thread has run what it was given. */
	private int seen;

	private List<String> unity() {
		// Idles first so replies posted to the main thread are logged before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		List<String> messages = new ArrayList<String>();
		for (; seen < logs.size(); seen++)
			messages.add(logs.get(seen).msg);
		return messages;
	}

	/** Unity's request and the reply it gets. */
	private String request(MainActivity activity, String method, long id, JSONObject arguments) throws Exception {
		// Drains older messages so only this request's reply is searched.
		unity();
		activity.getRequestsStub().makeRequest(method, id, arguments.toString());
		for (String message : unity())
			if (message.startsWith("Saves."))
				return message;
		// Null when no "Saves." message was logged by the time the looper went idle.
		return null;
	}

	@Test
	public void signInStatusReachesUnity() {
		seen = ShadowLog.getLogsForTag("Unity").size();
		MainActivity activity = start(true);
		// Two statuses arrive in order, the second matching the activity's connected status.
		assertEquals(List.of("Game.IOSCallSocialAuthorizationStatusChanged(gplus=1)",
				"Game.IOSCallSocialAuthorizationStatusChanged(gplus=2)"), unity());
		assertEquals(MainActivity.SOCIAL_SIGNIN_STATUS_CONNECTED, activity.getGplusAuthorizationStatus());
	}

	@Test
	public void withoutAccountSignInAsksUserAndCancelIsNotConnected() {
		seen = ShadowLog.getLogsForTag("Unity").size();
		MainActivity activity = start(false);
		assertEquals(List.of("Game.IOSCallSocialAuthorizationStatusChanged(gplus=1)"), unity());
		// Without an account the activity asks the user through an IntentSender with request code
		// 1001; cancelling it sends status 0.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("Game.IOSCallSocialAuthorizationStatusChanged(gplus=0)"), unity());
	}

	@Test
	public void driveWriteReadQueryAndErrorsThroughUnityRequests() throws Exception {
		MainActivity activity = start(true);
		activity.getRequestsStub().setCallbackHandler("Saves", "OnReply");
		String bytes = Base64.getEncoder().encodeToString("hello world".getBytes());
		// size, not the length of bytes, sets how much is stored; the later overwrite stores
		// "HELLO" with size 5.
		JSONObject write = new JSONObject().put("fileName", "slot1.sav").put("bytes", bytes).put("size", 5);
		assertEquals("Saves.OnReply({\"requestId\":1,\"data\":{}})", request(activity, "WriteGoogleDrive", 1, write));
		// Mutates the same object; "other" does not start with "slot", so the prefix query below
		// lists only slot1.sav.
		request(activity, "WriteGoogleDrive", 2, write.put("fileName", "other").put("size", 11));
		write.put("fileName", "slot1.sav").put("bytes", Base64.getEncoder().encodeToString("HELLO".getBytes())).put("size", 5);
		request(activity, "WriteGoogleDrive", 3, write);

		JSONObject read = new JSONObject(request(activity, "ReadGoogleDrive", 4,
				new JSONObject().put("fileName", "slot1.sav").put("bufSize", 8)).replaceAll("^Saves.OnReply\\((.*)\\)$", "$1"));
		assertEquals(4, read.getLong("requestId"));
		assertEquals(5, read.getJSONObject("data").getInt("read"));
		// A buffer of 8 for a 5-byte file reads 5 and pads with three zero bytes.
		assertEquals("HELLO\0\0\0", new String(Base64.getDecoder().decode(read.getJSONObject("data").getString("buf"))));

		assertEquals("Saves.OnReply({\"requestId\":5,\"data\":{\"fileNames\":[\"slot1.sav\"]}})",
				request(activity, "QueryGoogleDrive", 5, new JSONObject().put("prefix", "slot")));
		assertEquals("Saves.OnReply({\"requestId\":6,\"error\":\"File not found\"})",
				request(activity, "ReadGoogleDrive", 6, new JSONObject().put("fileName", "slot2.sav").put("bufSize", 8)));
		// A method name the stub does not know is answered with an error, not ignored.
		assertEquals("Saves.OnReply({\"requestId\":7,\"error\":\"Invalid method name\"})",
				request(activity, "RemoveGoogleDrive", 7, new JSONObject()));
	}

	@Test
	public void driveChangeReachesUnityAsDataUpdated() throws Exception {
		MainActivity activity = start(true);
		unity();
		// A three-byte write is enough to trigger the change event.
		activity.getRequestsStub().makeRequest("WriteGoogleDrive", 1,
				new JSONObject().put("fileName", "slot1.sav").put("bytes", "AQID").put("size", 3).toString());
		assertTrue(unity().contains("Game.IOSCallDataInIcloudUpdated(slot1.sav)"));
	}
}
