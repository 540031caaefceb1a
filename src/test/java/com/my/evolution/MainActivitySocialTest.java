/*
 * Runs the Facebook and VKontakte paths of MainActivity's Unity gateway against SocialServer,
 * whose static collections hold users keyed "fb:<id>" or "vk:<id>", friend id sets, posts, issued
 * tokens and invites. setUp refills them, resets the social library's singletons and the
 * activity's running flag, builds MainActivity with the main OBB present and sets seen past the
 * messages logged so far. Gateway calls answer asynchronously by logging "Game.<method>(<json>)"
 * under the "Unity" tag; unity() waits for the next such message after seen and returns its
 * argument. Logins run the login screen MainActivity started; fbSignIn and vkSignIn pick who signs
 * in, and null makes the login end as cancelled.
 */
package com.my.evolution;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.Session;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSFbLoginActivity;
import com.my.mcsocial.MCSInvite;
import com.my.mcsocial.MCSVKontakte;
import com.my.mcsocial.MCSVkLoginActivity;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;

import global.utility.AppUtility;
import localservices.LocalServer;
import localservices.SocialServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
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

/** Facebook and VKontakte through MainActivity's Unity gateway (and the library's Facebook invite), over the local social server. */
@RunWith(ApacheHttpRunner.class)
public class MainActivitySocialTest {
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private int seen;

	@Before
	public void setUp() throws Exception {
		// Started before the social data is filled, since the library's requests go to this local
		// server.
		LocalServer.start();
		SocialServer.users.clear();
		SocialServer.friends.clear();
		SocialServer.posts.clear();
		SocialServer.tokens.clear();
		SocialServer.invites.clear();
		user("fb:100", "Ann", "Lee", "annlee", "1990-03-15");
		user("fb:101", "Bob", "Ray", "bob", null);
		user("fb:102", "Cid", "Moe", "cid", null);
		// Friend sets hold bare ids, without the network prefix used for users.
		SocialServer.friends.put("fb:100", Set.of("101", "102"));
		user("vk:1", "Ivan", "Petrov", "ivan", "1985-07-04");
		user("vk:2", "Olga", "Orlova", "olga", null);
		SocialServer.users.get("vk:1").put("photo", "https://vk.example/1.jpg");
		SocialServer.friends.put("vk:1", Set.of("2"));
		// Ids the login screens sign in as.
		SocialServer.fbSignIn = "100";
		SocialServer.vkSignIn = "1";
		// Statics outlive a test under Robolectric; a new process starts the social library afresh.
		for (Object[] f : new Object[][] { { MCSocial.class, "mAppContext" }, { MCSFacebook.class, "mInstance" },
				{ MCSVKontakte.class, "mInstance" }, { MainActivity.class, "mRunning" } }) {
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			// Booleans get false because a primitive field cannot take null; the singletons become
			// null so the next call creates them again.
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
		// Drops a Facebook session left active by an earlier test.
		Session.setActiveSession(null);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		File mainObb = new File(AppUtility.getMainObbPath(app));
		mainObb.getParentFile().mkdirs();
		mainObb.createNewFile();
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).setup();
		activity = controller.get();
		activity.setUnityCallbackClassName("Game");
		// Set after the activity is built so messages from its creation are skipped.
		seen = ShadowLog.getLogsForTag("Unity").size();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static void user(String key, String first, String last, String nick, String birthday) {
		// Copied out of the immutable Map.of because tests later change nick and photo; a
		// ConcurrentHashMap rejects null values, so birthday is put only when given.
		Map<String, String> u = new ConcurrentHashMap<String, String>(Map.of("first_name", first, "last_name", last, "nick", nick));
		if (birthday != null)
			u.put("birthday", birthday);
		SocialServer.users.put(key, u);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, 5 ms apart, idling the main looper so callbacks posted there
		// run, then fails unless the condition holds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The next message to Unity's method, as its argument text. */
	private String unity(String method) throws InterruptedException {
		// One-slot array because the lambda can only write through an effectively final holder.
		String[] found = new String[1];
		await(() -> {
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			// Advances seen past every message it checks, so non-matching messages before the
			// match are consumed and never returned later.
			for (; seen < logs.size() && found[0] == null; seen++)
				if (logs.get(seen).msg.startsWith("Game." + method + "("))
					found[0] = logs.get(seen).msg.substring(method.length() + 6, logs.get(seen).msg.length() - 1);
			return found[0] != null;
		});
		return found[0];
	}

	private String data(String method) throws Exception {
		// Payload field "data" of the JSON argument.
		return new JSONObject(unity(method)).getString("data");
	}

	/** Runs the login screen MainActivity started, as Android would. */
	private void runLogin(Class<? extends Activity> screen) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Skips any other intents the activity started before the login screen.
		while (!started.getComponent().getClassName().equals(screen.getName()))
			started = shadowOf(activity).getNextStartedActivity();
		// Building the screen with setup runs its sign-in against the local server.
		Robolectric.buildActivity(screen, started).setup();
	}

	private static Map<String, String> friendNames(String json) throws Exception {
		JSONArray list = new JSONObject(json).getJSONArray("data");
		Map<String, String> names = new HashMap<String, String>();
		for (int i = 0; i < list.length(); i++)
			names.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("name"));
		return names;
	}

