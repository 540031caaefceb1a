// Stand-in for the VK SDK 1.x API method groups used here (users.get, wall.post, wall photo upload).
package com.vk.sdk.api;

import android.graphics.Bitmap;
import android.util.Base64;

import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.ByteArrayOutputStream;

public class VKApi {
	public static class Users {
		public VKRequest get(VKParameters params) {
			return new VKRequest("users.get", params, VKUsersArray.class);
		}
	}

	public static class Wall {
		public VKRequest post(VKParameters params) {
			return new VKRequest("wall.post", params, null);
		}
	}

	public static Users users() {
		return new Users();
	}

	public static Wall wall() {
		return new Wall();
	}

	/** Saves the image as a wall photo of the user (or group); the response model is a VKPhotoArray. */
	public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.mImageData.compress(Bitmap.CompressFormat.PNG, 100, png);
		VKParameters params = new VKParameters();
		params.put("user_id", userId);
		params.put("group_id", groupId);
		params.put("photo", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		return new VKRequest("photos.saveWallPhoto", params, VKPhotoArray.class);
	}
}
