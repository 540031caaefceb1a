// Stand-in for the VK SDK 1.x list of photos.
package com.vk.sdk.api.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class VKPhotoArray extends ArrayList<VKPhoto> {
	public VKPhotoArray(JSONArray array) {
		for (int i = 0; i < array.length(); i++)
			add(new VKPhoto(array.optJSONObject(i)));
	}
}
