package com.my.mcsocial;

import com.google.android.gms.common.ConnectionResult;

/** The Google client could not connect; the result tells why. */
public class MCSGoogleConnectionException extends MCSocialException {

    private final ConnectionResult mConnectionResult;

    MCSGoogleConnectionException(ConnectionResult result) {
        super(result.getErrorCode(), "Не удалось подключиться к Google Play Services: " + result);
        mConnectionResult = result;
    }

    public ConnectionResult connectionResult() {
        return mConnectionResult;
    }

    /** Google Play services itself is missing, out of date or disabled. */
    public boolean isServiceProblem() {
        int code = mConnectionResult.getErrorCode();
        return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || code == ConnectionResult.SERVICE_DISABLED;
    }
}
