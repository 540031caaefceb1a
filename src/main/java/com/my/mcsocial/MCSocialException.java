/*
 * Exception carrying a numeric code, a description and the underlying exception, with factories
 * that convert Twitter, Facebook and VK SDK errors into it. Code -1 means no code is known.
 * getMessage returns the description, and the underlying exception is kept in mReason rather than
 * passed to super().
 */
package com.my.mcsocial;

import com.facebook.FacebookRequestError;
import com.vk.sdk.api.VKError;

import twitter4j.TwitterException;

/**
 * Базовый класс исключений.
 * Дополняет стандартное исключение полем Code и Description, которые дублируют свойства классов
 * исключений во всех SDK.
 */
public class MCSocialException extends Exception {

    private final int mCode;
    private final String mDescription;
    private final Exception mReason;

    MCSocialException() {
        // No code (-1) and an empty description.
        this(-1, "", null);
    }

    MCSocialException(Exception reason) {
        // The reason's own message becomes the description.
        this(-1, reason.getMessage(), reason);
    }

    MCSocialException(int code, String description) {
        this(code, description, null);
    }

    MCSocialException(String description, Exception reason) {
        this(-1, description, reason);
    }

    MCSocialException(int code, String description, Exception reason) {
        super();
        mCode = code;
        mDescription = description;
        mReason = reason;
    }

    @Override
    public String getMessage() {
        return getDescription();
    }

    public Exception getReason() {
        return mReason;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getCode() {
        return mCode;
    }

    static MCSocialException fromTwitter(TwitterException te) {
        return new MCSocialException(te.getErrorCode(), te.getErrorMessage(), te);
    }

    static MCSocialException fromFacebook(FacebookRequestError error) {
        return new MCSocialException(error.getErrorCode(), error.getErrorMessage(),
                error.getException());
    }

    static MCSocialException fromVKontakte(VKError error) {
        // -101: ошибка, возвращённая API ВКонтакте
        if (error.errorCode == -101 && error.apiError != null) {
            // For an API error, the inner apiError's code and message are used and its reason text
            // is wrapped in a plain Exception; other errors keep the SDK-level code, message and
            // httpError.
            return new MCSocialException(error.apiError.errorCode, error.apiError.errorMessage,
                    new Exception(error.apiError.errorReason));
        }
        return new MCSocialException(error.errorCode, error.errorMessage, error.httpError);
    }
}
