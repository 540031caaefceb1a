// Stand-in for the Facebook SDK 3.x Graph user.
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here; in the SDK, GraphUser is an interface that GraphObject.Factory builds.
 */
public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	private String text(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public String getId() {
		return text("id");
	}

	public String getName() {
		return text("name");
	}

	public String getFirstName() {
		return text("first_name");
	}

	public String getMiddleName() {
		return text("middle_name");
	}

	public String getLastName() {
		return text("last_name");
	}

	public String getUsername() {
		return text("username");
	}

	public String getBirthday() {
		return text("birthday");
	}

	public GraphLocation getLocation() {
		Object location = getProperty("location");
		return location instanceof JSONObject ? new GraphLocation((JSONObject) location) : null;
	}
}
