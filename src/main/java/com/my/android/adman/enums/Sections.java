package com.my.android.adman.enums;

/**
 * Section types of the ad data.
 */
public interface Sections {

    String FULLSCREEN = "fullscreen";
    String STANDARD = "standard";
    String SHOWCASE = "showcase";
}
