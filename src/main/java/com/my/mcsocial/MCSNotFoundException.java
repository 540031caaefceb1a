package com.my.mcsocial;

/** An object (such as "user") with the given id was not found. */
public class MCSNotFoundException extends MCSocialException {
    MCSNotFoundException(String what, String id) {
        super(-1, String.format("%s %s not found", what, id));
    }
}
