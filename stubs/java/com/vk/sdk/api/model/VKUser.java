// Stand-in for the VK SDK 1.x user model, read from the users.get JSON.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKUser {
	public int id;
	public String first_name, last_name, bdate, photo_50, photo_100, photo_200, photo_max;
	public int sex;
	/** All the fields as the API gave them. */
	public JSONObject fields;

	public VKUser(JSONObject json) {
		fields = json;
		id = json.optInt("id");
		first_name = json.optString("first_name");
		last_name = json.optString("last_name");
		sex = json.optInt("sex");
		bdate = json.optString("bdate", null);
		photo_50 = json.optString("photo_50", null);
		photo_100 = json.optString("photo_100", null);
		photo_200 = json.optString("photo_200", null);
		photo_max = json.optString("photo_max", null);
	}
}
