// Stand-in for the MRGS server (server time, bonuses, metrics, device tokens, log files) and its support page, part of LocalServer.
package localservices;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MrgsServer {
	public static final String HOST = "mrgs.example";
	/** Bonuses waiting for each user id ("" for a player without one), as JSON objects; each is handed out once. */
	public static final Map<String, List<String>> bonuses = new ConcurrentHashMap<String, List<String>>();
	/** Push registrations: MRGS device id -> GCM device token. */
	public static final Map<String, String> deviceTokens = new ConcurrentHashMap<String, String>();
	/** Log service files received: file name -> bytes. */
	public static final Map<String, byte[]> logFiles = new ConcurrentHashMap<String, byte[]>();

	/** Support page tokens: "projectId/projectUserId" -> token. */
	private static final Map<String, String> supportTokens = new ConcurrentHashMap<String, String>();

	private MrgsServer() {
	}

	public static void addBonus(String userId, String bonusJson) {
		bonuses.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<String>()).add(bonusJson);
	}

	static void install(LocalServer server) {
		// The support page of a project's user: a token is issued once per user and given back in a header.
		server.handle("dev.support.example", "/", request -> {
			String project = request.param("projectId"), user = request.param("projectUserId");
			if (project == null || project.isEmpty() || user == null || user.isEmpty())
				return LocalServer.Response.status(400);
			String token = supportTokens.computeIfAbsent(project + "/" + user, k -> UUID.randomUUID().toString());
			LocalServer.Response page = LocalServer.Response.text(200, "text/html; charset=UTF-8",
					"<html><body>Support for " + user + (token.equals(request.param("token")) ? ", welcome back" : "") + "</body></html>");
			page.headers.put("SupportAuthenticationToken", token);
			page.headers.put("SupportTicketNotifyUrl", URLEncoder.encode("https://dev.support.example/notify?user=" + user, StandardCharsets.UTF_8));
			return page;
		});
		// Every call names its action and the app; what it sends is recorded by the server, and a call that only reports gets an empty 204.
		server.handle(HOST, "/", request -> {
			String action = request.param("action");
			if (action == null || request.param("appId") == null)
				return LocalServer.Response.status(400);
			switch (action) {
			case "time":
				return LocalServer.Response.json("{\"time\":" + System.currentTimeMillis() / 1000 + "}");
			case "serverData":
				List<String> waiting = bonuses.remove(request.param("userId") == null ? "" : request.param("userId"));
				return LocalServer.Response.json("{\"bonuses\":[" + (waiting == null ? "" : String.join(",", waiting)) + "]}");
			case "deviceToken":
				if (request.param("deviceToken") == null || request.param("mrgsId") == null)
					return LocalServer.Response.status(400);
				deviceTokens.put(request.param("mrgsId"), request.param("deviceToken"));
				break;
			case "logserv":
				if (request.param("file") == null || request.body.length == 0)
					return LocalServer.Response.status(400);
				logFiles.put(request.param("file"), request.body);
				break;
			}
			return LocalServer.Response.status(204);
		});
	}
}
