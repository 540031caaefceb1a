package com.my.mcsocial;

/** A required field of the given data class is empty. */
public class MCSIncompleteDataException extends MCSocialException {
    MCSIncompleteDataException(String className, String fieldName) {
        super(-1, String.format("%s.%s is required", className, fieldName));
    }
}
