package com.my.mcsocial;

import android.app.Activity;
import android.os.Bundle;

import com.vk.sdk.VKSdk;

/**
 * Runs VK authorization and finishes. The result reaches the caller once, through the SDK
 * listener of MCSVKontakte, which holds the same callback.
 */
public class MCSVkLoginActivity extends Activity {

    private static final String[] SCOPE = {"friends", "wall", "photos"};

    /** The callback of the login in progress; the SDK listener delivers the result. */
    static MCSocial.LoginCallback loginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKSdk.authorize(SCOPE);
        finish();
    }

    @Override
    protected void onDestroy() {
        loginCallback = null;
        super.onDestroy();
    }
}
