/*
 * Derives every server endpoint from one base address by appending a path; e.g. the ad host is the
 * base plus "mobile/".
 */
package com.my.android.adman.net;

/**
 * Addresses of the ad server.
 */
public final class Hosts {

    private static final String HOST = "https://ads.example/";

    /**
     * Private so that no instance is made; only the static methods are used.
     */
    private Hosts() {
    }

    public static String getAdHost() {
        return HOST + "mobile/";
    }

    public static String getTrackerHost() {
        return HOST + "tracker/";
    }

    public static String getRbCounterHost() {
        return HOST + "counter/";
    }

    public static String getLogHost() {
        return HOST + "log/";
    }
}
