// Stand-in for the VK SDK 1.x API request: posts the method to https://api.vk.com/method/<name> with the SDK's token
// and tells the listener on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.util.VKStringJoiner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKRequest {
	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}
	}

	private final String methodName;
	private final VKParameters parameters;
	private final Class<?> modelClass;

	public VKRequest(String method) {
		this(method, null, null);
	}

	public VKRequest(String method, VKParameters parameters, Class<?> modelClass) {
		this.methodName = method;
		this.parameters = parameters != null ? parameters : new VKParameters();
		this.modelClass = modelClass;
	}

	public void executeWithListener(final VKRequestListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final VKResponse response = new VKResponse();
				VKError error = null;
				try {
					VKParameters form = new VKParameters();
					form.putAll(parameters);
					form.put("v", "5.21");
					VKAccessToken token = VKSdk.getAccessToken();
					if (token != null)
						form.put("access_token", token.accessToken);
					response.json = new JSONObject(http("https://api.vk.com/method/" + methodName, VKStringJoiner.joinUriParams(form)));
					JSONObject apiError = response.json.optJSONObject("error");
					if (apiError != null) {
						error = new VKError(VKError.VK_API_ERROR);
						error.apiError = new VKError(apiError.optInt("error_code"));
						error.apiError.errorMessage = apiError.optString("error_msg");
						error.apiError.errorReason = apiError.optString("error_msg");
					} else if (modelClass != null) {
						response.parsedModel = modelClass.getConstructor(JSONArray.class).newInstance(response.json.getJSONArray("response"));
					}
				} catch (Exception e) {
					// Every failure here, an answer that is not JSON or a model that can't be
					// built included, gives VK_REQUEST_HTTP_FAILED, whereas the VK SDK 1.x gives
					// an unparsable answer its own JSON-failure code.
					error = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
					error.errorMessage = String.valueOf(e.getMessage());
					error.httpError = e;
				}
				final VKError failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure != null)
							listener.onError(failure);
						else
							listener.onComplete(response);
					}
				});
			}
		}, "VKRequest").start();
	}

	/** The body of the answer to a form POST, error answers included. */
	public static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			return body.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
