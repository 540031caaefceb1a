// Stand-in for the Facebook SDK 3.x Graph request: calls https://graph.facebook.com/<path> with the session's token
// and hands the response to its callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike the SDK, where executeAsync hands requests to a RequestAsyncTask, each request here opens
 * its own thread and connection.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private Bundle parameters;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject o = response.getGraphObject();
				callback.onCompleted(o == null ? null : new GraphUser(o.getInnerJSONObject()), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					users = new ArrayList<GraphUser>();
					for (int i = 0; data != null && i < data.length(); i++)
						users.add(new GraphUser(data.optJSONObject(i)));
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Runs the request off the main thread; the callback hears the response on the main thread. */
	public void executeAsync() {
		// Returns nothing here, while the SDK's executeAsync returns the RequestAsyncTask it
		// starts.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = execute();
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(response);
					}
				});
			}
		}, "FacebookRequest").start();
	}

	private Response execute() {
		StringBuilder form = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			// Byte arrays are sent Base64-encoded inside the form here, while the SDK uploads them
			// as multipart attachments.
			form.append(key).append('=').append(URLEncoder.encode(value instanceof byte[]
					? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : String.valueOf(value), StandardCharsets.UTF_8)).append('&');
		}
		form.append("access_token=").append(URLEncoder.encode(String.valueOf(session.getToken()), StandardCharsets.UTF_8));
		try {
			JSONObject json = new JSONObject(http("https://graph.facebook.com" + graphPath, httpMethod.name(), form.toString()));
			JSONObject error = json.optJSONObject("error");
			if (error != null)
				return new Response(null, new FacebookRequestError(error.optInt("code", -1), error.optString("message")));
			return new Response(new GraphObject(json), null);
		} catch (Exception e) {
			// A network or parse failure becomes an error with code -1 that holds only the message
			// text, while the SDK's error keeps the exception itself.
			return new Response(null, new FacebookRequestError(-1, String.valueOf(e.getMessage())));
		}
	}

	/** The body of the answer to a GET (form as query) or POST (form as body), error answers included. */
	static String http(String url, String method, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(method.equals("GET") ? url + "?" + form : url).openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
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
