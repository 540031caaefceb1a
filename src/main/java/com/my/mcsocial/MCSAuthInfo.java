/*
 * Immutable holder of one social network login: id, token, secret and expiry are set once by the
 * package-private constructor, so only code in this package creates it, and are read through the
 * getters.
 */
package com.my.mcsocial;

/**
 * Данные авторизации в социальной сети. expirationDate: секунды от 1970 года, 0 если неизвестно.
 */
public class MCSAuthInfo {
    private final int mSocialId;
    private final String mAccessToken;
    private final String mTokenSecret;
    /**
     * Multiply by 1000 before passing it to java.util.Date, which takes milliseconds.
     */
    private final long mExpirationDate;

    MCSAuthInfo(int socialId, String accessToken, String tokenSecret, long expirationDate) {
        mSocialId = socialId;
        mAccessToken = accessToken;
        mTokenSecret = tokenSecret;
        mExpirationDate = expirationDate;
    }

    public int socialId() { return mSocialId; }

    public String accessToken() { return mAccessToken; }

    public String tokenSecret() { return mTokenSecret; }

    public long expirationDate() { return mExpirationDate; }
}
