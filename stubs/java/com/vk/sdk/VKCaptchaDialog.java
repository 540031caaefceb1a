// Stand-in for the VK SDK 1.x captcha dialog; the local VK server asks no captcha, so the dialog only logs the request.
package com.vk.sdk;

import android.util.Log;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
	private final VKError error;

	public VKCaptchaDialog(VKError captchaError) {
		error = captchaError;
	}

	public void show() {
		Log.w("VKCaptchaDialog", "captcha asked: " + error.errorMessage);
	}
}
