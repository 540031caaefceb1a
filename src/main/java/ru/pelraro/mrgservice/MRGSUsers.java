package ru.pelraro.mrgservice;

/**
 * The game's users on this device, each in a slot numbered from 1, and the one authorized now.
 * Kept in the library's settings as {"users": [{"userId", "slot"}...], "current": userId}.
 */
public class MRGSUsers {
	private static MRGSUsers _instance = null;

	public static synchronized MRGSUsers instance() {
		if (_instance == null)
			_instance = new MRGSUsers();
		return _instance;
	}

	private MRGSMap load() {
		MRGSMap state = MRGSJson.mapWithString(MRGS.getUserDefaults("MRGSUsers", "{}"));
		if (state == null)
			state = new MRGSMap();
		if (!(state.objectForKey("users") instanceof MRGSList))
			state.put("users", new MRGSList());
		return state;
	}

	private void save(MRGSMap state) {
		MRGS.setUserDefaults("MRGSUsers", MRGSJson.stringWithMap(state));
	}

	private static MRGSMap find(MRGSList users, String userId) {
		for (Object user : users)
			if (String.valueOf(((MRGSMap) user).objectForKey("userId")).equals(userId))
				return (MRGSMap) user;
		return null;
	}

	public synchronized MRGSList getAllUsers() {
		return (MRGSList) load().objectForKey("users");
	}

	/** Puts userId in the next free slot and tells the server; gives back the id, or null for an empty id. */
	public synchronized String registerNewUser(String userId) {
		if (userId == null || userId.length() == 0)
			return null;
		MRGSMap state = load();
		MRGSList users = (MRGSList) state.objectForKey("users");
		if (find(users, userId) != null)
			return userId;
		int slot = 1;
		for (Object user : users)
			slot = Math.max(slot, ((Number) ((MRGSMap) user).objectForKey("slot")).intValue() + 1);
		users.add(new MRGSMap("userId", userId, "slot", slot));
		save(state);
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "userRegister"), "POST", new MRGSMap("userId", userId, "slot", slot)));
		return userId;
	}

	/** Makes a registered user the current one and tells the server; false for an unknown id. */
	public boolean authorizationUserWithId(String userId) {
		synchronized (this) {
			MRGSMap state = load();
			MRGSMap user = find((MRGSList) state.objectForKey("users"), userId);
			if (user == null)
				return false;
			state.put("current", userId);
			save(state);
			MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "userLogin"), "POST", new MRGSMap("userId", userId, "slot", user.objectForKey("slot"))));
		}
		MRGService.instance().userChanged();
		return true;
	}

	/** The authorized user's {"userId", "slot"}, or null. */
	public synchronized MRGSMap getCurrentUser() {
		MRGSMap state = load();
		Object current = state.objectForKey("current");
		return current == null ? null : find((MRGSList) state.objectForKey("users"), current.toString());
	}

	/** The authorized user's id, or "" when nobody is authorized. */
	public String getCurrentUserId() {
		MRGSMap user = getCurrentUser();
		return user == null ? "" : String.valueOf(user.objectForKey("userId"));
	}

	public synchronized void removeAllUser() {
		save(new MRGSMap());
	}
}
