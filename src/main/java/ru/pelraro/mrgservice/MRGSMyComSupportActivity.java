/*
 * Shows a support page in a full-screen WebView. onCreate reads optional error texts from the
 * launching intent and builds the view, then loadData fetches the page on a background thread from
 * the URL that getUrl assembles out of app, user and device data plus any token stored earlier. On
 * a 200 response with a body, a returned token and notify URL are saved for the current user, and
 * the body is handed to the WebView on the UI thread. A failed fetch or a WebView load error goes
 * to handleError, whose dialog button finishes the activity, and so does any navigation to a URL
 * containing "#close".
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MRGSMyComSupportActivity extends Activity {

    /**
     * Intent extra keys that override the error dialog's message, title and button text; a missing
     * key keeps the matching DEFAULT_ value.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.my.mcsocial.support.error.message";
    public static final String EXTRA_ERROR_TITLE = "com.my.mcsocial.support.error.title";
    public static final String EXTRA_ERROR_BUTTON = "com.my.mcsocial.support.error.button";
    
    /**
     * Sent as the "platform" query parameter on every support request.
     */
    private static final String PLATFORM = "2";
    private static final String PREFERENCE_NAME = "com.my.mcsocial.support_preferences";
    private static final String SUPPORT_URL = "https://dev.support.example/";

    /**
     * Public and non-final, so callers may replace these defaults before the activity starts;
     * extractStringsFromExtras copies them at each onCreate.
     */
    public static String DEFAULT_ERROR_MESSAGE = "Unable to load support page. Check Your internet connection.";
    public static String DEFAULT_ERROR_TITLE = "Connection error";
    public static String DEFAULT_ERROR_BUTTON = "OK";
    
    private String mErrorMessage;
    private String mErrorTitle;
    private String mErrorButton;
    
    private WebView mWebView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Runs before loadData because handleError may show the dialog from these fields as soon
        // as the fetch fails.
        extractStringsFromExtras();
        
        // Android requires window features to be requested before setContentView, so these calls
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        loadData();
    }

    private void extractStringsFromExtras() {
        mErrorMessage = DEFAULT_ERROR_MESSAGE;
        mErrorTitle = DEFAULT_ERROR_TITLE;
        mErrorButton = DEFAULT_ERROR_BUTTON;
        
        // Each override applies only when its key is present; otherwise the default assigned above
        // stays.
        if(getIntent().getExtras() != null) {
            if(getIntent().getExtras().containsKey(EXTRA_ERROR_MESSAGE)) {
                mErrorMessage = getIntent().getStringExtra(EXTRA_ERROR_MESSAGE);
            }
            if(getIntent().getExtras().containsKey(EXTRA_ERROR_TITLE)) {
                mErrorTitle = getIntent().getStringExtra(EXTRA_ERROR_TITLE);
            }
            if(getIntent().getExtras().containsKey(EXTRA_ERROR_BUTTON)) {
                mErrorButton = getIntent().getStringExtra(EXTRA_ERROR_BUTTON);
            }
        }
    }

    private void loadData() {
        // The blocking HTTP call runs on a new thread so it never runs on the main thread; each
        // loadData call starts its own thread.
        new Thread(new Runnable() {
            public void run() {
                String url = getUrl();
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    // Only status 200 counts as success and any other status shows the error
                    // dialog; a 200 with no entity changes nothing on screen.
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        if(entity != null) {
                            // The token is saved before the body is read, so it is kept even if
                            // reading the body then throws into the catch below.
                            extractAndSaveToken(response);
                            final String content = getResponseString(entity);
                            final String mimeType = getMimeType(response);
                            // WebView may only be used on the main thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mWebView.loadData(content, mimeType, null);
                                }
                            });
                        }
                    } else {
                        handleError();
                    }
                } catch (Exception e) {
                    handleError();
                } finally {
                    // Runs on success, error status and exception alike, releasing the client's
                    // connections in every case.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    private void handleError() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Blanks the current page so the dialog appears over an empty view.
                mWebView.loadUrl("about:blank");

                AlertDialog.Builder builder = new AlertDialog.Builder(MRGSMyComSupportActivity.this);
                
                builder.setTitle(mErrorTitle);
                builder.setMessage(mErrorMessage);
                // The dialog's only button closes the activity, so every error ends the support
                // screen.
                builder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Reads the body line by line in the default charset and appends "\n" after each line, so
     * "a\r\nb" becomes "a\nb\n".
     */
    private String getResponseString(HttpEntity entity) throws IOException {
        InputStream inputStream = null;
        InputStreamReader rdr = null;
        BufferedReader buffer = null;
        try {
            inputStream = entity.getContent();
            rdr = new InputStreamReader(inputStream);
            buffer = new BufferedReader(rdr);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = buffer.readLine()) != null) {
                builder.append(line + "\n");
            }
            return builder.toString();
        } finally {
            // Closing happens in finally so the streams are released even when readLine throws.
            if(inputStream != null)
                inputStream.close();
            if(rdr != null)
                rdr.close();
            if(buffer != null)
                buffer.close();
        }
    }

    private void extractAndSaveToken(HttpResponse response) throws UnsupportedEncodingException {
        // Nothing is saved unless the token header is present; the notify URL is stored only
        // alongside a token.
        Header tokenHeader = response.getFirstHeader("SupportAuthenticationToken");
        if(tokenHeader != null) {
            Header urlHeader = response.getFirstHeader("SupportTicketNotifyUrl");
            // A missing notify header becomes an empty string; a present one is URL-decoded as
            // UTF-8.
            String notifyUrl = urlHeader != null ? URLDecoder.decode(urlHeader.getValue(), "UTF-8") : "";
            String userId = MRGSUsers.instance().getCurrentUserId();
            // Info is keyed by user id, the same id getUrl uses to look it up, so nothing is
            // stored without one.
            if(userId != null && userId.length() != 0)
                MRGSMyComSupport.saveInfo(this, new MRGSMyComSupport.Info(userId, tokenHeader.getValue(), notifyUrl));
        }
    }

    private String getUrl() {
        Uri.Builder builder = Uri.parse(SUPPORT_URL).buildUpon();
        String appId = MRGSApplication.instance()._appId;
        String userId = MRGSUsers.instance().getCurrentUserId();
        String email = MRGSDevice.instance().getGoogleAccountPrimary();
        String deviceId = MRGSDevice.instance().getOpenUDID();
        String language = MRGSDevice.instance().getLanguage();
        // Current Unix time in seconds, sent as "ux".
        long timestamp = new Date().getTime() / 1000;
        
        // A token saved from an earlier response for this user is added first; a null or empty
        // token is left out.
        MRGSMyComSupport.Info info = MRGSMyComSupport.tryGetInfo(this, userId);
        if(info != null) {
            if(info.token != null && info.token.length() > 0) {
                builder.appendQueryParameter("token", info.token);
            }
        }
        builder.appendQueryParameter("projectId", appId);
        builder.appendQueryParameter("projectUserId", userId);
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("deviceId", deviceId);
        builder.appendQueryParameter("platform", PLATFORM);
        builder.appendQueryParameter("lang", language);
        builder.appendQueryParameter("ux", String.valueOf(timestamp));
        
        return builder.build().toString();
    }

    private static String getMimeType(HttpResponse response) {
        Header contentType = response.getFirstHeader("Content-Type");
        // Falls back to HTML in UTF-8 when the response has no Content-Type header.
        return contentType != null ? contentType.getValue() : "text/html; charset=UTF-8";
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // finish() closes the activity, while returning false still lets the WebView load the
            // URL itself.
            if(url.contains("#close")) {
                finish();
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A page load error inside the WebView ends in the same dialog as a failed fetch.
            handleError();
        }
    }
}
