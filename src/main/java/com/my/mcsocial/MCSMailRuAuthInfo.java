/*
 * Holds one session's user id, access and refresh tokens, and expiration time in seconds since the
 * epoch, and persists them in a private SharedPreferences file. Instances come from load() at
 * startup, from fromSuccessUrl() after the login dialog's redirect, or from fromJSON() after a
 * token refresh. save(), clear() and clearSaved() keep the stored copy in step.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMailRuAuthInfo {

    /**
     * Идентификатор пользователя
     */
    private String mUserId;

    /**
     * Токен доступа к аkaунту
     */
    private String mAccessToken;

    /**
     * Токен обновления данных авторизации
     */
    private String mRefreshToken;

    /**
     * Время окончания действия токена авторизации
     */
    private long mExpirationDate;


    /**
     * Private, so instances come only from the three factories, and each of them sets every field.
     */
    private MCSMailRuAuthInfo() {    }

    /**
     * ID пользователя Mail.Ru
     */
    public String userId() {
        return mUserId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String refreshToken() { return mRefreshToken; }

    public long expirationDate() {
        return mExpirationDate;
    }

    public boolean isValid() {
        // Checks presence only: every string must be non-empty and the expiration positive. The
        // current time is never compared with mExpirationDate.
        boolean valid = (mAccessToken.length() > 0
                && mRefreshToken.length() > 0
                && mUserId.length() > 0
                && mExpirationDate > 0);
        return valid;
    }

    /**
     * Keeps mUserId and resets only the tokens and expiration, which is enough for isValid() to
     * return false.
     */
    public void clear() {
        mAccessToken = "";
        mRefreshToken = "";
        mExpirationDate = 0;
    }

    public static void clearSaved(Context context) {
        // Removes every key in this preference file, not only the four that save() writes.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        pref.edit()
                .clear()
                .commit();
    }

    boolean save(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
        editor.putString(PREF_REFRESH_TOKEN, mRefreshToken);
        editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
        editor.putString(PREF_USER_ID, userId());
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    static MCSMailRuAuthInfo load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSMailRuAuthInfo ai = new MCSMailRuAuthInfo();
        // The defaults of empty strings and 0 keep every field non-null. A fresh install therefore
        // yields info that isValid() rejects, not a null.
        ai.mAccessToken = pref.getString(PREF_ACCESS_TOKEN, "");
        ai.mRefreshToken = pref.getString(PREF_REFRESH_TOKEN, "");
        ai.mExpirationDate = pref.getLong(PREF_EXPIRATION_DATE, 0);
        ai.mUserId = pref.getString(PREF_USER_ID, "");
        return ai;
    }

    static MCSMailRuAuthInfo fromSuccessUrl(String url) {
        // The implicit grant returns its values after '#'. Turning that into '?' lets
        // getQueryParameter read them, e.g. success.html#access_token=a&expires_in=3600 becomes
        // success.html?access_token=a&expires_in=3600.
        Uri params = Uri.parse(url.replace("#", "?"));
        String token = params.getQueryParameter("refresh_token");
        String expires_in = params.getQueryParameter("expires_in");
        String access_token = params.getQueryParameter("access_token");
        String user_id = params.getQueryParameter("x_mailru_vid");

        // expires_in is a lifetime in seconds and becomes an absolute time here: a current time of
        // 1000000 s plus 3600 gives 1003600.
        long expiration = new Date().getTime()/1000 + Long.valueOf(expires_in);

        MCSMailRuAuthInfo authInfo = new MCSMailRuAuthInfo();
        authInfo.mAccessToken = access_token;
        authInfo.mRefreshToken = token;
        authInfo.mExpirationDate = expiration;
        authInfo.mUserId = user_id;
        return authInfo;
    }

    static MCSMailRuAuthInfo fromJSON(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        // getString and getLong throw JSONException when a key is absent, so a refresh reply
        // missing any field fails as a whole.
        String token = params.getString("refresh_token");
        long expires_in = params.getLong("expires_in");
        String access_token = params.getString("access_token");
        String user_id = params.getString("x_mailru_vid");

        long expiration = new Date().getTime()/1000 + expires_in;

        MCSMailRuAuthInfo authInfo = new MCSMailRuAuthInfo();
        authInfo.mAccessToken = access_token;
        authInfo.mRefreshToken = token;
        authInfo.mExpirationDate = expiration;
        authInfo.mUserId = user_id;
        return authInfo;
    }

    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_EXPIRATION_DATE = "expiration_date";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mailru";
}
