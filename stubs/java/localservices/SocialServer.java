// Stand-in for the social networks' servers (Facebook Graph, VK) and the one store of users, friendships, posts and
// invites that every network's stand-in answers from; part of LocalServer.
package localservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the one store of users, friendships, posts and invites that every network's handler reads,
 * and answers Facebook Graph and VK calls from it. Tokens map to "network:uid" keys, so a token
 * from one network is refused by the other.
 */
public final class SocialServer {
	/** Users keyed by network and id ("fb:100"), each a map of fields (name, first_name, birthday, photo...). */
	public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();
	/** Friend ids keyed by network and user id ("fb:100"). */
	public static final Map<String, Set<String>> friends = new ConcurrentHashMap<String, Set<String>>();
	/** Posts as stored, each with its network, author, id and fields. */
	public static final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();
	/** Invites as stored, each with its network, sender, id and the invited ids. */
	public static final List<Map<String, String>> invites = new CopyOnWriteArrayList<Map<String, String>>();
	/** The Facebook and VK user ids who accept the sign-in; null: the user cancels. */
	public static volatile String fbSignIn, vkSignIn;
	/** Facebook and VK access tokens given out, each to the user it stands for ("fb:100"); a removed one has expired. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private static final AtomicLong ids = new AtomicLong(1000);

	private SocialServer() {
	}

	static void install(LocalServer server) {
		server.handle("graph.facebook.com", "/", SocialServer::graph);
		server.handle("api.vk.com", "/", SocialServer::vk);
	}

	/** A new token for the user who signs in to network, or null when the user cancels. */
	private static String signIn(String network, String uid, String clientId) {
		if (uid == null || clientId == null || clientId.isEmpty() || !users.containsKey(network + ":" + uid))
			return null;
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, network + ":" + uid);
		return token;
	}

	private static Map<String, String> user(String key) {
		return users.getOrDefault(key, Map.of());
	}

	private static Map<String, String> store(List<Map<String, String>> list, String... fields) {
		Map<String, String> item = new ConcurrentHashMap<String, String>();
		for (int i = 0; i + 1 < fields.length; i += 2)
			if (fields[i + 1] != null)
				item.put(fields[i], fields[i + 1]);
		list.add(item);
		return item;
	}

	// Facebook Graph: sign-in, me, my friends, FQL users by uid, feed and photo posts, app requests.

	private static LocalServer.Response graph(LocalServer.Request r) throws Exception {
		if (r.path.equals("/oauth/authorize")) {
			String token = signIn("fb", fbSignIn, r.param("client_id"));
			// expires_in is reported, but the token never lapses by time here; only removal from
			// tokens ends it, unlike Facebook, where it lapses after that many seconds.
			return LocalServer.Response.json(token == null ? new JSONObject().put("error", "access_denied")
					: new JSONObject().put("access_token", token).put("expires_in", 5184000));
		}
		String me = r.param("access_token") == null ? null : tokens.get(r.param("access_token"));
		if (me == null || !me.startsWith("fb:"))
			return graphError(400, 190, "OAuthException", "Invalid OAuth access token.");
		String uid = me.substring(3);
		// Both /me and the caller's own id reach the same cases. Another user's id falls to the
		// unknown-path error, where Graph would return that user's public fields.
		String call = r.method + " " + r.path.replaceFirst("^/(me|" + uid + ")(/|$)", "/me$2");
		switch (call) {
		case "GET /me":
			return LocalServer.Response.json(graphUser(uid));
		case "GET /me/friends":
			JSONArray data = new JSONArray();
			for (String id : friends.getOrDefault(me, Set.of())) {
				JSONObject friend = graphUser(id);
				// Only fields=id trims the friend objects; any other fields value still gets every
				// field, where Graph returns just the fields named.
				data.put("id".equals(r.param("fields")) ? new JSONObject().put("id", id) : friend);
			}
			return LocalServer.Response.json(new JSONObject().put("data", data));
		case "GET /fql":
			Matcher in = Pattern.compile("uid IN \\(([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(String.valueOf(r.param("q")));
			if (!in.find())
				return graphError(400, 601, "OAuthException", "Parser error: unexpected end of query.");
			JSONArray rows = new JSONArray();
			for (String id : in.group(1).split(","))
				if (users.containsKey("fb:" + id.trim()))
					rows.put(fqlUser(id.trim()));
			return LocalServer.Response.json(new JSONObject().put("data", rows));
		case "POST /me/feed":
			Map<String, String> post = store(posts, "network", "fb", "author", uid, "id", uid + "_" + ids.incrementAndGet(),
					"message", r.param("message"), "name", r.param("name"), "caption", r.param("caption"),
					"description", r.param("description"), "link", r.param("link"), "picture", r.param("picture"));
			return LocalServer.Response.json(new JSONObject().put("id", post.get("id")));
		case "POST /me/photos":
			if (r.param("picture") == null)
				return graphError(400, 324, "OAuthException", "Requires upload file");
			String photo = String.valueOf(ids.incrementAndGet());
			store(posts, "network", "fb", "author", uid, "id", uid + "_" + photo, "message", r.param("message"), "photo", photo);
			return LocalServer.Response.json(new JSONObject().put("id", photo).put("post_id", uid + "_" + photo));
		case "POST /me/apprequests":
			// Without "to" the user picks every friend in the dialog.
			List<String> to = new ArrayList<String>();
			String asked = r.param("to");
			for (String id : asked != null ? List.of(asked.split(",")) : friends.getOrDefault(me, Set.of()))
				if (users.containsKey("fb:" + id))
					to.add(id);
			if (to.isEmpty())
				return graphError(400, 100, "FacebookApiException", "No recipients");
			Map<String, String> invite = store(invites, "network", "fb", "sender", uid, "id", String.valueOf(ids.incrementAndGet()),
					"to", String.join(",", to), "message", r.param("message"), "data", r.param("data"));
			return LocalServer.Response.json(new JSONObject().put("request", invite.get("id")).put("to", new JSONArray(to)));
		default:
			return graphError(404, 2500, "OAuthException", "Unknown path components: " + r.path);
		}
	}

	private static LocalServer.Response graphError(int status, int code, String type, String message) throws Exception {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		return LocalServer.Response.text(status, "application/json", new JSONObject().put("error", error).toString());
	}

	/** The store keeps birthdays as YYYY-MM-DD (or MM-DD); Facebook gives MM/DD/YYYY (or MM/DD). */
	private static String fbBirthday(String birthday) {
		if (birthday == null)
			return null;
		String[] d = birthday.split("-");
		return d.length == 3 ? d[1] + "/" + d[2] + "/" + d[0] : d[0] + "/" + d[1];
	}

	private static String fullName(Map<String, String> u) {
		return u.getOrDefault("name", (u.getOrDefault("first_name", "") + " " + u.getOrDefault("last_name", "")).trim());
	}

	private static JSONObject graphUser(String id) throws Exception {
		Map<String, String> u = user("fb:" + id);
		JSONObject json = new JSONObject().put("id", id).put("name", fullName(u)).put("first_name", u.get("first_name"))
				.put("last_name", u.get("last_name")).put("middle_name", u.get("middle_name")).put("username", u.get("nick"))
				.put("gender", u.get("gender")).put("birthday", fbBirthday(u.get("birthday")));
		if (u.get("city") != null)
			json.put("location", new JSONObject().put("name", u.get("city")));
		return json;
	}

	private static JSONObject fqlUser(String id) throws Exception {
		Map<String, String> u = user("fb:" + id);
		return new JSONObject().put("uid", id).put("name", fullName(u)).put("first_name", u.get("first_name"))
				.put("last_name", u.get("last_name")).put("middle_name", u.get("middle_name")).put("username", u.get("nick"))
				.put("sex", u.get("gender")).put("birthday_date", fbBirthday(u.get("birthday"))).put("current_location", u.get("city"));
	}

	// VK API (/method/<name>): sign-in, users.get, friends.get, wall.post, photos.saveWallPhoto.

	private static LocalServer.Response vk(LocalServer.Request r) throws Exception {
		if (r.path.equals("/oauth/authorize")) {
			String token = signIn("vk", vkSignIn, r.param("client_id"));
			return LocalServer.Response.text(200, "text/plain", token == null ? "error=access_denied&error_reason=user_denied"
					: "access_token=" + token + "&expires_in=86400&user_id=" + vkSignIn + "&secret=" + UUID.randomUUID().toString().substring(0, 18));
		}
		String me = r.param("access_token") == null ? null : tokens.get(r.param("access_token"));
		if (me == null || !me.startsWith("vk:"))
			return vkError(5, "User authorization failed: invalid access_token");
		String uid = me.substring(3);
		switch (r.path) {
		case "/method/users.get":
			JSONArray list = new JSONArray();
			String asked = r.param("user_ids");
			for (String id : (asked == null || asked.isEmpty() ? uid : asked).split(","))
				if (users.containsKey("vk:" + id))
					list.put(vkUser(id));
			return list.length() == 0 ? vkError(113, "Invalid user id") : LocalServer.Response.json(new JSONObject().put("response", list));
		case "/method/friends.get":
			JSONArray items = new JSONArray();
			for (String id : friends.getOrDefault(me, Set.of()))
				items.put(Long.parseLong(id));
			return LocalServer.Response.json(new JSONObject().put("response", new JSONObject().put("count", items.length()).put("items", items)));
		case "/method/wall.post":
			if (r.param("message") == null && r.param("attachments") == null)
				return vkError(100, "One of the parameters specified was missing or invalid: message is undefined");
			Map<String, String> post = store(posts, "network", "vk", "author", uid, "id", String.valueOf(ids.incrementAndGet()),
					"message", r.param("message"), "attachments", r.param("attachments"));
			return LocalServer.Response.json(new JSONObject().put("response", new JSONObject().put("post_id", Long.parseLong(post.get("id")))));
		case "/method/photos.saveWallPhoto":
			if (r.param("photo") == null || r.param("photo").isEmpty())
				return vkError(100, "One of the parameters specified was missing or invalid: photo is undefined");
			JSONObject photo = new JSONObject().put("id", ids.incrementAndGet()).put("owner_id", Long.parseLong(uid));
			return LocalServer.Response.json(new JSONObject().put("response", new JSONArray().put(photo)));
		default:
			return vkError(3, "Unknown method passed");
		}
	}

	private static LocalServer.Response vkError(int code, String message) throws Exception {
		return LocalServer.Response.json(new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)));
	}

	private static JSONObject vkUser(String id) throws Exception {
		Map<String, String> u = user("vk:" + id);
		JSONObject json = new JSONObject().put("id", Long.parseLong(id)).put("first_name", u.getOrDefault("first_name", ""))
				.put("last_name", u.getOrDefault("last_name", "")).put("nickname", u.getOrDefault("nick", ""))
				.put("sex", "female".equals(u.get("gender")) ? 1 : "male".equals(u.get("gender")) ? 2 : 0);
		String birthday = u.get("birthday");
		if (birthday != null) {
			// The store keeps YYYY-MM-DD (or MM-DD); VK gives D.M.YYYY (or D.M).
			String[] d = birthday.split("-");
			int n = d.length;
			json.put("bdate", Integer.parseInt(d[n - 1]) + "." + Integer.parseInt(d[n - 2]) + (n == 3 ? "." + d[0] : ""));
		}
		if (u.get("photo") != null)
			for (String size : new String[] { "50", "100", "200", "max" })
				json.put("photo_" + size, u.get("photo") + "?size=" + size);
		return json;
	}
}
