/*
 * Contract for objects that can be torn down and later asked whether they were.
 */
package com.my.android.adman.utils;

public interface Destroyable {

    void destroy();

    boolean isDestroyed();
}
