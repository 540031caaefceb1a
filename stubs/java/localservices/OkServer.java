// Stand-in for the Odnoklassniki REST API (fb.do) and its sign-in and token refresh at api.ok.ru, over SocialServer's
// store ("ok:<uid>"); part of LocalServer.
package localservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers OK sign-in, token refresh and four REST methods from SocialServer's shared store, keyed
 * by the access tokens in its static maps.
 */
public final class OkServer {
	/** The uid of the user who accepts the sign-in; null: the user cancels. */
	public static volatile String signIn;
	/** Access and refresh tokens given out, each to the uid it stands for; a removed access token has expired. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	public static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

	private OkServer() {
	}

	static void install(LocalServer server) {
		server.handle("api.ok.ru", "/oauth/authorize", r -> {
			String uid = signIn;
			if (uid == null || !SocialServer.users.containsKey("ok:" + uid))
				return LocalServer.Response.json(new JSONObject().put("error", "access_denied"));
			String refresh = UUID.randomUUID().toString();
			refreshTokens.put(refresh, uid);
			return LocalServer.Response.json(new JSONObject().put("access_token", newToken(uid)).put("refresh_token", refresh));
		});
		server.handle("api.ok.ru", "/oauth/token.do", r -> {
			String uid = r.param("refresh_token") == null ? null : refreshTokens.get(r.param("refresh_token"));
			if (uid == null || !"refresh_token".equals(r.param("grant_type")))
				return LocalServer.Response.json(new JSONObject().put("error", "invalid_grant"));
			return LocalServer.Response.json(new JSONObject().put("access_token", newToken(uid)));
		});
		server.handle("api.ok.ru", "/fb.do", OkServer::api);
	}

	private static String newToken(String uid) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, uid);
		return token;
	}

	private static LocalServer.Response api(LocalServer.Request r) throws Exception {
		// Only access_token is checked; application_key and sig are ignored, unlike OK, which
		// refuses a call that carries no valid signature.
		String uid = r.param("access_token") == null ? null : tokens.get(r.param("access_token"));
		if (uid == null)
			return error(102, "PARAM_SESSION_EXPIRED : Session expired");
		String method = String.valueOf(r.param("method")), fields = r.param("fields");
		Set<String> friends = SocialServer.friends.getOrDefault("ok:" + uid, Set.of());
		switch (method) {
		case "users.getCurrentUser":
			return LocalServer.Response.json(user(uid, fields));
		case "users.getInfo":
			JSONArray users = new JSONArray();
			for (String id : String.valueOf(r.param("uids")).split(","))
				if (SocialServer.users.containsKey("ok:" + id))
					users.put(user(id, fields));
			return LocalServer.Response.json(users);
		case "friends.get":
			return LocalServer.Response.json(new JSONArray(friends));
		case "friends.appInvite":
			// Only friends of the sender can be invited; each other uid comes back under "errors".
			JSONArray errors = new JSONArray();
			List<String> to = new ArrayList<String>();
			for (String id : String.valueOf(r.param("uids")).split(","))
				if (friends.contains(id))
					to.add(id);
				else
					errors.put(new JSONObject().put("uid", id).put("error_code", 100).put("error_msg", "Not a friend"));
			if (!to.isEmpty())
				SocialServer.invites.add(new ConcurrentHashMap<String, String>(Map.of("network", "ok", "sender", uid,
						"id", UUID.randomUUID().toString(), "to", String.join(",", to), "message", String.valueOf(r.param("text")))));
			return LocalServer.Response.json(new JSONObject().put("count", to.size()).put("errors", errors));
		default:
			return error(3, "METHOD : Method is unknown");
		}
	}

	/** The user as the OK API gives it, with only the fields asked for (all when none are named). */
	private static JSONObject user(String uid, String fields) throws Exception {
		Map<String, String> u = SocialServer.users.getOrDefault("ok:" + uid, Map.of());
		JSONObject all = new JSONObject().put("uid", uid).put("first_name", u.get("first_name"))
				.put("last_name", u.get("last_name")).put("name", u.get("name")).put("gender", u.get("gender"))
				.put("birthday", u.get("birthday"));
		if (u.get("photo") != null)
			for (String size : new String[] { "50x50", "128x128", "190x190", "640x480" })
				all.put("pic" + size, u.get("photo") + "?size=" + size);
		if (u.get("country") != null)
			all.put("location", new JSONObject().put("country", u.get("country")).put("city", u.getOrDefault("city", "")));
		if (fields == null)
			return all;
		JSONObject asked = new JSONObject();
		for (String field : fields.toLowerCase().split(","))
			if (all.has(field))
				asked.put(field, all.get(field));
		return asked;
	}

	private static LocalServer.Response error(int code, String message) throws Exception {
		return LocalServer.Response.json(new JSONObject().put("error_code", code).put("error_msg", message));
	}
}
