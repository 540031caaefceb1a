// Stand-in for Google's servers: the REST API at www.googleapis.com (people list) over SocialServer's store, and the
// store the Google Play services stand-in answers from directly (tokens, Play Games achievements and leaderboards).
// Google users are SocialServer users "gplus:<id>"; "email" names the device account that signs in as the user.
package localservices;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleServer {
	/** OAuth tokens given out, each to the account it stands for. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Achievements by id, in order: name, description, total_steps (incremental when above 0), current_steps, state. */
	public static final Map<String, Map<String, String>> achievements = Collections.synchronizedMap(
			new LinkedHashMap<String, Map<String, String>>());
	/** Leaderboard names by id, in order. */
	public static final Map<String, String> leaderboards = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Best scores by leaderboard id, then player id. */
	public static final Map<String, Map<String, Long>> scores = new ConcurrentHashMap<String, Map<String, Long>>();

	private GoogleServer() {
	}

	static void install(LocalServer server) {
		server.handle("www.googleapis.com", "/plus/v1/people/", GoogleServer::people);
	}

	/** The id of the Google user whose email is account, or null. */
	public static String personId(String account) {
		for (Map.Entry<String, Map<String, String>> u : SocialServer.users.entrySet())
			if (u.getKey().startsWith("gplus:") && account != null && account.equals(u.getValue().get("email")))
				return u.getKey().substring(6);
		return null;
	}

	/** The fields of Google user id, or null. */
	public static Map<String, String> person(String id) {
		return SocialServer.users.get("gplus:" + id);
	}

	public static String displayName(Map<String, String> u) {
		return u.getOrDefault("name", (u.getOrDefault("first_name", "") + " " + u.getOrDefault("last_name", "")).trim());
	}

	/** GET /plus/v1/people/{userId}/people/visible: the ids of the people the user shares with (me: the token's user). */
	private static LocalServer.Response people(LocalServer.Request r) throws Exception {
		String account = r.param("access_token") == null ? null : tokens.get(r.param("access_token"));
		if (account == null)
			return error(401, "Invalid Credentials");
		String[] path = r.path.split("/");
		String userId = path.length == 7 && path[5].equals("people") && path[6].equals("visible") ? path[4] : null;
		if (userId != null && userId.equals("me"))
			userId = personId(account);
		if (userId == null || person(userId) == null)
			return error(404, "Not Found");
		JSONArray items = new JSONArray();
		for (String id : SocialServer.friends.getOrDefault("gplus:" + userId, Set.of()))
			items.put(new JSONObject().put("id", id));
		return LocalServer.Response.json(new JSONObject().put("items", items));
	}

	private static LocalServer.Response error(int code, String message) throws Exception {
		JSONObject body = new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
		return LocalServer.Response.text(code, "application/json; charset=UTF-8", body.toString());
	}
}
