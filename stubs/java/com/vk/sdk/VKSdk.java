// Stand-in for the VK SDK 1.x entry point: the app id, the current token and the sign-in, which asks
// https://api.vk.com/oauth/authorize (the user accepts or denies) and, as the SDK's login screen would, returns the
// result through processActivityResult on the main thread.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;

public class VKSdk {
	private static final String EXTRA_TOKEN_DATA = "extra-token-data";
	private static VKSdkListener sListener;
	private static String sAppId;
	private static volatile VKAccessToken sAccessToken;

	public static void initialize(VKSdkListener listener, String appId) {
		sListener = listener;
		sAppId = appId;
	}

	public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
		initialize(listener, appId);
		sAccessToken = token;
	}

	public static VKAccessToken getAccessToken() {
		return sAccessToken;
	}

	public static void authorize(final String... scope) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer;
				try {
					answer = VKRequest.http("https://api.vk.com/oauth/authorize",
							"client_id=" + sAppId + "&scope=" + String.join(",", scope) + "&response_type=token");
				} catch (Exception e) {
					answer = "error=" + e;
				}
				final Intent result = new Intent().putExtra(EXTRA_TOKEN_DATA, answer);
				main.post(new Runnable() {
					@Override
					public void run() {
						processActivityResult(result.getStringExtra(EXTRA_TOKEN_DATA).startsWith("access_token=")
								? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
					}
				});
			}
		}, "VKLogin").start();
	}

	/** Hands the login screen's result to the listener: a new token, or the denial (reason "user_denied" for a cancel). */
	public static boolean processActivityResult(int resultCode, Intent result) {
		String data = result == null ? null : result.getStringExtra(EXTRA_TOKEN_DATA);
		VKAccessToken token = resultCode == Activity.RESULT_OK ? VKAccessToken.tokenFromUrlString(data) : null;
		if (token != null) {
			sAccessToken = token;
			sListener.onReceiveNewToken(token);
		} else {
			VKError error = new VKError(VKError.VK_CANCELED);
			error.errorReason = data != null && data.contains("error_reason=user_denied") ? "user_denied" : data;
			error.errorMessage = "Authorization failed: " + error.errorReason;
			sListener.onAccessDenied(error);
		}
		return true;
	}
}
