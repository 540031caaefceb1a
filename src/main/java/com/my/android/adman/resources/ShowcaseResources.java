/*
 * Keeps the showcase window's title in a static field, with a default until setTitle replaces it;
 * both accessors share the class lock.
 */
package com.my.android.adman.resources;

/**
 * Texts of the showcase window.
 */
public final class ShowcaseResources {

    private static String title = "More games";

    private ShowcaseResources() {
    }

    public static synchronized String getTitle() {
        return title;
    }

    public static synchronized void setTitle(String newTitle) {
        title = newTitle;
    }
}
