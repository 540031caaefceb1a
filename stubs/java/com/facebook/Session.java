// Stand-in for the Facebook SDK 3.x session: the active session, its token cache and the sign-in, which asks
// https://graph.facebook.com/oauth/authorize (the user accepts or cancels) and tells the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;
		private SharedPreferencesTokenCachingStrategy cache;

		/**
		 * The context is ignored, so no application id is read from the manifest; only
		 * setApplicationId supplies one, unlike the SDK's builder.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy cache) {
			this.cache = cache;
			return this;
		}

		public Session build() {
			return new Session(applicationId, cache);
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static volatile Session activeSession;
	private final String applicationId;
	private final SharedPreferencesTokenCachingStrategy cache;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private AccessToken token;

	private Session(String applicationId, SharedPreferencesTokenCachingStrategy cache) {
		this.applicationId = applicationId;
		this.cache = cache;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	String getToken() {
		return token == null ? null : token.token;
	}

	/** Opens with a token at hand (cached earlier) and keeps it in the cache. */
	public void open(AccessToken accessToken, StatusCallback callback) {
		// Ignores both the callback argument and the current state, while the SDK adds the
		// callback and refuses to open a session that is already open or closed.
		token = accessToken;
		cache.save(accessToken);
		change(SessionState.OPENED, null);
	}

	/** Signs the user in; the callbacks hear OPENING, then OPENED or CLOSED_LOGIN_FAILED (a cancel or an error). */
	public void openForRead(OpenRequest request) {
		// No login screen appears and the activity is unused: one GET to the authorize endpoint
		// decides the outcome, and a failed call leads to CLOSED_LOGIN_FAILED.
		callbacks.add(request.callback);
		change(SessionState.OPENING, null);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer;
				try {
					answer = new JSONObject(Request.http("https://graph.facebook.com/oauth/authorize", "GET",
							"client_id=" + URLEncoder.encode(String.valueOf(applicationId), StandardCharsets.UTF_8)));
				} catch (Exception e) {
					answer = new JSONObject();
				}
				final JSONObject result = answer;
				main.post(new Runnable() {
					@Override
					public void run() {
						String accessToken = result.optString("access_token", null);
						if (accessToken != null) {
							long now = System.currentTimeMillis();
							open(AccessToken.createFromExistingAccessToken(accessToken, new Date(now + result.optLong("expires_in") * 1000),
									new Date(now), AccessTokenSource.WEB_VIEW, Arrays.asList("basic_info")), null);
						} else {
							change(SessionState.CLOSED_LOGIN_FAILED, "access_denied".equals(result.optString("error"))
									? new FacebookOperationCanceledException("User canceled log in.")
									: new FacebookException("Log in failed"));
						}
					}
				});
			}
		}, "FacebookLogin").start();
	}

	public void closeAndClearTokenInformation() {
		cache.clear();
		token = null;
		change(SessionState.CLOSED, null);
	}

	private void change(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : callbacks)
			callback.call(this, newState, exception);
	}
}
