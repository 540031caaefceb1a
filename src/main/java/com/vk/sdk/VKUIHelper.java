/*
 * Keeps the most recently resumed activity in one static field and clears it on destroy only if
 * that activity is still the stored one, so an older activity's destroy cannot wipe a newer one.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity mTopActivity;

    public static void onDestroy(Activity act) {
        if (mTopActivity == act) {
            mTopActivity = null;
        }
    }

    /**
     * @return top activity
     */
    public static Activity getTopActivity() {
        return mTopActivity;
    }

    public static void onResume(Activity act) {
        if (mTopActivity != act) {
            mTopActivity = act;
        }
    }

    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results carrying this request code go to the SDK; all others are ignored.
        if (requestCode == 61992) {
            VKSdk.processActivityResult(resultCode, data);
        }
    }

}
