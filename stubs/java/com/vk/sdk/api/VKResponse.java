// Stand-in for the VK SDK 1.x response: the JSON answer and the model parsed from its "response".
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public JSONObject json;
	public Object parsedModel;
}