	private int loggedPosts() {
		int n = 0;
		// Posts complete asynchronously, so success is counted from the activity's log rather than
		// from the call.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
			n += item.msg.startsWith("PostOnWallCallback.onSuccess: ") ? 1 : 0;
		return n;
	}

	@Test
	public void facebookLoginUserFriendsPostsAndLogout() throws Exception {
		activity.getSocialAuthorizationStatus("Facebook");
		assertEquals("false", data("IOSCallNetworkAuthorizationStatus"));
		activity.getSocialAuthorization("Facebook");
		runLogin(MCSFbLoginActivity.class);
		assertEquals("{\"socialId\":\"Facebook\",\"data\":\"true\"}", unity("IOSCallNetworkAuthorization"));
		activity.getSocialAccessToken("Facebook");
		assertEquals("fb:100", SocialServer.tokens.get(data("IOSCallNetworkAccessToken")));

		activity.getSocialUserId("Facebook");
		assertEquals("100", data("IOSCallNetworkUserId"));
		// Changed on the server after the user id request, so the name that follows shows whether
		// it was fetched again.
		SocialServer.users.get("fb:100").put("nick", "renamed");
		activity.getSocialUserName("Facebook");
		assertEquals("annlee", data("IOSCallNetworkUserName")); // from the cache
		activity.getSocialUserPicture("Facebook");
		// The picture address is built from the user id.
		assertTrue(data("IOSCallNetworkUserPicture").startsWith("https://graph.facebook.com/100/picture?width="));
		activity.getSocialFriendsList("Facebook");
		assertEquals(Map.of("101", "Bob Ray", "102", "Cid Moe"), friendNames(unity("IOSCallNetworkFriendsList")));

		activity.socialPostToWall("Facebook", "Quest", "Level 5", "I won", "https://game.example/", "https://game.example/p.png", false);
		// The second post has no image; both must arrive with the same author and link.
		activity.socialPostToWall("Facebook", "Quest", "Level 6", "Again", "https://game.example/", null, true);
		await(() -> loggedPosts() == 2);
		Set<String> captions = new HashSet<String>();
		for (Map<String, String> post : SocialServer.posts) {
			assertEquals("100", post.get("author"));
			assertEquals("https://game.example/", post.get("link"));
			captions.add(post.get("caption") + " " + post.get("message"));
		}
		assertEquals(Set.of("Level 5 I won", "Level 6 Again"), captions);

		// The requests dialog through the library: the server drops the unknown id and names the request.
		MCSInvite invite = new MCSInvite();
		invite.message = "Join me";
		// 999 is not a user, so only 102 should be invited.
		invite.setUserIdsToInvite(List.of("102", "999"));
		Object[] done = new Object[1];
		MCSFacebook.instance().inviteFriendsDialog(invite, new MCSocial.InviteFriendsCallback() {
			public void onSuccess(MCSocial social, MCSInvite result) { done[0] = result; }
			public void onError(MCSocial social, MCSocialException ex) { done[0] = ex; }
		});
		// Waits for either callback; the asserts below then check the invite's outcome.
		await(() -> done[0] != null);
		assertEquals(List.of("102"), invite.invitedUserIds());
		assertEquals(invite.inviteId(), SocialServer.invites.get(0).get("id"));

		// After logout the status query answers false again.
		activity.logoutCurrentUser("Facebook");
		activity.getSocialAuthorizationStatus("Facebook");
		assertEquals("false", data("IOSCallNetworkAuthorizationStatus"));
	}

