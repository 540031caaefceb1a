/*
 * Tests login, users, friends, achievements and leaderboards for MCSGooglePlus and MCSGoogleGames
 * against the local services server. setUp clears and refills the static maps of SocialServer and
 * GoogleServer for each test. The social classes keep their singletons and app context in statics,
 * so setUp nulls those by reflection before MCSocial.init and MCSLifecycle.onStart run with a
 * fresh activity. Every call reports through a callback. A test stores the reported value in an
 * AtomicReference, and await idles the main looper until it is set. Whether the AccountManager
 * holds a com.google account decides between a direct login and the sign-in screen.
 */
package com.my.mcsocial;

import com.my.ApacheHttpRunner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import localservices.GoogleServer;
import localservices.LocalServer;
import localservices.SocialServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Google+ and Google Play Games: MCSGooglePlus and MCSGoogleGames over the Play Services stand-in. */
@RunWith(ApacheHttpRunner.class)
public class MCSGoogleTest {
	private Application app;
	/**
	 * This is the activity passed to MCSLifecycle.onStart. The sign-in test reads the next
	 * activity started from it.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The server's maps are static, so the following clear calls stop data from earlier tests
		// leaking into this one.
		LocalServer.start();
		SocialServer.users.clear();
		SocialServer.friends.clear();
		GoogleServer.achievements.clear();
		GoogleServer.leaderboards.clear();
		GoogleServer.scores.clear();
		// Keys combine a network prefix with an id. The photo's sz=50 is the part getAvatarUrl
		// rewrites to the requested size.
		SocialServer.users.put("gplus:7", new ConcurrentHashMap<String, String>(Map.of("first_name", "Ann", "last_name", "Lee",
				"birthday", "1990-03-15", "gender", "female", "photo", "https://lh.example/7.jpg?sz=50", "email", "ann@example.com")));
		// This user has only a full name, with no first or last name.
		SocialServer.users.put("gplus:8", new ConcurrentHashMap<String, String>(Map.of("name", "Bob Ray")));
		SocialServer.friends.put("gplus:7", Set.of("8"));
		// Statics outlive a test under Robolectric; a new process starts the social library afresh.
		for (Object[] f : new Object[][] { { MCSocial.class, "mAppContext" }, { MCSGooglePlus.class, "mInstance" },
				{ MCSGooglePlus.class, "mAppId" }, { MCSGoogleGames.class, "mInstance" } }) {
			// Each pair is a class and a static field name. setAccessible lets a private static be
			// reset to null.
			Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// init has to come after the reset, since the reset clears mAppContext.
		MCSocial.init(app);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MCSLifecycle.onStart(activity);
	}

	private void addAccount() {
		// With this account present, login completes without the sign-in screen. Without it, the
		// sign-in activity is started.
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
	}

	/** Runs the main thread until the callback has given its result. */
	private static <T> T await(AtomicReference<T> result) throws InterruptedException {
		// Each of up to 1000 rounds idles the main looper and then sleeps 5 ms only if the value
		// is still unset, about 5 s in all. On timeout, assertNotNull fails the test.
		for (int i = 0; i < 1000 && result.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (result.get() == null)
				Thread.sleep(5);
		}
		assertNotNull(result.get());
		return result.get();
	}

	/**
	 * Success stores the MCSocial itself and failure stores the exception, so a single reference
	 * tells the two apart by type.
	 */
	private static MCSocial.LoginCallback login(final AtomicReference<Object> result) {
		return new MCSocial.LoginCallback() {
			public void onSuccess(MCSocial social) { result.set(social); }
			public void onError(MCSocial social, MCSocialException ex) { result.set(ex); }
		};
	}

	private static MCSocial.UserCallback user(final AtomicReference<Object> result) {
		return new MCSocial.UserCallback() {
			public void onSuccess(MCSocial social, MCSUser user) { result.set(user); }
			public void onError(MCSocial social, MCSocialException ex) { result.set(ex); }
		};
	}

