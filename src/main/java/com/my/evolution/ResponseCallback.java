package com.my.evolution;

import org.json.JSONObject;

// The reply to one Unity request: data on success, or the error.
interface ResponseCallback {
    void onSuccess(JSONObject result);

    void onError(Exception error);
}
