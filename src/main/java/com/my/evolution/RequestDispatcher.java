package com.my.evolution;

import org.json.JSONObject;

// Knows the semantics of the requests UnityRequestsStub receives; answers each one through the callback.
interface RequestDispatcher {
    void invoke(String methodName, JSONObject arguments, ResponseCallback result);
}
