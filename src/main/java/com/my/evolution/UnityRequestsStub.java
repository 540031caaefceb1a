/*
 * Takes requests from Unity as a method name, a numeric request id and a JSON text, parses the
 * text and passes both to the RequestDispatcher together with a ResponseCallback. The callback
 * wraps the dispatcher's reply in an envelope that always carries "requestId", plus "data" on
 * success or "error" on failure. The envelope is sent back as a string through
 * UnityPlayer.UnitySendMessage. The target object and method come from setCallbackHandler, so that
 * call has to come before any reply is sent.
 */
package com.my.evolution;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import global.utility.AppUtility;

import org.json.JSONException;
import org.json.JSONObject;

// Receives generic requests from Unity with a serialized parameters, and dispatches them with another object that
// knows about the semantics of these requests. Sends a response when that object calls a callback with some reply JSON.
class UnityRequestsStub {
    private static final String TAG = "MainActivity";
    /**
     * Gates only the Log.i tracing; the Log.e lines in the catch blocks run either way.
     */
    private static boolean isDebug = true;

    public UnityRequestsStub(RequestDispatcher dispatcher) {
        mDispatcher = dispatcher;
    }

    /**
     * The names are read on every send, so a later call also redirects replies to requests that
     * are still pending.
     */
    public void setCallbackHandler(String callbackClassName, String callbackFunctionName) {
        mCallbackClassName = callbackClassName;
        mCallbackFunctionName = callbackFunctionName;
    }

    /**
     * Any exception from parsing serializedArguments or from invoke is logged and sent to Unity as
     * the error reply for that requestId.
     */
    public void makeRequest(String methodName, final long requestId, final String serializedArguments) {
        try {
            if (isDebug) {
                Log.i(TAG, "makeRequest invoked");
                Log.i(TAG, "methodName: " + methodName);
                Log.i(TAG, "requestId: " + requestId);
                Log.i(TAG, "serializedArguments: " + AppUtility.limitString(serializedArguments, 1024));
            }

            // The JSONObject constructor throws JSONException when the text is not a JSON object,
            // for example an array. Then invoke is never reached and the outer catch sends the
            // error reply.
            mDispatcher.invoke(methodName, new JSONObject(serializedArguments), new ResponseCallback() {
                public void onSuccess(JSONObject result) {
                    if (isDebug) {
                        Log.i(TAG, "makeRequest.onSuccess, result: " + AppUtility.limitString(result.toString(), 1024));
                    }
                    // The callback may run after makeRequest has returned, out of reach of the
                    // outer catch. A failed send is only logged here, and Unity gets no reply for
                    // that id.
                    try {
                        sendSuccessResponse(requestId, result);
                    } catch (Exception e) {
                        Log.e(TAG, "makeRequest exception: " + e.toString());
                    }
                }

                public void onError(Exception error) {
                    if (isDebug) {
                        Log.i(TAG, "makeRequest.onError, error: " + error.toString());
                    }
                    try {
                        sendErrorResponse(requestId, error);
                    } catch (Exception e) {
                        Log.e(TAG, "makeRequest exception: " + e.toString());
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "makeRequest exception: " + e.toString());
            e.printStackTrace();
            try {
                // Sending the error can throw in turn. That is only logged, so Unity may never
                // hear about this request.
                sendErrorResponse(requestId, e);
            } catch (JSONException je) {
                Log.e(TAG, "makeRequest exception: " + je.toString());
            }
        }
    }

    private void sendResponse(JSONObject response) {
        // UnitySendMessage carries only a string, so the envelope is serialized here.
        UnityPlayer.UnitySendMessage(mCallbackClassName, mCallbackFunctionName, response.toString());
    }

    private void sendSuccessResponse(long requestId, JSONObject arguments) throws JSONException {
        JSONObject response = new JSONObject();
        // The id is echoed unchanged so Unity can match the reply to its request.
        response.put("requestId", requestId);
        response.put("data", arguments);

        if (isDebug) {
            Log.i(TAG, "sendSuccessResponse invoked");
            Log.i(TAG, "requestId: " + requestId);
            Log.i(TAG, "response: " + AppUtility.limitString(response.toString(), 1024));
        }
        sendResponse(response);
    }

    private void sendErrorResponse(long requestId, Exception error) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        // With org.json, putting a null value removes the key. An exception without a message
        // therefore yields an envelope holding only "requestId".
        response.put("error", error.getMessage());

        if (isDebug) {
            Log.i(TAG, "sendErrorResponse invoked");
            Log.i(TAG, "requestId: " + requestId);
            Log.i(TAG, "response: " + AppUtility.limitString(response.toString(), 1024));
        }
        sendResponse(response);
    }

    private RequestDispatcher mDispatcher;
    private String mCallbackClassName;
    private String mCallbackFunctionName;
}
