/*
 * Sends a tracking event as a GET request whose query string merges the referrer, device data
 * gathered by FingerprintDataProvider and the caller's parameters. Only HTTP 200 or 204 count as
 * success. Each event is created with HIGH priority and three repeats after failure.
 */
package com.my.android.adman.net;

import android.content.Context;

import com.my.android.adman.Tracer;
import com.my.android.adman.providers.FingerprintDataProvider;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EventRequest extends AbstractRequest {

    private Map<String, String> params;

    public EventRequest(String url, Map<String, String> params) {
        super(url);
        this.params = params;
        setPriority(RequestPriority.HIGH);
        setRepeatsOnFail(3);
    }

    private String getFinalUrl(Context context, String referrer) {
        FingerprintDataProvider.getInstance().collectData(context);
        Map<String, String> finalParams = new HashMap<>();
        if(referrer != null) {
            finalParams.put(CONNECTION, referrer);
        }
        FingerprintDataProvider.getInstance().putDataTo(finalParams);
        if(params != null) {
            finalParams.putAll(params);
        }

        String result = url;
        boolean first = true;
        for(Map.Entry<String, String> entry : finalParams.entrySet()) {
            String value = entry.getValue();
            if(value != null) {
                String name = entry.getKey();
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Tracer.d(e.getMessage());
                }
                if(first) {
                    first = false;
                    result += "?" + name + "=" + value;
                } else {
                    result += "&" + name + "=" + value;
                }
            }
        }
        return result;
    }

    @Override
    public void execute(Context context, String referrer) {
        super.execute(context, referrer);

        HttpURLConnection urlConnection = null;
        try {
            // Any exception, including one thrown while building the URL, lands in the catch below
            // and counts as one failure.
            String finalUrl = getFinalUrl(context, referrer);
            
            Tracer.d("send event: " + finalUrl);
            
            URL url = new URL(finalUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Any other final status, such as 404 or 500, is recorded as a failed attempt.
            if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                onExecute(true);
            } else {
                onExecute(false);
            }
            urlConnection.disconnect();
            
        } catch (Throwable e) {
            Tracer.d("Error: " + e.getMessage());
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            onExecute(false);
        }
    }
}
