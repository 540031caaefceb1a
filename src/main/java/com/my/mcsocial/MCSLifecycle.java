/*
 * Treats VKUIHelper's top activity as the current one. onCreate and onStart make an activity
 * current through VKUIHelper.onResume. onStop of that same activity clears it through
 * VKUIHelper.onDestroy. Listeners are told of each change.
 */
package com.my.mcsocial;

import android.app.Activity;

import com.vk.sdk.VKUIHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Текущая активность приложения (хранит её VKUIHelper) и слушатели её смены.
 */
public class MCSLifecycle {

    public interface ActivityListener {
        /** The current activity changed; null when none is started. */
        void onActivityChanged(Activity activity);
    }

    /**
     * Copy-on-write lets listeners register during a notification; a listener added then is first
     * told of the next change.
     */
    private static final List<ActivityListener> mListeners = new CopyOnWriteArrayList<ActivityListener>();

    public static void onCreate(Activity activity) { setCurrent(activity); }

    public static void onStart(Activity activity) { setCurrent(activity); }

    /** Only the current activity's stop clears it. */
    public static void onStop(Activity activity) {
        if (VKUIHelper.getTopActivity() == activity) {
            VKUIHelper.onDestroy(activity);
            notifyListeners(null);
        }
    }

    public static Activity currentActivity() { return VKUIHelper.getTopActivity(); }

    public static void registerListener(ActivityListener listener) { mListeners.add(listener); }

    private static void setCurrent(Activity activity) {
        // Calling onCreate and then onStart for one activity notifies listeners only once.
        if (VKUIHelper.getTopActivity() != activity) {
            VKUIHelper.onResume(activity);
            notifyListeners(activity);
        }
    }

    private static void notifyListeners(Activity activity) {
        for (ActivityListener l : mListeners) {
            l.onActivityChanged(activity);
        }
    }
}
