/*
 * Holds the library version and build strings that MCSocial.init logs.
 */
package com.my.mcsocial;

public class MCSVersion {
    public static final String LIB_VERSION = "0.2.0";
    public static final String LIB_BUILD = "3971";
}
