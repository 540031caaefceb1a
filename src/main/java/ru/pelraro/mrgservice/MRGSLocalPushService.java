package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Local pushes: each scheduled push is kept in the library's settings and has an AlarmManager alarm
 * that brings its id to this receiver when due; the receiver shows it like a server push.
 */
public class MRGSLocalPushService extends BroadcastReceiver {
	private static final String KEY = "MRGSLocalPushes";

	private static Context _context = null;

	/** Takes the push delegate and arms again the alarms of the pushes still scheduled. */
	public static void runService(Context context, MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
		_context = context.getApplicationContext();
		MRGSPushNotificationHandler._delegate = delegate;
		for (Object push : getAllLocalPushes())
			schedule(context, (MRGSPushNotification) push);
	}

	private static MRGSMap stored(Context context) {
		String json = context.getSharedPreferences("MRGService", Context.MODE_PRIVATE).getString(KEY, "{}");
		MRGSMap pushes = MRGSJson.mapWithString(json);
		return pushes == null ? new MRGSMap() : pushes;
	}

	private static void store(Context context, MRGSMap pushes) {
		context.getSharedPreferences("MRGService", Context.MODE_PRIVATE).edit().putString(KEY, MRGSJson.stringWithMap(pushes)).apply();
	}

	/** The scheduled pushes (MRGSPushNotification), in the order they were added. */
	public static synchronized MRGSList getAllLocalPushes() {
		MRGSList list = new MRGSList();
		if (_context != null)
			for (Object push : stored(_context).values())
				list.add(MRGSPushNotification.fromMap((MRGSMap) push));
		return list;
	}

	/** Schedules the push for its time; a push with the same id is replaced. */
	public static synchronized void addLocalPush(Context context, MRGSPushNotification push) {
		_context = context.getApplicationContext();
		MRGSMap pushes = stored(context);
		pushes.remove(String.valueOf(push.getId()));
		pushes.put(String.valueOf(push.getId()), push.toMap());
		store(context, pushes);
		schedule(context, push);
	}

	public static synchronized void removeLocalPush(Context context, int id) {
		MRGSMap pushes = stored(context);
		pushes.remove(String.valueOf(id));
		store(context, pushes);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(context, id));
	}

	private static PendingIntent alarm(Context context, int id) {
		Intent intent = new Intent(context, MRGSLocalPushService.class).putExtra("MRGSNotificationId", id);
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void schedule(Context context, MRGSPushNotification push) {
		// The push's time is MRGS server time; the alarm runs on the device clock.
		long at = System.currentTimeMillis() + (push.getTime() - MRGS.timeUnix()) * 1000L;
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, alarm(context, push.getId()));
	}

	/** A due push: it leaves the list, the delegate hears of it and, with the app in the background, it is shown. */
	@Override
	public void onReceive(Context context, Intent intent) {
		MRGService.wake(context);
		int id = intent.getIntExtra("MRGSNotificationId", 0);
		MRGSMap map;
		synchronized (MRGSLocalPushService.class) {
			MRGSMap pushes = stored(context);
			map = (MRGSMap) pushes.remove(String.valueOf(id));
			store(context, pushes);
		}
		if (map == null)
			return;
		String title = MRGSApplication.instance().getApplicationBundleDisplayName(context);
		String msg = (String) map.objectForKey("message");
		if (MRGSPushNotificationHandler._delegate != null)
			MRGSPushNotificationHandler._delegate.receivedNotification(id, title, msg, true);
		if (MRGService.instance()._isAppActive)
			return;

		Intent click = new Intent(context, MRGSGCMActivity.class).putExtra("MRGSNotificationTitle", title).putExtra("MRGSNotificationMessage", msg)
				.putExtra("MRGSNotificationId", id).putExtra("MRGSNotificationLocal", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String icon = MRGService.instance()._pushIcon;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName()))
				.setContentTitle(title).setContentText(msg).setTicker(msg).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}
}
