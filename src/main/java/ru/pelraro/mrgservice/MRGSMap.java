/*
 * A LinkedHashMap, so keys keep their insertion order; the other methods are aliases of put and
 * get.
 */
package ru.pelraro.mrgservice;

import java.util.LinkedHashMap;

/** Ordered string-keyed map used for every MRGS parameter set and JSON object. */
public class MRGSMap extends LinkedHashMap<String, Object> {

	public MRGSMap(Object... keysAndObjects) {
		addWithKeysAndObjects(keysAndObjects);
	}

	public void addWithKeysAndObjects(Object... keysAndObjects) {
		// Pairs are read two at a time with each key turned into a string, and an odd last element
		// is ignored: ("a", 1, "b") gives only a=1.
		for (int i = 0; i + 1 < keysAndObjects.length; i += 2)
			put(String.valueOf(keysAndObjects[i]), keysAndObjects[i + 1]);
	}

	public void addObject(String key, Object value) {
		put(key, value);
	}

	public void setObject(String key, Object value) {
		put(key, value);
	}

	public Object objectForKey(String key) {
		return get(key);
	}

	public Object valueForKey(String key) {
		return get(key);
	}
}
