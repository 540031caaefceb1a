/*
 * Builds the library's network requests: ad loads against the ad host, tracker events, log reports
 * and plain stat GETs. The factory only builds them; the caller queues each one, as the pool does
 * with Sender.addRequest.
 */
package com.my.android.adman.factories;

import android.content.Context;
import android.util.Log;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.net.AbstractRequest;
import com.my.android.adman.net.AdRequest;
import com.my.android.adman.net.EventRequest;
import com.my.android.adman.net.Hosts;
import com.my.android.adman.net.Request;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.util.HashMap;
import java.util.Map;

public final class RequestsFactory {

    private RequestsFactory() {
    }

    public static AdRequest getAdRequest(AdmanParams params) {
        return new AdRequest(Hosts.getAdHost(), params);
    }

    /**
     * A tracker event of the app, with the params given.
     */
    public static EventRequest getEventRequest(String appId, String event, Map<String, String> params) {
        Map<String, String> all = new HashMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        // The app id and the event name are put last, so they override keys of the same name in
        // params; a null params map is allowed.
        all.put(Request.APP_ID, appId);
        all.put(Request.EVENT, event);
        return new EventRequest(Hosts.getTrackerHost(), all);
    }

    public static EventRequest getLogRequest(String tag, String className, int level, String message, Throwable throwable, String appId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("tag", tag);
        params.put("class", className);
        params.put("level", String.valueOf(level));
        // The message falls back to the throwable's message; a throwable with no message gives the
        // text "null", and with neither the value is null.
        params.put("message", message != null ? message : throwable != null ? String.valueOf(throwable.getMessage()) : null);
        params.put("stack", throwable != null ? Log.getStackTraceString(throwable) : null);
        params.put(Request.APP_ID, appId);
        EventRequest request = new EventRequest(Hosts.getLogHost(), params);
        // Only log requests have their priority set here; the other builders leave it as it was.
        request.setPriority(Request.RequestPriority.NORMAL);
        return request;
    }

    public static Request getStatRequest(String url) {
        return new StatRequest(url);
    }

    /**
     * A GET of the stat URL as it is; any answer below 400 counts it.
     */
    private static final class StatRequest extends AbstractRequest {

        StatRequest(String url) {
            super(url);
            setRepeatsOnFail(2);
        }

        @Override
        public void execute(Context context, String referrer) {
            super.execute(context, referrer);
            try {
                Tracer.d("send stat: " + url);
                HttpResponse response = getClient().execute(new HttpGet(url));
                // Consuming the body finishes reading the response before the status is judged.
                EntityUtils.consume(response.getEntity());
                // Example: 204 or 302 counts as sent, while 404 or 500 counts as failed.
                onExecute(response.getStatusLine().getStatusCode() < 400);
            } catch (Throwable e) {
                // Any throwable, network errors included, becomes a failed send instead of leaving
                // execute.
                Tracer.d("Error: " + e.getMessage());
                onExecute(false);
            }
        }
    }
}
