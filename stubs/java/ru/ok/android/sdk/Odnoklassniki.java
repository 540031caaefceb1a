// Stand-in for the Odnoklassniki Android SDK: sign-in, tokens kept in shared preferences and REST calls to api.ok.ru.
package ru.ok.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Odnoklassniki {
	private static final String API = "https://api.ok.ru/";
	private final String mAppId, mAppSecret, mAppKey;
	private final SharedPreferences mPrefs;
	private final Handler mMain;
	private volatile OkTokenRequestListener mListener;

	private Odnoklassniki(Context context, String appId, String appSecret, String appKey) {
		mAppId = appId;
		mAppSecret = appSecret;
		mAppKey = appKey;
		mPrefs = context.getSharedPreferences("oksdkprefs", Context.MODE_PRIVATE);
		mMain = new Handler(context.getMainLooper());
	}

	public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
		return new Odnoklassniki(context, appId, appSecret, appKey);
	}

	public void setTokenRequestListener(OkTokenRequestListener listener) {
		mListener = listener;
	}

	public void removeTokenRequestListener() {
		mListener = null;
	}

	public boolean hasAccessToken() {
		return getCurrentAccessToken() != null;
	}

	public String getCurrentAccessToken() {
		return mPrefs.getString("acctkn", null);
	}

	public void clearTokens(Context context) {
		mPrefs.edit().clear().commit();
	}

	/** Asks the user to sign in; the listener hears the new token, a cancel or an error on the main thread. */
	public void requestAuthorization(Context context, boolean useSso, String... scopes) {
		// The context and useSso arguments are ignored, and no sign-in screen is shown: this stub
		// posts the authorize request itself from a background thread, unlike the SDK, which opens
		// its own sign-in activity and can use the Odnoklassniki app for single sign-on.
		tokenRequest("oauth/authorize", params("client_id", mAppId, "scope", String.join(";", scopes), "response_type", "token"));
	}

	public void refreshToken(Context context) {
		tokenRequest("oauth/token.do", params("client_id", mAppId, "client_secret", mAppSecret, "grant_type", "refresh_token",
				"refresh_token", mPrefs.getString("ref_tkn", "")));
	}

	public String request(String method, String httpMethod) throws IOException {
		return request(method, null, httpMethod);
	}

	public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
		Map<String, String> all = params("method", method, "application_key", mAppKey, "format", "json",
				"access_token", String.valueOf(getCurrentAccessToken()));
		if (params != null)
			all.putAll(params);
		// The call goes out without the sig parameter that the SDK computes from the sorted
		// parameters and the app secret to sign each REST request.
		return http("fb.do", all, httpMethod);
	}

	public String inviteFriends(List<String> uids, String text, String[] devices) throws IOException {
		return request("friends.appInvite", params("uids", String.join(",", uids), "text", text, "devices", String.join(",", devices)), "get");
	}

	private void tokenRequest(final String path, final Map<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result;
				String token = null;
				try {
					JSONObject json = new JSONObject(http(path, params, "post"));
					token = json.optString("access_token", null);
					result = token != null ? 0 : "access_denied".equals(json.optString("error")) ? 1 : 2;
					if (token != null) {
						SharedPreferences.Editor editor = mPrefs.edit().putString("acctkn", token);
						if (json.has("refresh_token"))
							editor.putString("ref_tkn", json.getString("refresh_token"));
						editor.commit();
					}
				} catch (Exception e) {
					result = 2;
				}
				final int outcome = result;
				final String newToken = token;
				mMain.post(new Runnable() {
					@Override
					public void run() {
						OkTokenRequestListener listener = mListener;
						if (listener == null)
							return;
						if (outcome == 0)
							listener.onSuccess(newToken);
						else if (outcome == 1)
							listener.onCancel();
						else
							listener.onError();
					}
				});
			}
		}).start();
	}

	private static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	private static String http(String path, Map<String, String> params, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet())
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue(), "UTF-8"));
		boolean post = "post".equalsIgnoreCase(httpMethod);
		HttpURLConnection connection = (HttpURLConnection) new URL(API + path + (post ? "" : "?" + query)).openConnection();
		try {
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
