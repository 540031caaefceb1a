// Stand-in for Twitter's OAuth and REST endpoints at api.twitter.com as twitter4j 4.0.7 calls them, over SocialServer's
// store ("tw:<id>"); part of LocalServer.
package localservices;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers Twitter's three-step OAuth sign-in and a handful of v1.1 REST calls from SocialServer's
 * store. A request token moves from its callback to a verifier once authorized, then is swapped
 * for an access token that stands for the user.
 */
public final class TwitterServer {
	/** The id of the user who authorizes the app on the authorize page; null: the user denies. */
	public static volatile String signIn;
	/** Access tokens given out, each to the user id it stands for. */
	public static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Request tokens waiting for authorization: token to callback URL, then to "verifier user" once authorized. */
	private static final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private static final AtomicLong ids = new AtomicLong(1000);

	private TwitterServer() {
	}

	static void install(LocalServer server) {
		server.handle("api.twitter.com", "/oauth/request_token", r -> {
			String token = UUID.randomUUID().toString().replace("-", "");
			String callback = r.param("oauth_callback");
			requestTokens.put(token, "callback " + (callback == null ? "oob" : callback));
			return form("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		});
		server.handle("api.twitter.com", "/oauth/authorize", r -> {
			String token = String.valueOf(r.param("oauth_token")), state = requestTokens.get(token), uid = signIn;
			if (state == null || !state.startsWith("callback "))
				return LocalServer.Response.text(403, "text/html", "<p>This page is no longer valid.</p>");
			String callback = state.substring(9), query;
			if (uid != null && SocialServer.users.containsKey("tw:" + uid)) {
				String verifier = UUID.randomUUID().toString().replace("-", "");
				requestTokens.put(token, verifier + " " + uid);
				query = "oauth_token=" + token + "&oauth_verifier=" + verifier;
			} else {
				requestTokens.remove(token);
				query = "denied=" + token;
			}
			LocalServer.Response response = LocalServer.Response.status(302);
			response.headers.put("Location", callback + (callback.contains("?") ? "&" : "?") + query);
			return response;
		});
		server.handle("api.twitter.com", "/oauth/access_token", r -> {
			String requestToken = String.valueOf(oauth(r).get("oauth_token")), state = requestTokens.get(requestToken);
			String verifier = r.param("oauth_verifier");
			if (state == null || verifier == null || !state.startsWith(verifier + " "))
				return error(401, 89, "Invalid or expired token.");
			requestTokens.remove(requestToken);
			String uid = state.substring(verifier.length() + 1), token = uid + "-" + UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, uid);
			return form("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + uid
					+ "&screen_name=" + SocialServer.users.get("tw:" + uid).getOrDefault("nick", ""));
		});
		server.handle("api.twitter.com", "/1.1/", TwitterServer::api);
	}

	private static LocalServer.Response api(LocalServer.Request r) throws Exception {
		// The token is read from the Authorization header, but neither the consumer key nor
		// oauth_signature, nonce or timestamp is checked, unlike Twitter, which answers 401 when
		// the signature does not verify.
		String me = tokens.get(String.valueOf(oauth(r).get("oauth_token")));
		if (me == null)
			return error(401, 89, "Invalid or expired token.");
		String path = r.path.substring("/1.1/".length());
		switch (path) {
		case "users/show.json":
			String id = String.valueOf(r.param("user_id"));
			return SocialServer.users.containsKey("tw:" + id) ? LocalServer.Response.json(user(id))
					: error(404, 34, "Sorry, that page does not exist.");
		case "users/lookup.json":
			JSONArray users = new JSONArray();
			for (String uid : String.valueOf(r.param("user_id")).split(","))
				if (SocialServer.users.containsKey("tw:" + uid))
					users.put(user(uid));
			return users.length() > 0 ? LocalServer.Response.json(users) : error(404, 17, "No user matches for specified terms.");
		case "friends/ids.json":
		case "followers/ids.json":
			// Friends are the ones the user follows; followers are the users whose friends include the user. One page.
			JSONArray result = new JSONArray();
			if (path.startsWith("friends"))
				result = new JSONArray(SocialServer.friends.getOrDefault("tw:" + me, Set.of()));
			else
				for (Map.Entry<String, Set<String>> f : SocialServer.friends.entrySet())
					if (f.getKey().startsWith("tw:") && f.getValue().contains(me))
						result.put(f.getKey().substring(3));
			return LocalServer.Response.json(new JSONObject().put("ids", result).put("next_cursor", 0).put("previous_cursor", 0));
		case "statuses/update.json":
		case "statuses/update_with_media.json":
			Map<String, String> fields = path.contains("media") ? multipart(r) : new HashMap<String, String>(r.params());
			if (fields.get("status") == null)
				return error(400, 44, "status parameter is missing.");
			Map<String, String> post = new ConcurrentHashMap<String, String>(Map.of("network", "tw", "author", me,
					"id", String.valueOf(ids.incrementAndGet()), "message", fields.get("status")));
			if (fields.get("media[]") != null)
				post.put("media", fields.get("media[]"));
			SocialServer.posts.add(post);
			return LocalServer.Response.json(new JSONObject().put("id", Long.parseLong(post.get("id"))).put("id_str", post.get("id"))
					.put("text", post.get("message")).put("created_at", date()).put("user", user(me)));
		case "direct_messages/events/new.json":
			JSONObject create = new JSONObject(r.bodyText()).getJSONObject("event").getJSONObject("message_create");
			String to = create.getJSONObject("target").getString("recipient_id"), text = create.getJSONObject("message_data").getString("text");
			// A message reaches only a user who follows the sender.
			if (!SocialServer.users.containsKey("tw:" + to))
				return error(404, 50, "User not found.");
			if (!SocialServer.friends.getOrDefault("tw:" + to, Set.of()).contains(me))
				return error(403, 150, "You cannot send messages to users who are not following you.");
			String messageId = String.valueOf(ids.incrementAndGet());
			SocialServer.invites.add(new ConcurrentHashMap<String, String>(
					Map.of("network", "tw", "sender", me, "id", messageId, "to", to, "message", text)));
			create.put("sender_id", me);
			return LocalServer.Response.json(new JSONObject().put("event", new JSONObject().put("type", "message_create")
					.put("id", messageId).put("created_timestamp", String.valueOf(System.currentTimeMillis())).put("message_create", create)));
		default:
			return error(404, 34, "Sorry, that page does not exist.");
		}
	}

	private static JSONObject user(String id) throws Exception {
		Map<String, String> u = SocialServer.users.get("tw:" + id);
		JSONObject json = new JSONObject().put("id", Long.parseLong(id)).put("id_str", id).put("name", u.get("name"))
				.put("screen_name", u.get("nick")).put("location", u.getOrDefault("city", ""));
		String photo = u.get("photo");
		if (photo != null) {
			// Twitter names the 48 px picture "<name>_normal.<ext>"; twitter4j derives the other sizes from it.
			int dot = photo.lastIndexOf('.');
			String normal = dot > photo.lastIndexOf('/') ? photo.substring(0, dot) + "_normal" + photo.substring(dot) : photo + "_normal";
			json.put("profile_image_url_https", normal).put("profile_image_url", normal.replaceFirst("^https:", "http:"));
		}
		return json;
	}

	/** The oauth_* parameters of the Authorization header. */
	private static Map<String, String> oauth(LocalServer.Request r) {
		Map<String, String> params = new HashMap<String, String>();
		String header = r.header("Authorization");
		if (header != null && header.startsWith("OAuth "))
			for (String pair : header.substring(6).split(",\\s*")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).replace("\"", ""), StandardCharsets.UTF_8));
			}
		return params;
	}

	/** The text fields of a multipart/form-data body (files are kept as their size in bytes). */
	private static Map<String, String> multipart(LocalServer.Request r) {
		Map<String, String> fields = new HashMap<String, String>();
		String type = String.valueOf(r.header("Content-Type"));
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
			if (headersEnd < 0 || name < 0 || name > headersEnd)
				continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(headersEnd + 4, part.length() - 2);
			boolean file = part.substring(0, headersEnd).contains("filename=");
			fields.put(key, file ? String.valueOf(value.length())
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String date() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static LocalServer.Response form(String text) {
		return LocalServer.Response.text(200, "application/x-www-form-urlencoded", text);
	}

	private static LocalServer.Response error(int status, int code, String message) throws Exception {
		return LocalServer.Response.text(status, "application/json; charset=utf-8", new JSONObject()
				.put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
	}
}
