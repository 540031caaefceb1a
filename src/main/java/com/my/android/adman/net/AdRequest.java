/*
 * Builds the request URL from device data, custom ids and the ad params, sends it as a GET with
 * the client from AbstractRequest, and turns a 200 answer into an AdmanDB. db and error are
 * cleared at the start of each execute and hold that run's outcome by the time onExecute is
 * called; a non-200 code or a thrown exception reports failure.
 */
package com.my.android.adman.net;

import android.content.Context;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.providers.FingerprintDataProvider;
import com.my.android.adman.utils.ArrayUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the ad server for the sections of the slot and formats. An answer that is not ad data
 * gives a successful request without a db, and the error says why.
 */
public class AdRequest extends AbstractRequest {

    private final AdmanParams params;
    private AdmanDB db;
    private String error;

    public AdRequest(String url, AdmanParams params) {
        super(url);
        this.params = params;
        setPriority(RequestPriority.HIGHEST);
    }

    public AdmanDB getDb() {
        return db;
    }

    public String getError() {
        return error;
    }

    private String getFinalUrl(Context context, String referrer) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        // Device data is gathered first; device params are read only on the first call, while
        // operator fields are refreshed every time.
        FingerprintDataProvider.getInstance().collectData(context);
        FingerprintDataProvider.getInstance().putDataTo(query);
        if (params.getCustomParams() != null) {
            params.getCustomParams().putDataTo(query);
        }
        if (referrer != null) {
            query.put(CONNECTION, referrer);
        }
        // Later puts replace earlier entries with the same key, so slot, formats and pad id win
        // over any same-named fingerprint, custom or referrer value.
        query.put("slot", String.valueOf(params.getSlotId()));
        query.put(FORMATS, ArrayUtils.toString(params.getFormats().toArray(new String[0])));
        if (params.getPadId() != null) {
            query.put(PAD_ID, params.getPadId());
        }
        StringBuilder result = new StringBuilder(url);
        // HashMap order is unspecified, so the order of parameters in the URL varies. The first
        // pair gets '?' unless the base url already contains one, and each later pair gets '&',
        // e.g. "...?slot=5&...". Keys are appended as they are; only values are URL-encoded as
        // UTF-8.
        for (Map.Entry<String, String> entry : query.entrySet()) {
            result.append(result.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    @Override
    public void execute(Context context, String referrer) {
        super.execute(context, referrer);
        // Cleared right after the base execute so that a failed run never leaves the previous
        // run's db or error behind.
        db = null;
        error = null;
        try {
            String finalUrl = getFinalUrl(context, referrer);
            Tracer.d("send ad request: " + finalUrl);
            HttpResponse response = getClient().execute(new HttpGet(finalUrl));
            int code = response.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_OK) {
                // The unused body is still consumed so the connection is released.
                EntityUtils.consume(response.getEntity());
                error = "ad server answered " + code;
                onExecute(false);
                return;
            }
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            try {
                db = new AdmanDB(new JSONObject(body), params.getCachePeriod());
            } catch (JSONException e) {
                error = "invalid ad data: " + e.getMessage();
            }
            // Reports success even when the JSON did not parse; callers tell the two cases apart
            // by a null db and the error text.
            onExecute(true);
        } catch (Throwable e) {
            Tracer.d("Error: " + e.getMessage());
            // String.valueOf keeps error non-null: a throwable without a message gives the text
            // "null".
            error = String.valueOf(e.getMessage());
            onExecute(false);
        }
    }
}
