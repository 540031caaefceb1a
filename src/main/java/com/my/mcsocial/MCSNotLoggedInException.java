package com.my.mcsocial;

/** The operation needs a logged-in user. */
public class MCSNotLoggedInException extends MCSocialException {
    MCSNotLoggedInException() {
        super(-1, "User is not logged in");
    }
}
