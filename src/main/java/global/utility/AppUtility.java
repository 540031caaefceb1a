/*
 * Static helpers for an Android app. They cover device identifiers, package version data,
 * expansion (OBB) file paths, configuration read from assets, status-bar notifications, network
 * checks, and small stream and string utilities. The identifier methods pass device values through
 * md5, which turns a string into 32 lowercase hex digits. The OBB path methods build on
 * getExpansionFilePath and getPackageVersionCode, so both need mounted external storage and this
 * app's own package info. The class keeps no instance state, only static constants.
 */
package global.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.my.evolution.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpResponse;

public class AppUtility {
	private static String TAG = "AppUtility";
	private static String UNIQUE_ID = "DeviceUniqueIdentifier";
	/**
	 * A single fixed id, so each posted notification replaces the previous one in the status bar
	 * instead of adding another.
	 */
	private static int NOTIFICATION_ID = 1;
	
	public static void gc() {
		System.gc();
	}
	
	/**
	 * Hashes the device id, SIM serial and ANDROID_ID when any of them is available. Otherwise it
	 * returns a random UUID kept in private shared preferences, so later calls get the same value.
	 * A null context gives an empty string.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		String id;
		
		if (context == null) {
			id = "";
		} else {// Return empty string if the context was null for whatever reason
		
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			tmDevice = tm.getDeviceId();
			tmSerial = tm.getSimSerialNumber();
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The stored UUID is used only when all three sources are null; one non-null source is
			// enough for the hash path.
			if (tmDevice == null && tmSerial == null && androidId == null) {
				SharedPreferences sharedPreferences = context.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
				id = sharedPreferences.getString(UNIQUE_ID, null);
				if (id == null) {
					// Generate a unique ID
					id = generateUuid();
					
					// Store the ID for future uses
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString(UNIQUE_ID, id);
					// commit writes synchronously, so the new id is saved before it is returned.
					edit.commit();
				}
			} else {
				// The leading empty string makes this string concatenation, so a null part becomes
				// the text null; e.g. device 123, serial null and id abc hash the string
				// 123nullabc.
				String uniqueString = "" + tmDevice + tmSerial + androidId;
				id = md5(uniqueString);
			}
		}
		return id;
	}

	/**
	 * Hashes the MAC address from the current Wi-Fi connection info. md5 already produces
	 * lowercase hex, so toLowerCase does not change the result.
	 */
	public static String getMacAdressGlobalUniqueIdentifier(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
        WifiInfo info = wifi.getConnectionInfo();
        
        Log.i(TAG, "getMacAdressGlobalUniqueIdentifier: " + info.getMacAddress());
        
		return md5(info.getMacAddress()).toLowerCase();
	}

