// Stand-in for the ad server (showcase and fullscreen sections, trackers and stats), part of LocalServer.
package localservices;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
	public static final String HOST = "ads.example";
	/** Sections keyed by slot id, each as the ad data holds it ("name" is the format, "type", "banners"...). */
	public static final Map<Integer, List<JSONObject>> slots = new ConcurrentHashMap<Integer, List<JSONObject>>();

	private AdServer() {
	}

	public static void addSection(int slot, JSONObject section) {
		slots.computeIfAbsent(slot, k -> new CopyOnWriteArrayList<JSONObject>()).add(section);
	}

	static void install(LocalServer server) {
		// The ad request: the slot's sections whose format was asked (all of them when none was).
		server.handle(HOST, "/mobile/", request -> {
			String slot = request.param("slot");
			if (slot == null || !slot.matches("\\d+"))
				return LocalServer.Response.status(400);
			String formats = request.param("formats");
			List<String> asked = formats == null || formats.isEmpty() ? null : Arrays.asList(formats.split(","));
			JSONArray sections = new JSONArray();
			for (JSONObject section : slots.getOrDefault(Integer.valueOf(slot), List.of()))
				if (asked == null || asked.contains(section.optString("name")))
					sections.put(section);
			return LocalServer.Response.json(new JSONObject().put("sections", sections));
		});
		// Tracker events need the app and the event name.
		server.handle(HOST, "/tracker/", request -> LocalServer.Response.status(
				request.param("app_id") != null && request.param("event") != null ? 200 : 400));
		server.handle(HOST, "/stat/", request -> LocalServer.Response.status(204));
	}
}