	@Test
	public void vkontakteLoginTokenSecretUserFriendsAndPost() throws Exception {
		activity.getSocialAuthorization("Vkontakte");
		runLogin(MCSVkLoginActivity.class);
		assertEquals("true", data("IOSCallNetworkAuthorization"));
		activity.getSocialAccessToken("Vkontakte");
		assertEquals("vk:1", SocialServer.tokens.get(data("IOSCallNetworkAccessToken")));
		activity.getSocialAccessSecret("Vkontakte");
		// The secret sent to Unity is the one the library holds in its auth info.
		assertEquals(MCSVKontakte.instance().getAuthInfo().tokenSecret(), data("IOSCallNetworkAccessSecret"));

		activity.getSocialUserId("Vkontakte");
		assertEquals("1", data("IOSCallNetworkUserId"));
		activity.getSocialUserName("Vkontakte");
		assertEquals("ivan", data("IOSCallNetworkUserName"));
		activity.getSocialUserPicture("Vkontakte");
		// VKontakte pictures come from the user's stored photo with a size parameter added.
		assertTrue(data("IOSCallNetworkUserPicture").startsWith("https://vk.example/1.jpg?size="));
		activity.getSocialFriendsList("Vkontakte");
		assertEquals(Map.of("2", "Olga Orlova"), friendNames(unity("IOSCallNetworkFriendsList")));

		activity.socialPostToWall("Vkontakte", "Quest", "Level 5", "I won", "https://game.example/", null, false);
		await(() -> loggedPosts() == 1);
		assertEquals("I won", SocialServer.posts.get(0).get("message"));
		// The VKontakte post sends the link as attachments.
		assertEquals("https://game.example/", SocialServer.posts.get(0).get("attachments"));
	}

	@Test
	public void unknownNetworkMissingTokenAndCancelledLoginsAreErrors() throws Exception {
		activity.getSocialAuthorization("Twitter");
		// An unknown network is reported as an error naming the network and the action that
		// failed.
		assertEquals("{\"socialId\":\"Twitter\",\"action\":\"IOSCallNetworkAuthorization\",\"error\":\"Invalid network\"}",
				unity("IOSCallNetworkError"));
		for (Runnable call : new Runnable[] { () -> activity.getSocialAccessToken("Twitter"), () -> activity.getSocialUserId("Twitter"),
				() -> activity.getSocialFriendsList("Twitter") }) {
			call.run();
			assertEquals("Invalid network", new JSONObject(unity("IOSCallNetworkError")).getString("error"));
		}
		// The status query for an unknown network answers false instead of an error.
		activity.getSocialAuthorizationStatus("Twitter");
		assertEquals("false", data("IOSCallNetworkAuthorizationStatus"));
		activity.getSocialAccessToken("Facebook");
		// Asking for a token before any Facebook login fails with "Invalid auth info".
		assertEquals("Invalid auth info", new JSONObject(unity("IOSCallNetworkError")).getString("error"));

		// With no sign-in user both logins end as cancelled.
		SocialServer.fbSignIn = null;
		SocialServer.vkSignIn = null;
		activity.getSocialAuthorization("Facebook");
		runLogin(MCSFbLoginActivity.class);
		activity.getSocialAuthorization("Vkontakte");
		runLogin(MCSVkLoginActivity.class);
		// Keyed by network because the two errors may arrive in either order.
		Map<String, String> errors = new HashMap<String, String>();
		for (int i = 0; i < 2; i++) {
			JSONObject error = new JSONObject(unity("IOSCallNetworkError"));
			errors.put(error.getString("socialId"), error.getString("error"));
		}
		assertEquals(Map.of("Facebook", "User cancelled the operation", "Vkontakte", "User cancelled the operation"), errors);
	}
}
