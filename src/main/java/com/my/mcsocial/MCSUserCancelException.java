/*
 * Signals a user cancellation, either with code -1 and a fixed message or wrapping the exception
 * behind it.
 */
package com.my.mcsocial;

/** The user cancelled the operation. */
public class MCSUserCancelException extends MCSocialException {
    MCSUserCancelException() {
        super(-1, "User cancelled the operation");
    }

    MCSUserCancelException(Exception reason) {
        super("User cancelled the operation", reason);
    }
}
