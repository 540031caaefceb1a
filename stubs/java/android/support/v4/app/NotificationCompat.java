// Stand-in for support-v4's NotificationCompat: Builder hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder mBuilder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
		public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
		public Builder setTicker(CharSequence ticker) { mBuilder.setTicker(ticker); return this; }
		public Builder setWhen(long when) { mBuilder.setWhen(when); return this; }
		public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
		public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound) { mBuilder.setSound(sound); return this; }
		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }

		public Notification build() {
			return mBuilder.build();
		}
	}
}