	@Test
	public void googlePlusLoginCurrentUserUsersAndFriends() throws Exception {
		addAccount();
		MCSGooglePlus plus = MCSGooglePlus.instance();
		AtomicReference<Object> result = new AtomicReference<Object>();
		plus.login(login(result));
		// With the account present, login reports the MCSGooglePlus instance itself.
		assertEquals(plus, await(result));

		// The reference must be cleared before each reuse, or await would return the previous
		// value at once.
		result.set(null);
		plus.getCurrentUser(user(result));
		MCSUser me = (MCSUser) await(result);
		assertEquals("7", me.userId());
		assertEquals("Ann Lee", me.fullName());
		assertEquals("female", me.gender());
		assertEquals(1990, me.birthDate().year());
		// A request for 150 by 100 turns the stored sz=50 into sz=150.
		assertEquals("https://lh.example/7.jpg?sz=150", me.getAvatarUrl(150, 100));

		final AtomicReference<List<MCSUser>> users = new AtomicReference<List<MCSUser>>();
		// Id 9 has no user on the server, so only user 8 comes back.
		plus.getUsers(List.of("8", "9"), new MCSocial.UserListCallback() {
			public void onSuccess(MCSocial social, List<MCSUser> list) { users.set(list); }
			public void onError(MCSocial social, MCSocialException ex) { }
		});
		assertEquals(1, await(users).size());
		assertEquals("Bob Ray", users.get().get(0).fullName());

		final AtomicReference<List<String>> ids = new AtomicReference<List<String>>();
		plus.getFriendsIds(new MCSocial.UserIdsCallback() {
			public void onSuccess(MCSocial social, List<String> list) { ids.set(list); }
			public void onError(MCSocial social, MCSocialException ex) { }
		});
		// The friend ids come from the set seeded for gplus:7 in setUp.
		assertEquals(List.of("8"), await(ids));
	}

