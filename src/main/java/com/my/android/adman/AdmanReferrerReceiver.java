/*
 * Receives a broadcast carrying a "referrer" extra, saves it in the "adman_prefs" preferences with
 * firstStart reset to false, and passes it to AdmanTracker so that the install event is sent again
 * with that referrer.
 */
package com.my.android.adman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public final class AdmanReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Bundle extras = intent.getExtras();
        String referrer = extras != null ? extras.getString("referrer") : null;

        Log.d("adman", "referrer:" + referrer);

        if (referrer != null) {
            // Locks on AdmanTracker.class, the monitor its synchronized static methods use, so
            // this write cannot interleave with tracker init or its result handling.
            synchronized (AdmanTracker.class) {
                SharedPreferences preferences = context.getSharedPreferences("adman_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("referrer", referrer);
                editor.putBoolean("firstStart", false);
                // If the tracker is not initialized yet, setReferrer ignores the value, and init
                // later reads it back from these preferences because firstStart is stored as
                // false.
                editor.commit();
                AdmanTracker.setReferrer(referrer);
            }
        }
    }
}
