/*
 * Event names for install and install-referrer tracking.
 */
package com.my.android.adman.enums;

public interface TrackerEvents {

    String INSTALL = "install";
    String REFERRER = "install_referrer";
}
