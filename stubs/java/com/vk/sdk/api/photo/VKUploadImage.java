// Stand-in for the VK SDK 1.x image to upload.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	public final Bitmap mImageData;

	public VKUploadImage(Bitmap data, VKImageParameters parameters) {
		mImageData = data;
	}
}
