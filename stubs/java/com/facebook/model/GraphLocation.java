// Stand-in for the Facebook SDK 3.x Graph location.
package com.facebook.model;

import org.json.JSONObject;

public class GraphLocation extends GraphObject {
	public GraphLocation(JSONObject json) {
		super(json);
	}
}
