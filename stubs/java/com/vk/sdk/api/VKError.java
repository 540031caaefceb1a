// Stand-in for the VK SDK 1.x error: the SDK's own code, or VK_API_ERROR with the API's error in apiError.
package com.vk.sdk.api;

public class VKError {
	public static final int VK_API_ERROR = -101;
	public static final int VK_CANCELED = -102;
	public static final int VK_REQUEST_HTTP_FAILED = -105;

	public int errorCode;
	public String errorMessage;
	public String errorReason;
	public VKError apiError;
	public Exception httpError;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}
}