	@Test
	public void withoutAccountGoogleIsNotLoggedInAndSignInCanBeCancelled() throws Exception {
		MCSGooglePlus plus = MCSGooglePlus.instance();
		AtomicReference<Object> result = new AtomicReference<Object>();
		plus.getCurrentUser(user(result));
		// Without an account, the current-user call fails with not-logged-in.
		assertTrue(await(result) instanceof MCSNotLoggedInException);

		result.set(null);
		plus.login(login(result));
		// Idling lets login start the sign-in activity from the lifecycle activity.
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent is built into a real MCSGoogleActivity. At setup it launches an
		// intent-sender request.
		ActivityController<MCSGoogleActivity> signIn = Robolectric.buildActivity(MCSGoogleActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertNotNull(shadowOf(signIn.get()).getLastIntentSenderRequest());
		// Recreated while the sign-in screen is up, as after a rotation, it waits for that screen instead of opening another.
		signIn.recreate();
		assertNull(shadowOf(signIn.get()).getLastIntentSenderRequest());
		// The sign-in screen's result comes back with request code 12354 and RESULT_CANCELED, and
		// login reports MCSUserCancelException.
		shadowOf(signIn.get()).callOnActivityResult(12354, Activity.RESULT_CANCELED, null);
		assertTrue(await(result) instanceof MCSUserCancelException);
	}

	@Test
	public void afterLogoutGoogleStaysSignedOutUntilTheNextLogin() throws Exception {
		addAccount();
		MCSGooglePlus plus = MCSGooglePlus.instance();
		MCSGoogleGames games = MCSGoogleGames.instance();
		AtomicReference<Object> result = new AtomicReference<Object>();
		plus.login(login(result));
		assertEquals(plus, await(result));
		plus.logout();
		shadowOf(Looper.getMainLooper()).idle();
		AtomicReference<Boolean> loggedIn = new AtomicReference<Boolean>();
		// After logout, isLoggedInAsync reports false even though the account is still on the
		// device.
		plus.isLoggedInAsync(loggedIn::set);
		assertFalse(await(loggedIn));

		result.set(null);
		// Games has its own login, which succeeds here. After games logs out too, its current-user
		// call fails with not-logged-in.
		games.login(login(result));
		assertEquals(games, await(result));
		games.logout();
		shadowOf(Looper.getMainLooper()).idle();
		result.set(null);
		games.getCurrentUser(user(result));
		assertTrue(await(result) instanceof MCSNotLoggedInException);

		result.set(null);
		// An explicit login is what restores the signed-in state.
		plus.login(login(result));
		assertEquals(plus, await(result));
		loggedIn.set(null);
		plus.isLoggedInAsync(loggedIn::set);
		assertTrue(await(loggedIn));
	}

	@Test
	public void googleGamesPlayerAndAchievements() throws Exception {
		addAccount();
		GoogleServer.achievements.put("first", new ConcurrentHashMap<String, String>(Map.of("name", "First win")));
		// With total_steps set to 10, collector takes step increments. first has only a name.
		GoogleServer.achievements.put("collector", new ConcurrentHashMap<String, String>(Map.of("name", "Collector", "total_steps", "10")));
		MCSGoogleGames games = MCSGoogleGames.instance();
		AtomicReference<Object> result = new AtomicReference<Object>();
		games.login(login(result));
		assertEquals(games, await(result));
		result.set(null);
		games.getCurrentUser(user(result));
		MCSGoogleGamesUser me = (MCSGoogleGamesUser) await(result);
		assertEquals("Ann Lee", me.fullName());
		// Two loads of one picture before it arrives: the callback registered last hears one of the two results.
		AtomicInteger loaded = new AtomicInteger();
		me.loadAvatar(64, 64, image -> loaded.incrementAndGet());
		me.loadAvatar(64, 64, image -> loaded.incrementAndGet());
		// Sixty idles 5 ms apart, about 300 ms, give both loads time to deliver before the count
		// is read.
		for (int i = 0; i < 60; i++, Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loaded.get());

		List<MCSAchievement> list = achievements(games);
		assertEquals(MCSAchievement.STATE_REVEALED, list.get(0).state());
		assertEquals("ok", update(games, "unlock", list.get(0), 0));
		// This adds 4 of collector's 10 steps, which reads back below as completionPercent 4 / 10
		// = 0.4.
		assertEquals("ok", update(games, "increment", list.get(1), 4));
		// Incrementing the first achievement by one step ends in an error.
		assertEquals("error", update(games, "increment", list.get(0), 1));
		// The list is fetched again to see the state the updates left.
		list = achievements(games);
		assertEquals(MCSAchievement.STATE_UNLOCKED, list.get(0).state());
		assertEquals(0.4, list.get(1).completionPercent(), 1e-9);
	}

	/**
	 * An error callback leaves the reference null, so await fails the test instead of returning.
	 */
	private static List<MCSAchievement> achievements(MCSGoogleGames games) throws InterruptedException {
		final AtomicReference<List<MCSAchievement>> result = new AtomicReference<List<MCSAchievement>>();
		games.achievements().getList(true, new MCSGoogleGamesAchievements.AchievementListCallback() {
			public void onSuccess(List<MCSAchievement> achievements) { result.set(achievements); }
			public void onError(MCSocialException exception) { }
		});
		return await(result);
	}

	/** "ok" or "error", as the update ends. */
	private static String update(MCSGoogleGames games, String how, MCSAchievement achievement, int steps)
			throws InterruptedException {
		final AtomicReference<String> result = new AtomicReference<String>();
		MCSGoogleGamesAchievements.AchievementCallback callback = new MCSGoogleGamesAchievements.AchievementCallback() {
			public void onSuccess() { result.set("ok"); }
			public void onError(MCSocialException exception) { result.set("error"); }
		};
		// Any value of how other than unlock increments, and steps is used only in that case.
		if (how.equals("unlock"))
			games.achievements().unlock(achievement, callback);
		else
			games.achievements().increment(achievement, steps, callback);
		// The callback sets either ok or error, so await returns once the update ends either way.
		return await(result);
	}

	@Test
	public void googleGamesLeaderboardsRankSubmittedScores() throws Exception {
		addAccount();
		GoogleServer.leaderboards.put("weekly", "Weekly best");
		// User 8 already holds 500 on weekly before the account's user submits 300.
		GoogleServer.scores.put("weekly", new ConcurrentHashMap<String, Long>(Map.of("8", 500L)));
		MCSGoogleGamesLeaderboards boards = MCSGoogleGames.instance().leaderboards();
		final AtomicReference<List<MCSLeaderboard>> list = new AtomicReference<List<MCSLeaderboard>>();
		boards.getList(true, new MCSGoogleGamesLeaderboards.LeaderboardListCallback() {
			public void onSuccess(List<MCSLeaderboard> leaderboards) { list.set(leaderboards); }
			public void onError(MCSocialException exception) { }
		});
		// weekly is the only leaderboard seeded, so it comes first.
		MCSLeaderboard weekly = await(list).get(0);
		assertEquals("Weekly best", weekly.name());

		final AtomicReference<Boolean> submitted = new AtomicReference<Boolean>();
		boards.submitScore(weekly, 300, new MCSGoogleGamesLeaderboards.SubmitScoreCallback() {
			public void onSuccess() { submitted.set(true); }
			public void onError(MCSocialException exception) { submitted.set(false); }
		});
		assertTrue(await(submitted));

		final AtomicReference<MCSLeaderboardScoreList> top = new AtomicReference<MCSLeaderboardScoreList>();
		// The top ten all-time public scores come back highest first: user 8's 500 ahead of the
		// submitted 300.
		boards.getTopScores(weekly, MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME, MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC,
				10, true, new MCSGoogleGamesLeaderboards.GetScoreListCallback() {
					public void onSuccess(MCSLeaderboardScoreList result) { top.set(result); }
					public void onError(MCSocialException exception) { }
				});
		List<MCSLeaderboardScore> scores = await(top).scores();
		assertEquals(2, scores.size());
		assertEquals("8", scores.get(0).user().userId());
		assertEquals(500, scores.get(0).score());
		assertEquals(300, scores.get(1).score());
	}
}
