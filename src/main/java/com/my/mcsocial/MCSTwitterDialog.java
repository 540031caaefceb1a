/*
 * Runs the OAuth sign-in inside a web view dialog. onCreate builds the layout and starts a
 * background fetch of a request token, and the authorization URL is then loaded on the main
 * thread. WebClient watches for a URL beginning with the callback URL, blanks the page, and
 * exchanges its oauth_verifier for an access token on a background thread. Every outcome ends in
 * dismiss, which is posted to the main thread, and dismiss turns mAccessToken or mError into a
 * single listener call.
 */
package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

class MCSTwitterDialog extends Dialog {

    interface LoginListener {
        void onSuccess(MCSTwitterAuthInfo authInfo);
        void onError(MCSocialException ex);
    }

    /**
     * One shared layout params object that makes the web view fill its parent.
     */
    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    private WebView mWebView;
    private final Twitter mTwitter;
    private final Handler mHandler;
    private AccessToken mAccessToken;
    private MCSocialException mError;
    private LoginListener mListener;

    public MCSTwitterDialog(Context context, String consumerKey, String consumerSecret) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The handler is bound to the main looper, so background steps can load pages and dismiss
        // through it.
        mHandler = new Handler(context.getMainLooper());
        // The same client must serve both OAuth steps, because getOAuthAccessToken(verifier) uses
        // the request token obtained earlier on this instance.
        mTwitter = getSyncTwitter(consumerKey, consumerSecret);
    }

    MCSTwitterDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        setUpWebView(content);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Example: a 1080-pixel-wide display gives 54 pixels of padding on every side.
        int padding = (int)(display.getWidth() * 0.05);
        content.setPadding(padding, padding, padding, padding);
        setContentView(content);

        // Started last, because its result is loaded into mWebView, which must exist by then.
        getRequestToken();
    }

    @Override
    public void dismiss() {
        // The listener is called on the first dismissal only, so a background call that ends
        // after the user closed the dialog reports nothing more. With no token and no recorded
        // error, closing the dialog counts as a user cancel.
        super.dismiss();

        if (mListener != null) {
            LoginListener listener = mListener;
            mListener = null;
            if (mAccessToken != null) {
                MCSTwitterAuthInfo info = MCSTwitterAuthInfo.fromAccessToken(mAccessToken);
                listener.onSuccess(info);
            } else {
                if (mError == null) {
                    mError = new MCSUserCancelException();
                }

                listener.onError(mError);
            }
        }
    }

    private void setUpWebView(ViewGroup parent) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.setLayoutParams(MATCH);
        parent.addView(mWebView);
    }

    private void getRequestToken() {
        MCSThreadUtil.invokeInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    // Passing the callback URL makes the authorization page redirect there, where
                    // WebClient intercepts it.
                    RequestToken rt = mTwitter.getOAuthRequestToken(MCSTwitter.CALLBACK_URL);
                    final String url = rt.getAuthorizationURL();
                    // WebView may only be used on the main thread
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mWebView.loadUrl(url);
                        }
                    });
                } catch (TwitterException ex) {
                    // Recording the error before dismissing makes the listener receive it instead
                    // of a user cancel.
                    mError = MCSocialException.fromTwitter(ex);
                    dismissFromBackground();
                }
            }
        });
    }

    private void getAccessToken(final String url) {
        MCSThreadUtil.invokeInBackground(new Runnable() {

            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                // The verifier is read from the redirect's query string. If it is missing, null is
                // passed to the exchange.
                String verifier = uri.getQueryParameter("oauth_verifier");

                try {
                    mAccessToken = mTwitter.getOAuthAccessToken(verifier);
                } catch (TwitterException ex) {
                    mError = MCSocialException.fromTwitter(ex);
                }

                // Runs whether the exchange succeeded or failed, so dismiss reports one of the
                // two.
                dismissFromBackground();
            }
        });
    }

    private Twitter getSyncTwitter(String consumerKey, String consumerSecret) {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true)
            .setOAuthConsumerKey(consumerKey)
            .setOAuthConsumerSecret(consumerSecret);

        TwitterFactory factory = new TwitterFactory(cb.build());

        return factory.getInstance();
    }

    private void dismissFromBackground() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private class WebClient extends WebViewClient {

        /**
         * Ensures only one exchange starts, even when both hooks below see the same callback URL.
         */
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Returning true for the callback URL keeps the web view from navigating to it.
           return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                // Other pages start loading as usual.
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView webView, String url) {
            boolean handled = true;
            if (!mCallbackProcessed && url.startsWith(MCSTwitter.CALLBACK_URL)) {
                mCallbackProcessed = true;
                // Blanking the page keeps the callback target from being shown while the token
                // exchange runs.
                webView.loadUrl("about:blank");
                getAccessToken(url);
            } else {
                handled = false;
            }

            return handled;
        }
    }
}
