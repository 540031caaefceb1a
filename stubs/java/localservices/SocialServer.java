// Stand-in for the social networks' servers (Facebook Graph, VK) and the one store of users, friendships, posts and
// invites that every network's stand-in answers from; part of LocalServer.
package localservices;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SocialServer {
	/** Users keyed by network and id ("fb:100"), each a map of fields (name, first_name, birthday, photo...). */
	public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();
	/** Friend ids keyed by network and user id ("fb:100"). */
	public static final Map<String, Set<String>> friends = new ConcurrentHashMap<String, Set<String>>();
	/** Posts as stored, each with its network, author, id and fields. */
	public static final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();
	/** Invites as stored, each with its network, sender, id and the invited ids. */
	public static final List<Map<String, String>> invites = new CopyOnWriteArrayList<Map<String, String>>();

	private SocialServer() {
	}

	static void install(LocalServer server) {
	}
}
