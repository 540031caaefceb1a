// Stand-in for the Facebook SDK 3.x Graph object: a JSON object read by property name.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json != null ? json : new JSONObject();
	}

	/** The property, or null when it is absent or JSON null. */
	public Object getProperty(String name) {
		Object value = json.opt(name);
		return value == JSONObject.NULL ? null : value;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
