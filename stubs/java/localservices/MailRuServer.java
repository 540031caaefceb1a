// Stand-in for Mail.Ru's sign-in page (connect.pelraro.ru), REST API (www.appsmail.ru/platform/api) and token refresh
// (appsmail.ru/oauth/token), over SocialServer's store ("mr:<uid>"); part of LocalServer.
package localservices;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Mail.Ru sign-in, token refresh and three REST methods (users.getInfo, friends.get,
 * stream.post) from SocialServer's shared store. The tokens live in static maps that can be filled
 * and read directly.
 */
public final class MailRuServer {
	/** Each app's private key by app id; calls from other apps are refused. */
	public static final Map<String, String> apps = new ConcurrentHashMap<String, String>();
	/** The uid of the user who accepts the sign-in; null: the user declines. */
	public static volatile String signIn;
	/** Access and refresh tokens given out, each to the uid it stands for; a removed access token has expired. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

	private MailRuServer() {
	}

	static void install(LocalServer server) {
		server.handle("connect.pelraro.ru", "/oauth/authorize", r -> {
			String uid = signIn, redirect = r.param("redirect_uri");
			if (redirect == null || !apps.containsKey(String.valueOf(r.param("client_id"))))
				return LocalServer.Response.text(400, "text/plain", "invalid client");
			String fragment = uid == null || !SocialServer.users.containsKey("mr:" + uid) ? "error=access_denied"
					: "access_token=" + newToken(uid) + "&refresh_token=" + newRefreshToken(uid) + "&expires_in=86400&x_mailru_vid=" + uid;
			LocalServer.Response response = LocalServer.Response.status(302);
			response.headers.put("Location", redirect + "#" + fragment);
			return response;
		});
		server.handle("appsmail.ru", "/oauth/token", r -> {
			String uid = r.param("refresh_token") == null ? null : refreshTokens.get(r.param("refresh_token"));
			String key = apps.get(String.valueOf(r.param("client_id")));
			if (uid == null || key == null || !key.equals(r.param("client_secret")))
				return LocalServer.Response.text(400, "application/json", "{\"error\":\"invalid_grant\"}");
			return LocalServer.Response.json(new JSONObject().put("access_token", newToken(uid))
					.put("refresh_token", r.param("refresh_token")).put("expires_in", 86400).put("x_mailru_vid", uid));
		});
		server.handle("www.appsmail.ru", "/platform/api", MailRuServer::api);
	}

	private static String newToken(String uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, uid);
		return token;
	}

	private static String newRefreshToken(String uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		refreshTokens.put(token, uid);
		return token;
	}

	private static LocalServer.Response api(LocalServer.Request r) throws Exception {
		String key = apps.get(String.valueOf(r.param("app_id")));
		if (key == null)
			return error(101, "Invalid app_id");
		String uid = r.param("session_key") == null ? null : tokens.get(r.param("session_key"));
		if (uid == null)
			return error(102, "Invalid session key");
		// The signature: md5 of the uid, every other parameter sorted by name as name=value, and the private key.
		StringBuilder signed = new StringBuilder(uid);
		for (Map.Entry<String, String> p : new TreeMap<String, String>(r.params()).entrySet())
			if (!p.getKey().equals("sig"))
				signed.append(p.getKey()).append('=').append(p.getValue());
		// Only the uid-bearing client scheme is accepted here, even when secure=1 is sent. Mail.Ru
		// signs such server calls as the sorted parameters plus the secret key, without the uid.
		if (!md5(signed.append(key).toString()).equals(r.param("sig")))
			return error(104, "Invalid signature");
		switch (String.valueOf(r.param("method"))) {
		case "users.getInfo":
			JSONArray users = new JSONArray();
			for (String id : String.valueOf(r.param("uids")).split(","))
				if (SocialServer.users.containsKey("mr:" + id))
					users.put(user(id));
			return LocalServer.Response.json(users);
		case "friends.get":
			Set<String> friends = SocialServer.friends.getOrDefault("mr:" + uid, Set.of());
			return LocalServer.Response.json(new JSONArray(friends));
		case "stream.post":
			if (r.param("user_text") == null)
				return error(100, "One of the parameters specified is missing or invalid");
			Map<String, String> post = new ConcurrentHashMap<String, String>(r.params());
			post.keySet().removeAll(Set.of("method", "app_id", "session_key", "format", "secure", "sig"));
			post.put("network", "mr");
			post.put("author", uid);
			post.put("id", UUID.randomUUID().toString().replace("-", ""));
			post.put("message", r.param("user_text"));
			SocialServer.posts.add(post);
			return LocalServer.Response.json(new JSONArray().put(new JSONObject().put("id", post.get("id"))));
		default:
			return error(3, "Unknown method called");
		}
	}

	private static JSONObject user(String uid) throws Exception {
		Map<String, String> u = SocialServer.users.get("mr:" + uid);
		JSONObject json = new JSONObject().put("uid", uid).put("first_name", u.get("first_name"))
				.put("last_name", u.get("last_name")).put("nick", u.get("nick"));
		if (u.get("gender") != null)
			json.put("sex", u.get("gender").equals("female") ? 1 : 0);
		if (u.get("birthday") != null) {
			// The store keeps YYYY-MM-DD (or MM-DD); Mail.Ru gives DD.MM.YYYY (or DD.MM).
			String[] date = u.get("birthday").split("-");
			json.put("birthday", date.length == 3 ? date[2] + "." + date[1] + "." + date[0] : date[1] + "." + date[0]);
		}
		if (u.get("country") != null) {
			JSONObject location = new JSONObject().put("country", new JSONObject().put("name", u.get("country")));
			if (u.get("region") != null)
				location.put("region", new JSONObject().put("name", u.get("region")));
			if (u.get("city") != null)
				location.put("city", new JSONObject().put("name", u.get("city")));
			json.put("location", location);
		}
		if (u.get("photo") != null)
			json.put("pic_small", u.get("photo") + "?size=small").put("pic", u.get("photo")).put("pic_big", u.get("photo") + "?size=big");
		return json;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static LocalServer.Response error(int code, String message) throws Exception {
		return LocalServer.Response.json(new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)));
	}
}
