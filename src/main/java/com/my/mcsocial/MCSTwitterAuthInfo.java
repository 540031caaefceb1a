/*
 * Holds Twitter OAuth credentials and moves them between twitter4j's AccessToken and a private
 * preferences file. Objects come only from load or fromAccessToken. save writes the three fields
 * with a synchronous commit, clear empties the tokens in memory only, and clearSaved wipes the
 * whole file. Calling clear and then save stores empty tokens, so the next load is not valid.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Twitter credentials kept in shared preferences. Fields default to "" when loaded; valid only
 * when the user id, token and token secret are all non-empty.
 */
class MCSTwitterAuthInfo {

    private String mUserId;
    private String mAccessToken;
    private String mTokenSecret;

    private MCSTwitterAuthInfo() {    }

    public String userId() {
        return mUserId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    public boolean isValid() {
        return mAccessToken.length() > 0 && mTokenSecret.length() > 0 && mUserId.length() > 0;
    }

    /**
     * The user id is kept, but the empty tokens make isValid false.
     */
    public void clear() {
        mAccessToken = "";
        mTokenSecret = "";
    }

    public static void clearSaved(Context context) {
        // Removes every key of this preferences file, not just the three used here.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    boolean save(Context context) {
        // Returns false when the commit fails to write.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_ACCESS_TOKEN, mAccessToken)
                .putString(PREF_TOKEN_SECRET, mTokenSecret)
                .putString(PREF_USER_ID, mUserId)
                .commit();
    }

    static MCSTwitterAuthInfo load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSTwitterAuthInfo ai = new MCSTwitterAuthInfo();
        ai.mAccessToken = pref.getString(PREF_ACCESS_TOKEN, "");
        ai.mTokenSecret = pref.getString(PREF_TOKEN_SECRET, "");
        ai.mUserId = pref.getString(PREF_USER_ID, "");
        return ai;
    }

    static MCSTwitterAuthInfo fromAccessToken(AccessToken token) {
        MCSTwitterAuthInfo ai = new MCSTwitterAuthInfo();
        ai.mAccessToken = token.getToken();
        ai.mTokenSecret = token.getTokenSecret();
        // The numeric id is stored as decimal text, so 12345 becomes "12345", which is the form
        // save and load keep.
        ai.mUserId = String.valueOf(token.getUserId());
        return ai;
    }

    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_TOKEN_SECRET = "token_secret";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.twitter";
}
