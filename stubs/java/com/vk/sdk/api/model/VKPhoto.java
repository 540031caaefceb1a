// Stand-in for the VK SDK 1.x photo model.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKPhoto {
	public int id;
	public int owner_id;

	public VKPhoto(JSONObject json) {
		id = json.optInt("id");
		owner_id = json.optInt("owner_id");
	}
}
