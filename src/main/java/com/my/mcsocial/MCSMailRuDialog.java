/*
 * Shows a WebView with the OAuth authorize page and waits for it to be redirected to CALLBACK_URL.
 * WebClient catches that redirect once, and getAccessToken parses the tokens from it and dismisses
 * the dialog. dismiss() then reports to the listener, so the listener must be set before the
 * dialog is dismissed.
 */
package com.my.mcsocial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

class MCSMailRuDialog extends Dialog {

    private final String mClientId;
    private WebView mWebView;
    private MCSMailRuAuthInfo mAuthInfo;
    private LoginListener mListener;

    public MCSMailRuDialog(Context context, String clientId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mClientId = clientId;
    }

    MCSMailRuDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setGravity(Gravity.CENTER);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout content = new LinearLayout(this.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        setUpWebView(content);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // The padding is 5% of the display width on every side, e.g. 54 px on a display 1080 px
        // wide.
        int margin = (int) (display.getWidth() * 0.05);
        content.setPadding(margin, margin, margin, margin);
        setContentView(content);

        // Comes last because mWebView exists only after setUpWebView has run.
        requestToken();
    }

    @Override
    public void dismiss() {
        // Any close that goes through dismiss() reports here. Parsed auth info means success; none
        // means the dialog was closed before the redirect, which is reported as
        // MCSUserCancelException.
        super.dismiss();
        if (mListener != null) {
            if (mAuthInfo != null) {
                mListener.onSuccess(mAuthInfo);
            }
            else {
                mListener.onError(new MCSUserCancelException());
            }
        }
    }

    private void requestToken() {
        MCSUrl mcsUrl = new MCSUrl(AUTHORIZE_URL);
        // response_type=token asks for the implicit grant, which puts the tokens in the redirect's
        // fragment for fromSuccessUrl to parse. The redirect_uri must match CALLBACK_URL for
        // WebClient to recognise the redirect.
        mcsUrl.addParam("client_id", mClientId)
                .addParam("response_type", "token")
                .addParam("redirect_uri", CALLBACK_URL)
                .addParam("display", "mobile")
                .addParam("scope", "stream");
        String url = mcsUrl.build();
        mWebView.loadUrl(url);
    }

    private void getAccessToken(String url) {
        mAuthInfo = MCSMailRuAuthInfo.fromSuccessUrl(url);
        dismiss();
    }

    private class WebClient extends WebViewClient {

        /**
         * Set on the first match, because both shouldOverrideUrlLoading and onPageStarted can see
         * the same callback URL. Without it the tokens would be parsed, and dismiss() run, twice.
         */
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            boolean done = false;
            // Matches by prefix, so whatever follows the callback path does not matter. Loading
            // about:blank replaces the callback page. Returning true from shouldOverrideUrlLoading
            // stops the WebView from loading the callback URL itself.
            if (!mCallbackProcessed && url.startsWith(CALLBACK_URL)) {
                mCallbackProcessed = true;
                view.loadUrl("about:blank");
                getAccessToken(url);
                done= true;
            }
            return done;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(ViewGroup parent) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        // JavaScript is turned on for the authorize page, and password saving is turned off.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.setLayoutParams(MATCH);
        parent.addView(mWebView);
    }

    interface LoginListener {
        void onSuccess(MCSMailRuAuthInfo authInfo);
        void onError(MCSocialException ex);
    }

    final private static LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    final private static String AUTHORIZE_URL = "https://connect.pelraro.ru/oauth/authorize";
    final private static String CALLBACK_URL = "http://connect.pelraro.ru/oauth/success.html";

}
