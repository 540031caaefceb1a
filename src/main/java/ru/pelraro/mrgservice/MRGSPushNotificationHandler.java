package ru.pelraro.mrgservice;

/** Holds the app's delegate for pushes, both server (GCM) and local ones. */
public class MRGSPushNotificationHandler {
	public interface MRGSPushNotificationDelegate {
		/** The user clicked a push's notification. */
		void clickOnNotification(int idNotify, String title, String msg, boolean isLocal);
		/** A push arrived (shown as a notification only while the app is in the background). */
		void receivedNotification(int idNotify, String title, String msg, boolean isLocal);
	}

	static MRGSPushNotificationDelegate _delegate = null;
}