	/**
	 * Both version getters read the PackageInfo of this app's own package through getPackageInfo.
	 */
	public static int getPackageVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}
	
	public static String getPackageVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}
	
	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns the MD5 digest of s as hex. It returns an empty string when s is null or empty, or
	 * when MD5 is unavailable. getBytes uses the platform default charset.
	 */
	public static String md5(final String s) {
		String result;
		
		if(TextUtils.isEmpty(s)) {
			result = "";
		} else {
			try {
			    // Create MD5 Hash
			    MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			    byte[] array = digest.digest(s.getBytes());
			    StringBuffer hexString = new StringBuffer();
			    for (int i = 0; i < array.length; ++i) {
			      // Masking with 0xFF removes sign extension, and OR-ing 0x100 forces three hex
			      // digits so substring(1,3) keeps two digits with any leading zero; e.g. byte
			      // 0x0A gives 10a, then 0a, and byte -1 gives 1ff, then ff.
			      hexString.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			   }
			    result = hexString.toString();
			} catch(NoSuchAlgorithmException e) {// This should never happen
				Log.e(TAG, "md5 exception: " + e);
				result = "";
			}
		}
		
		return result;
	}

	/**
	 * Creates the wake lock without acquiring it; the caller must acquire and release it.
	 * FULL_WAKE_LOCK keeps the screen and keyboard lit, and ON_AFTER_RELEASE resets the user
	 * activity timer on release, so the screen stays on a little longer.
	 */
	public static PowerManager.WakeLock newFullWakeLock(Context context, String threadName) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, threadName);
	}
	
	/**
	 * Returns the external storage path followed by /Android/obb/ and the package name, or null
	 * when storage is not mounted. The directory is neither checked nor created.
	 */
	public static String getExpansionFilePath(Context context) {
		String filesPath;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			filesPath = null;
		} else {
			File externalStorageLocation = Environment.getExternalStorageDirectory();
			filesPath = externalStorageLocation.getPath();
			filesPath = String.format("%s/Android/obb/%s", filesPath, context.getPackageName());
		}

		return filesPath;
	}

	public static String getMainObbPath(Context context) {
		String filesPath;
		String expansionPath = getExpansionFilePath(context);

		if (expansionPath == null) {
			filesPath = null;
		} else {
			String packageName = context.getPackageName();
			int versionCode = getPackageVersionCode(context);
			// Builds main.<versionCode>.<package>.obb; e.g. version 12 of package a.b gives
			// .../main.12.a.b.obb. A null expansion path yields null here too.
			filesPath = String.format("%s/main.%s.%s.obb", expansionPath, versionCode, packageName);
		}

		return filesPath;
	}

	public static String getPatchObbPath(Context context) {
		String filesPath;
		String expansionPath = getExpansionFilePath(context);

		if (expansionPath == null) {
			filesPath = null;
		} else {
			String packageName = context.getPackageName();
			int versionCode = getPackageVersionCode(context);
			// Same layout as the main file, but with the patch prefix.
			filesPath = String.format("%s/patch.%s.%s.obb", expansionPath, versionCode,
					packageName);
		}

		return filesPath;
	}

	/**
	 * These five flags ignore the context and return constants; only useGoogleServices returns
	 * true.
	 */
	public static boolean useSingleApk(Context context) {
		return false;
	}
	
	public static boolean useAmazonServices(Context context) {
		return false;
	}
	
	public static boolean useGoogleServices(Context context) {
		return true;
	}
	
	public static boolean useIDreamSky(Context context) {
		return false;
	}
	
	public static boolean useGameClub(Context context) {
		return false;
	}
	
	/**
	 * Compares serviceProvider with the first line of the main-service-provider asset. If the
	 * asset cannot be read, sp stays an empty string. If the asset is empty, readLine gives null,
	 * and equals then returns false.
	 */
	private static boolean useServices(Context context, String serviceProvider) {
		String sp = "";
		
		try {
			InputStream inputStream = context.getAssets().open("main-service-provider");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			sp = br.readLine();
		} catch(IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
		}
		
		return serviceProvider.equals(sp);
	}
	
	/**
	 * Returns the first line of the billing-type asset. The result is an empty string when the
	 * asset cannot be opened or read, and null when the asset is empty.
	 */
	public static String billingType(Context context) {
		String bt = "";
		
		try {
			InputStream inputStream = context.getAssets().open("billing-type");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			bt = br.readLine();
		} catch(IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
		}
		
		return bt;
	}
	
	/**
	 * Looks up this app's own package with no extra flags; on NameNotFoundException the result
	 * stays null.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException e) {
		}
		return pInfo;
	}
	
	public static void postNotification(Context context, String message, String title, String ticker) {
	    long when = System.currentTimeMillis();
	    Log.i(TAG, "Push notification received: " + message);

		// A null or empty message posts nothing. A missing title falls back to a fixed string, and
		// a missing ticker falls back to the message text.
		if (message == null || message.length() == 0) {// If message is null or empty, just skip
			// Nothing to do
		} else {
			// If title is null or empty, set it to a default value
			if (title == null || title.length() == 0) {
				title = "Evolution";
			}
			// If ticker is null or empty, set it to a default value
			if (ticker == null || ticker.length() == 0) {
				ticker = message;
			}
			
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

	  		// getIdentifier returns 0 when no drawable named icon_1 exists in this package.
	  		int icon = getResourceIdentifier(context, "icon_1", "drawable");
	  		
		    Notification notification = new Notification(icon, ticker, when);
			
		    Intent notificationIntent = new Intent(context, MainActivity.class);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		    // Fills in the standard title and text layout and attaches the intent that opens
		    // MainActivity when tapped.
		    notification.setLatestEventInfo(context.getApplicationContext(), title, message, contentIntent);
			
		    notificationManager.notify(NOTIFICATION_ID, notification);
		    Log.i(TAG, "Push notification posted to status bar");
		}
	}
	
	/**
	 * Reads the whole response entity as one string; line breaks are lost because
	 * inputStreamToString joins the lines without separators.
	 */
	public static String readResponseBody(HttpResponse response) throws IllegalStateException, IOException {
		return inputStreamToString(response.getEntity().getContent()).toString();
	}
	
	/**
	 * Reads the stream to its end line by line and appends each line without its terminator; e.g.
	 * a\nb yields ab. Decoding uses the default charset.
	 */
	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		String line = "";
		StringBuilder total = new StringBuilder();
		
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		
		// Read response until the end
		while ((line = rd.readLine()) != null) { 
			total.append(line); 
		}
		
		// Return full string
		return total;
	}
	
	/**
	 * Path of the installed APK file itself, taken from the application info.
	 */
	public static String getApkFilePath(Context context) {
		return context.getApplicationInfo().sourceDir;
	}
	
	/**
	 * Checks Wi-Fi, then mobile, then the active network, and stops at the first one that reports
	 * connected. It returns false only when none of the three exists or is connected.
	 */
	public static boolean hasNetworkConnection(Context context) {
		boolean result = true;
		
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         if (wifiNetwork == null || !wifiNetwork.isConnected()) {
             NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
             if (mobileNetwork == null || !mobileNetwork.isConnected()) {
                 NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                 if (activeNetwork == null || !activeNetwork.isConnected()) {
                    result = false;
                 }
             }
         }
         
		return result;
	}
	
	/**
	 * Resolves a resource id by name and type within this app's package; 0 means no match.
	 */
	public static int getResourceIdentifier(Context context, String resourceName, String resourceType) {
		return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Cuts s to at most maxChar characters, and shorter strings come back whole. s must be
	 * non-null and maxChar non-negative, or substring throws.
	 */
	public static String limitString(String s, int maxChar) {
		return s.substring(0, Math.min(s.length(), maxChar));
	}
}
