/*
 * An immutable value; toMap and fromMap round-trip it through the MRGSMap form that local push
 * storage keeps as JSON.
 */
package ru.pelraro.mrgservice;

/** A local push: its id, message and due time in MRGS server seconds. */
public class MRGSPushNotification {
	private final int _id;
	private final String _message;
	private final int _time;

	private MRGSPushNotification(int id, String message, int time) {
		_id = id;
		_message = message;
		_time = time;
	}

	public static MRGSPushNotification create(String message, int id, int time) {
		return new MRGSPushNotification(id, message, time);
	}

	public int getId() {
		return _id;
	}

	public int getTime() {
		return _time;
	}

	MRGSMap toMap() {
		return new MRGSMap("id", _id, "message", _message, "time", _time);
	}

	static MRGSPushNotification fromMap(MRGSMap map) {
		// Parsed JSON numbers may arrive as any Number type, so id and time go through intValue
		// rather than a cast to Integer.
		return create((String) map.objectForKey("message"), ((Number) map.objectForKey("id")).intValue(), ((Number) map.objectForKey("time")).intValue());
	}
}
