package com.my.android.adman.net;

import android.content.Context;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.Tracer;
import com.my.android.adman.models.AdmanDB;
import com.my.android.adman.providers.FingerprintDataProvider;
import com.my.android.adman.utils.ArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
        FingerprintDataProvider.getInstance().collectData(context);
        FingerprintDataProvider.getInstance().putDataTo(query);
        if (params.getCustomParams() != null) {
            params.getCustomParams().putDataTo(query);
        }
        if (referrer != null) {
            query.put(CONNECTION, referrer);
        }
        query.put("slot", String.valueOf(params.getSlotId()));
        query.put(FORMATS, ArrayUtils.toString(params.getFormats().toArray(new String[0])));
        if (params.getPadId() != null) {
            query.put(PAD_ID, params.getPadId());
        }
        StringBuilder result = new StringBuilder(url);
        for (Map.Entry<String, String> entry : query.entrySet()) {
            result.append(result.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    @Override
    public void execute(Context context, String referrer) {
        super.execute(context, referrer);
        db = null;
        error = null;
        HttpURLConnection connection = null;
        try {
            String finalUrl = getFinalUrl(context, referrer);
            Tracer.d("send ad request: " + finalUrl);
            connection = (HttpURLConnection) new URL(finalUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error = "ad server answered " + code;
                onExecute(false);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            try {
                db = new AdmanDB(new JSONObject(body.toString("UTF-8")), params.getCachePeriod());
            } catch (JSONException e) {
                error = "invalid ad data: " + e.getMessage();
            }
            onExecute(true);
        } catch (Throwable e) {
            Tracer.d("Error: " + e.getMessage());
            error = String.valueOf(e.getMessage());
            onExecute(false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
