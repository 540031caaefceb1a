/*
 * Handles GCM callbacks for the MRGS service. getSenderIds uses the configured push project id
 * when one is set. onRegistered queues the registration token, with time zone, test-device flag
 * and language, for MRGSTransferManager to send. onMessage passes the message extras to
 * generateNotification. That method parses the payload, informs the push delegate if one is set,
 * and shows a status-bar entry only while the app is not active.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

public class MRGSGCMIntentService extends GCMBaseIntentService {

    @Override
    protected String[] getSenderIds(Context context) {
        // A null or empty project id falls back to the base class sender ids.
        String projectId = MRGService.instance()._pushProjectId;
        if (projectId != null && projectId.length() > 0) {
            return new String[]{projectId};
        }
        return super.getSenderIds(context);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        MRGSLog.vp("Device registered");
        MRGSLog.vp("registrationId =" + registrationId);
        MRGSMap params2Send = new MRGSMap();
        // The request has a GET part that names the deviceToken action and a POST part that
        // carries the device fields.
        params2Send.put("GET", new MRGSMap("action", "deviceToken"));
        MRGSMap params = new MRGSMap();
        params.addObject("deviceToken", registrationId);
        params.addObject("timeZone", MRGSDevice.instance().getTimeZone());
        params.addObject("testDevice", MRGSDevice.instance().getTestDevice());
        params.addObject("language", MRGSDevice.instance().getLanguage());
        params2Send.put("POST", params);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        MRGSLog.vp("Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        MRGSLog.vp("Received new message");
        generateNotification(context, intent.getExtras());
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        MRGSLog.vp("Received deleted messages notification");
    }

    @Override
    protected void onError(Context context, String errorId) {
        MRGSLog.vp("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        MRGSLog.vp("Received recoverable error: " + errorId);
        // The base class decides whether the failed operation is retried.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    void generateNotification(Context context, Bundle msgBundle) {
        // The aps extra holds JSON with alert and sound keys. ref must be a decimal integer, or
        // parseInt throws; it serves as both the notification id and the pending intent request
        // code.
        MRGSMap msgInfo = MRGSJson.mapWithString(msgBundle.getString("aps"));
        int notifId = Integer.parseInt(msgBundle.getString("ref"));
        // The icon is resolved by the drawable name stored in MRGService _pushIcon; an unknown
        // name gives 0.
        int icon = getResources().getIdentifier(MRGService.instance()._pushIcon, "drawable", context.getPackageName());

        String title = MRGSApplication.instance().getApplicationBundleDisplayName(context);
        String sound = null;
        String msg = null;
        long when = System.currentTimeMillis();

        Object omsg = msgInfo.valueForKey("alert");
        Object osound = msgInfo.valueForKey("sound");
        if (osound != null)
            sound = osound.toString();
        // A missing alert leaves msg null, and it is still passed to the intent, the delegate and
        // the builder.
        if (omsg != null)
            msg = omsg.toString();

        Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
        notificationIntent.putExtra("MRGSNotificationTitle", title);
        notificationIntent.putExtra("MRGSNotificationMessage", msg);
        notificationIntent.putExtra("MRGSNotificationId", notifId);
        // With SINGLE_TOP and CLEAR_TOP, an existing MRGSGCMActivity is brought forward and
        // receives the new extras instead of a second copy being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notifId as the request code with FLAG_UPDATE_CURRENT keeps one pending intent per
        // id and refreshes its extras when the same id arrives again.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Notify handler for received push.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler._delegate;
        if (delegate != null) {
            // The delegate hears about every parsed push, whether or not a status-bar entry
            // follows; the last argument is always false here.
            delegate.receivedNotification(notifId, title, msg, false);
        }

        // Show notification on notification bar only when app is in background
        if (!MRGService.instance()._isAppActive) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setTicker(msg);
            builder.setWhen(when);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            int defaults = 0;
            defaults |= Notification.DEFAULT_VIBRATE;
            if (sound != null) {
                if (sound.equals("default")) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else {
                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                    builder.setSound(soundUri);
                }
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with notifId replaces any earlier notification that had the same ref.
            notificationManager.notify(notifId, builder.build());
        } else {
            MRGSLog.v("App is active. Server push will not be shown.");
        }
    }
}
