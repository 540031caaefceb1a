/*
 * Holds the string ids of the engine types and maps section names to the ad engine that shows
 * them. A fullscreen section maps to the fullscreen engine, and standard or showcase sections map
 * to the webview engine.
 */
package com.my.android.adman.enums;

import java.util.ArrayList;
import java.util.List;

public abstract class Engines {

    public static final String DATA_ENGINE = "dataEngine";

    public static final String ADMAN_ENGINE = "admanEngine";

    public static final String FULLSCREEN_ENGINE = "fullscreenEngine";
    public static final String SHOWCASE_ENGINE = "showcaseEngine";
    public static final String WEBVIEW_ENGINE = "webviewEngine";

    /**
     * Abstract with a private constructor, so the class only holds constants and static helpers.
     */
    private Engines() {
    }

    public static String[] getCoreTypes() {
        return new String[]{ADMAN_ENGINE, DATA_ENGINE};
    }

    public static String[] getAdTypes() {
        return new String[]{WEBVIEW_ENGINE, FULLSCREEN_ENGINE};
    }

    /**
     * The argument must be non-null, since equals is called on it. Any unknown section gives null.
     */
    public static String getAdTypeForSection(String section) {
        if (section.equals(Sections.FULLSCREEN)) {
            return FULLSCREEN_ENGINE;
        }
        if (section.equals(Sections.STANDARD) || section.equals(Sections.SHOWCASE)) {
            return WEBVIEW_ENGINE;
        }
        return null;
    }

    /**
     * Returns at most two ids, fullscreen first. Standard and showcase together add a single
     * webview entry.
     */
    public static ArrayList<String> getAdTypesForSections(List<String> sections) {
        ArrayList<String> engines = new ArrayList<String>();
        if (sections.contains(Sections.FULLSCREEN)) {
            engines.add(FULLSCREEN_ENGINE);
        }
        if (sections.contains(Sections.STANDARD) || sections.contains(Sections.SHOWCASE)) {
            engines.add(WEBVIEW_ENGINE);
        }

        return engines;
    }
}
