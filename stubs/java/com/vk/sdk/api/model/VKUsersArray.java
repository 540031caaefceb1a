// Stand-in for the VK SDK 1.x list of users.
package com.vk.sdk.api.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class VKUsersArray extends ArrayList<VKUser> {
	public VKUsersArray(JSONArray array) {
		for (int i = 0; i < array.length(); i++)
			add(new VKUser(array.optJSONObject(i)));
	}
}
