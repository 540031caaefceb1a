/*
 * Hosts the Unity player and connects it to native services. Unity calls the public methods, and
 * results go back later as UnitySendMessage calls through unitySendMessage, which holds them until
 * Unity names its callback object. Startup does the following before Unity's own onCreate runs: in
 * split mode it checks for the OBB expansion file, shows a splash dialog under a wake lock, builds
 * a per-locale currency table, and starts MRGS, the social SDK and a Google Play services client.
 * The activity is also the delegate for billing, push notifications, server data, promo codes and
 * the ad showcase, and it turns their events into string or JSON messages for Unity.
 * GoogleApiWrapper owns the Google client and keeps game files in the Drive root folder; Unity
 * reaches it through the JSON dispatcher held by the requests stub.
 */
package com.my.evolution;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.DriveEvent;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.plus.Plus;
import com.my.mcsocial.MCSAuthInfo;
import com.my.mcsocial.MCSFacebook;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSPost;
import com.my.mcsocial.MCSUser;
import com.my.mcsocial.MCSVKontakte;
import com.my.mcsocial.MCSocial;
import com.my.mcsocial.MCSocialException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import global.utility.AppUtility;
import global.utility.Base64;
import global.utility.ZipFileContentProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSAdman;
import ru.pelraro.mrgservice.MRGSBilling;
import ru.pelraro.mrgservice.MRGSBillingDelegate;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLocalPushService;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSPromoCodes;
import ru.pelraro.mrgservice.MRGSPurchaseItem;
import ru.pelraro.mrgservice.MRGSPushNotification;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler;
import ru.pelraro.mrgservice.MRGSRate;
import ru.pelraro.mrgservice.MRGSSamsungBilling;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;

/**
 * Unity's calls can arrive off the UI thread, so every method here that creates or shows a dialog
 * posts that work with runOnUiThread first.
 */
public class MainActivity extends UnityPlayerActivity 
								 implements MRGSServerData.MRGSServerDataDelegate, 
											MRGSBillingDelegate, 
											MRGSPushNotificationHandler.MRGSPushNotificationDelegate, 
											MRGSPromoCodes.MRGSPromoCodesDelegate,
											MRGSAdman.Delegate 
{
	private static final String  TAG = "MainActivity";
	private static final boolean DEBUG = false;
	/**
	 * This is static so isRunning works without an instance. doCreate sets it and onDestroy clears
	 * it, so an activity that finished early in onCreate never sets it.
	 */
	private static boolean mRunning = false;
	public static boolean isRunning() { return mRunning; }
	private UnityRequestsStub mRequestsStub;
	private GoogleApiWrapper  mGoogleApi;
    /**
     * These are the Google client's connection states, sent to Unity in the "gplus=<n>" message
     * and returned by getGplusAuthorizationStatus. A successful connect reports 1 and then 2.
     */
    public  static int SOCIAL_SIGNIN_STATUS_ANAVAILABLE    = -1;
    public  static int SOCIAL_SIGNIN_STATUS_NOT_CONNECTED  = 0;
    public  static int SOCIAL_SIGNIN_STATUS_CONNECTING     = 1;
    public  static int SOCIAL_SIGNIN_STATUS_CONNECTED      = 2;
    public  static int SOCIAL_SIGNIN_STATUS_SUSPENDED      = 3;
    public  static int SOCIAL_SIGNIN_STATUS_ERROR          = 4;

	/**
	 * This is the Unity GameObject that receives UnitySendMessage calls. While it is null,
	 * messages wait in mPendingCallbacks.
	 */
	private String mUnityCallbackClassName;

	/**
	 * Queued messages in arrival order, sent and emptied by sendPendingCallbacks. They are only
	 * touched under this activity's monitor, through the synchronized methods.
	 */
	private ArrayList<CallbackData>	mPendingCallbacks = new ArrayList<CallbackData>();
	/**
	 * Maps Locale.toString() to the currency symbol and decimal separator that locale shows when
	 * formatting one unit. It is built in doCreate before initMRGS runs.
	 */
	private HashMap<String, CurrencyFormatTrace> mCurrencyFormatTraceMap;
	/**
	 * Limits the forced focus change in onResume to the first resume.
	 */
	private boolean mStartupHackDone = false;

	/**
	 * Values returned by getAdmanStatus: 0 until onLoadComplete runs, then 1 if it reported a
	 * banner and 2 if not.
	 */
	private static final int ADMAN_NOT_INITED 				= 0;
	private static final int ADMAN_INITED_NEW_ITEM 			= 1;
	private static final int ADMAN_INITED_WITHOUT_NEW_ITEM 	= 2;

	public boolean useSingleApk() {
		return mUseSingleApk;
	}
	
	public String getMainObbPath() {		
		return AppUtility.getMainObbPath(this);
	}
	
	public String getPatchObbPath() {		
		return AppUtility.getPatchObbPath(this);
	}

	public String getPackageVersionName() {		
		return AppUtility.getPackageVersionName(this);
	}

	public int getPackageVersionCode() {		
		return AppUtility.getPackageVersionCode(this);
	}	
	
	/**
	 * Kept from onCreate because doCreate passes it to two places: GoogleApiWrapper, which reads a
	 * saved account name from it, and Unity's onCreate.
	 */
	private Bundle mSavedInstanceState = null;
	/**
	 * Read from the launching intent's useSingleApk extra. When it is false, the main OBB must
	 * exist on external storage.
	 */
	private boolean mUseSingleApk = false;
	/**
	 * Set only in split mode, by onCreate. With a single APK it stays false, so playVideo reports
	 * completion at once.
	 */
	private boolean mPatchExists = false;
	
	public String getUDID() {
		String udid = MRGSDevice.instance().getOpenUDID();
		Log.i(TAG, "UDID: " + udid);
		return udid;
	}
	
	public String getCountry() {
		String country = Locale.getDefault().getCountry(); 
		Log.i(TAG, "getCountry: " + country);
    	return country;		
	}

	public String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		Log.i(TAG, "getLanguage: " + language);
    	return language;		
	}
	
	/**
	 * Seconds from MRGS.timeUnix, the same clock that showLocalPush adds its delay to.
	 */
	public int getServerTime() {
		int time = MRGS.timeUnix();
		Log.i(TAG, "getServerTime: " + time);
		return time;
	}
	
	/**
	 * Returns the account chosen by GoogleApiWrapper, which is an empty string when the device has
	 * no Google account. mGoogleApi is null when onCreate finished early.
	 */
	public String getAccountName() {
		String accountName = mGoogleApi.getAccountName();
		Log.i(TAG, "getAccountName: " + accountName);
		return accountName;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		// Fixes the screen to landscape, with the sensor choosing which way round, before Unity's
		// onCreate builds its view.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		mSavedInstanceState = savedInstanceState;
		
		Log.i(TAG, "onCreate, android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.i(TAG, "onCreate, android.os.Build.MODEL: " + Build.MODEL);

		// The launching intent must carry extras, because getExtras() returns null otherwise. A
		// missing key reads as false, which selects split mode.
		mUseSingleApk = getIntent().getExtras().getBoolean("useSingleApk");
		ZipFileContentProvider.packageName = getPackageName();

		Log.i(TAG, "onCreate, mUseSingleApk: " + mUseSingleApk);
		// In split mode the main OBB must already be present, or the activity finishes (after
		// Unity's onCreate, which Android requires). The patch OBB is optional, and mPatchExists
		// alone decides whether playVideo shows anything.
		if(!mUseSingleApk)
		{
			// A null path means external storage is unavailable, and that is handled the same as a
			// missing main OBB.
			String mainPath = AppUtility.getMainObbPath(this);
			if(mainPath == null) {
				Log.e(TAG, "onCreate: external storage is not available.");
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
			
	    	Log.i(TAG, "mainPath: " + mainPath);
		    boolean mainExists = new File(mainPath).exists();
		    if(!mainExists) {
		    	Log.e(TAG, "onCreate: external obb is not downloaded yet.");
		    	super.onCreate(savedInstanceState);
		    	finish();
		    	return;
		    }
		    
		    String patchPath = AppUtility.getPatchObbPath(this);
	    	if(patchPath == null) {
			    // patchPath is null if there is no external storage at the moment; 
			    // in that case PlayMovie calls return immediately.
	    		mPatchExists = false;
				Log.w(TAG, "onCreate: external storage is not available.");
	    	}
	    	else
	    	{
				mPatchExists = new File(patchPath).exists();
				Log.i(TAG, "patchPath: " + patchPath);
				Log.i(TAG, "patchExists: " + mPatchExists);
	    	}
		}

		// In single-APK mode this is reached directly; in split mode only after the main OBB file
		// was found.
		doCreate();
	}
	
	private void doCreate() {

		mRunning = true;

		// Non-null only when the activity is recreated after a configuration change. Its flag says
		// whether the old instance still had the splash up, so a recreation after Unity was ready
		// does not bring the splash back, while a fresh start always shows it.
		MyStateSaver data = (MyStateSaver)getLastNonConfigurationInstance(); 		
		if(data != null) {
			if(data.showSplashScreen)
				showSplashScreen();
		} else {
			showSplashScreen();
		}
		
		// The currency table must exist before billing delivers product prices, because
		// loadProductsDidFinished reads it through findLocale. The stub is created before Unity
		// starts, so getRequestsStub returns it.
		createRequestsStub();
		buildCurrencyFormatTraceMap();

		Log.i(TAG, "doCreate: initializing...");
		initMRGS();
		
		MCSocial.init(getApplicationContext());
		MCSLifecycle.onCreate(this);

		MRGSMetrics.addMetric(362, 1, 0, 1);
		Log.i(TAG, "doCreate: MRGS initialization done.");
			
		// Status changes reach Unity as "gplus=<status>"; for example, String.format gives
		// "gplus=2" once connected. A Drive change reaches Unity as the changed file's title.
		mGoogleApi = new GoogleApiWrapper(mSavedInstanceState, this, 
			new ConnectionStatusCallback() {
			    public void onStatusChanged(int status) {
			    	unitySendMessage("IOSCallSocialAuthorizationStatusChanged", String.format("%s=%d", "gplus", status));			
		    	}
			}
		, new DriveChangeCallback() {
				public void onFileChanged(String fileName) {
				    unitySendMessage("IOSCallDataInIcloudUpdated", fileName);
				}
		});
		// Connecting before Unity's onCreate means status messages can come before Unity sets its
		// callback name, and unitySendMessage queues them until then.
		mGoogleApi.connect();

		Log.i(TAG, "doCreate: just before unity launch.");

		// Unity's onCreate runs last, with the same saved state, after the native services are set
		// up.
		super.onCreate(mSavedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		mRunning = false;

		// Null when onCreate finished early, without the OBB.
		if(mGoogleApi != null)
			mGoogleApi.disconnect();
		// Dismisses any splash or video dialog and releases all three wake locks: splash, video
		// and loading.
		removeSplashScreen();
		removeVideoScreen();
		releaseLoadingWakeLock();
		
		// Stop Samsung IAP
		MRGSSamsungBilling.instance().stop();
		
		super.onDestroy();
	}
	
	/**
	 * In onStart the MRGService and MCSLifecycle hooks run after super. In onStop they run in
	 * reverse order and before super, so both run while the activity is still started.
	 */
	@Override	
	public void onStart() {
	    Log.i(TAG, "onStart");
	    super.onStart();

	    // Set screen name.
		MRGService.instance().sendGAScreen(MainActivity.class.getName());
	    
		// Analytics onStart.
		MRGService.instance().onStart(this);
		MCSLifecycle.onStart(this);
	}
	
	@Override	
	public void onStop() {
	    Log.i(TAG, "onStop");
		MCSLifecycle.onStop(this);
		MRGService.instance().onStop(this);
	    super.onStop();
	}
	
	@Override
	protected void onPause() {
	    Log.i(TAG, "onPause");
	    super.onPause();

	    // Playback pauses with the activity and resumes in onResume. The dialog is null when no
	    // video is showing.
	    if(mVideoDialog != null)
	    	mVideoDialog.pauseVideoPlayback();
	}

	@Override
	protected void onResume() {
	    Log.i(TAG, "onResume");
	    super.onResume();
	    
	    if(!mStartupHackDone) {
	        // Force one window focus change for the Unity player on the first resume.
	        mUnityPlayer.windowFocusChanged(true);
	        mStartupHackDone = true;
	    }
	    
	    if(mVideoDialog != null)
	    	mVideoDialog.resumeVideoPlayback();
	}
	    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every result is passed on. GoogleApiWrapper acts only on its own request code 1001 and
	    // ignores the rest.
	    mGoogleApi.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		Log.i(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);

		super.onWindowFocusChanged(hasFocus);

		// admanStartShow sets mAdmanShown. The first focus gain after that reloads the ad data
		// once and clears the flag; focus losses are ignored.
		if(!hasFocus || !mAdmanShown)
		{
			return;
		}

		Log.d("ADMAN++", "On reload");
		MRGService.instance().admanReload();
		mAdmanShown = false;
	}


	@Override
	public void onBackPressed() {

		Log.i(TAG, "onBackPressed");

		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i(TAG, "onKeyDown(" + keyCode + ", " + event + ")");

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.i(TAG, "onKeyUp(" + keyCode + ", " + event + ")");

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.i(TAG, "onCreateOptionsMenu");

		// Resources are found by name at run time through AppUtility, so the menu "main_menu" and
		// the item id "exit" must exist in the app's resources.
		int menuResourceId = AppUtility.getResourceIdentifier(this, "main_menu", "menu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuResourceId, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i(TAG, "onOptionsItemSelected " + item.getItemId());

		boolean result = false;
		
	    int exitItemResourceId = AppUtility.getResourceIdentifier(this, "exit", "id");
		if(item.getItemId() == exitItemResourceId) {
			finish();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		
		return result;
	}

	@Override
	public void onLowMemory() {

		Log.i(TAG, "onLowMemory");

		super.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		Log.e(TAG, "onSaveInstanceState");

		// Saves the chosen account name; GoogleApiWrapper's constructor reads it back first when
		// the activity is recreated.
		mGoogleApi.onSaveInstanceState(outState);
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(TAG, "onRestoreInstanceState");		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	private void initMRGS() {
		// Passes this activity to MainApplication.initMRGS in all four of its parameters.
		MainApplication.instance().initMRGS(this, this, this, this);
		// Adman events come back to this activity's onLoadComplete and onViewComplete; "More
		// Games!" is the name passed with it.
		MRGService.instance().admanSetDelegateAndName(this, "More Games!");
		
		// With Samsung billing, the install prompt appears only when billing is unavailable and
		// the IAP package is missing. The listener is attached whenever Samsung billing is
		// selected, so SamsungIapListener.onError can prompt again later.
		if(!MRGSBilling.isBillingAvailable(this) && MRGSBilling.getBillingName().equals("samsung") && ! MRGSSamsungBilling.isInstalledIapPackage(this))
			InstallIAPPackage();
		
		if(MRGSBilling.getBillingName().equals("samsung"))
			MRGSSamsungBilling.instance().setIapListener(new SamsungIapListener());
	}

	public void addMetric(int metricId, int value, int level, int objectId) {
		MRGSMetrics.addMetric(metricId, value, level, objectId);
	}

	public void sendUserData(String data) {
	}

	/**
	 * The work is posted to the UI thread and the method returns at once. No result is sent back
	 * to Unity.
	 */
	public void registerOrLoginUserWithId(String userId) {
		
		Log.i(TAG, "registerOrLoginUserWithId, userId: " + userId);				

		final String id = userId;
		runOnUiThread(new Runnable() {		
			public void run() {
				doRegisterOrLoginUserWithId(id);		        
		    }	
		});	
	}

	private void doRegisterOrLoginUserWithId(final String userId) {

		Log.i(TAG, "doRegisterOrLoginUserWithId, userId: " + userId);

		// A null or empty id does nothing.
		if (!TextUtils.isEmpty(userId)) {	
				
			MRGSList registeredUsers = MRGSUsers.instance().getAllUsers();
			
			if (registeredUsers != null) {
				for(int i = 0; i < registeredUsers.size(); i++) {
					MRGSMap user = (MRGSMap)registeredUsers.get(i);
					Log.i(TAG, "doRegisterOrLoginUserWithId: user " + i + ": " + user.objectForKey("userId").toString());				
				}
			}			
			
			// The stored user counts only when exactly one user is registered and its id matches.
			// Zero users, several users or a different id all wipe the list and register userId
			// afresh, so at most one user is kept.
			boolean existUser = registeredUsers != null && registeredUsers.size() == 1 
					&& userId.equals(((MRGSMap)registeredUsers.get(0)).objectForKey("userId").toString());
					
			if (!existUser){
				Log.i(TAG, "doRegisterOrLoginUserWithId: not registered yet");
				MRGSUsers.instance().removeAllUser();
				// Registration counts as successful only when MRGSUsers returns the same id;
				// otherwise the method stops without trying authorization.
				String newRegisteredUserID = MRGSUsers.instance().registerNewUser(userId);
				boolean isRegSucess = userId.equals(newRegisteredUserID);
	    		if(!isRegSucess) {
	    			Log.e(TAG, "doRegisterOrLoginUserWithId, registerNewUser failed");
	    			return;
	    		}    		
			}            
	    
			// Authorization runs for both existing and newly registered users; its result is only
			// logged.
			boolean isAuthSucess = MRGSUsers.instance().authorizationUserWithId(userId);
			
			if(!isAuthSucess) {
				Log.e(TAG, "doRegisterOrLoginUserWithId, authorizationUserWithId failed");
			}
			else
			{
				String currentUser = MRGSUsers.instance().getCurrentUserId();
				Log.i(TAG, "doRegisterOrLoginUserWithId, current user: " + (currentUser != null ? currentUser : "(null)"));
			}
		}
	}

	/**
	 * One queued Unity message: the target method name and its string payload.
	 */
	class CallbackData { public String MethodName, Data; public CallbackData(String methodName, String data) { MethodName = methodName; Data = data; } }
	
	/**
	 * Messages sent before Unity names its callback object are queued in arrival order.
	 * setUnityCallbackClassName flushes them. Setting the name to null again makes later messages
	 * queue again. Both are synchronized, as Unity's thread and the UI thread call them.
	 */
	private synchronized void unitySendMessage(String name, String message) {
		if(mUnityCallbackClassName == null) {
			mPendingCallbacks.add(new CallbackData(name, message));
		} else {
			doUnitySendMessage(name, message);
		}
	}
	
	/**
	 * Only synchronized methods call this, so callers hold the activity's lock and messages leave
	 * in the order they were sent.
	 */
	private void doUnitySendMessage(String name, String message) {
		Log.i(TAG, "doUnitySendMessage: " + name);
		UnityPlayer.UnitySendMessage(mUnityCallbackClassName, name, message);
	}
	
	/**
	 * Sends in queue order using the current callback name, then empties the queue.
	 */
	private void sendPendingCallbacks() {
		for(CallbackData cbData : mPendingCallbacks)
			doUnitySendMessage(cbData.MethodName, cbData.Data);
		mPendingCallbacks.clear();
	}

	public synchronized void setUnityCallbackClassName(String unityCallbackClassName) {
		mUnityCallbackClassName = unityCallbackClassName;
		sendPendingCallbacks();
	}
	
	/**
	 * Held from acquireLoadingWakeLock until releaseLoadingWakeLock or onDestroy. A second acquire
	 * while it is held does nothing, so one release frees it.
	 */
	private PowerManager.WakeLock mLoadingWakeLock;
	
	public void acquireLoadingWakeLock() {
		if(mLoadingWakeLock == null)
		{
			Log.i(TAG, "acquireLoadingWakeLock");
			mLoadingWakeLock = AppUtility.newFullWakeLock(this, TAG + ".loading.WakeLock");
			mLoadingWakeLock.acquire();
		}
	}
	
	public void releaseLoadingWakeLock() {
		if(mLoadingWakeLock != null)
		{
			Log.i(TAG, "releaseLoadingWakeLock");
			mLoadingWakeLock.release();
			mLoadingWakeLock = null;
		}
	}

	private Dialog mSplashDialog;
	private PowerManager.WakeLock mSplashWakeLock;
		
	/**
	 * Each field is set to null after release, so repeated calls do nothing more.
	 */
	private void removeSplashScreen() {
		
		Log.i(TAG, "removeSplashScreen");

	    if (mSplashDialog != null) {
	        mSplashDialog.dismiss();
	        mSplashDialog = null;
	    }

	    if (mSplashWakeLock != null) {
	    	mSplashWakeLock.release();
	    	mSplashWakeLock = null;
	    }
	}
	 
	/**
	 * The wake lock and the dialog are each created only if absent, so a repeated call neither
	 * shows a second dialog nor acquires a second lock.
	 */
	private void showSplashScreen() {

		Log.i(TAG, "showSplashScreen");

		if(mSplashWakeLock == null) {
			mSplashWakeLock = AppUtility.newFullWakeLock(this, TAG + ".showSplashScreen.WakeLock");
			mSplashWakeLock.acquire();
		}
		
		if (mSplashDialog == null) {
			
			int style = AppUtility.getResourceIdentifier(this, "SplashScreen", "style");
			int layout = AppUtility.getResourceIdentifier(this, "splashscreen", "layout");
			
			Log.i(TAG, "styleResourceId: " + style);
			Log.i(TAG, "layoutResourceId: " + layout);
			
			mSplashDialog = new Dialog(this, style);
			mSplashDialog.setContentView(layout);
	    	
			// The user will not be able to cancel it from the back button.
	        mSplashDialog.setCancelable(false);
 
	        mSplashDialog.show();
		}
	}
	
	/**
	 * The Handler is created inside the Runnable that runs on the UI thread, so it posts to the
	 * main looper, and the splash goes away 500 ms later.
	 */
	public void onPresentationInitialized() {

		Log.i(TAG, "onPresentationInitialized");

	    runOnUiThread(
	    	new Runnable() {
				public void run() {
					new Handler().postDelayed(
						new Runnable() {
							public void run() {
								removeSplashScreen();
							}
						}, 500);
				}
			}
		);
	}

	private boolean mAdmanShown = false;

    /**
     * Carries only the splash flag across a configuration change.
     */
    private class MyStateSaver {
    	public boolean showSplashScreen = false;
    }
    
    /**
     * Runs before a configuration-change restart. The splash state is recorded and the splash
     * dismissed here, so neither its dialog nor its wake lock outlives this instance; the new
     * instance's doCreate shows it again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	MyStateSaver data = new MyStateSaver();
    	if(mSplashDialog != null) {
    		data.showSplashScreen = true;
    		removeSplashScreen();
    	}
    	return data;
    }
    
	/**
	 * Non-null while a video dialog is showing. showVideoScreen sets it on the UI thread and
	 * removeVideoScreen clears it.
	 */
	private VideoDialog mVideoDialog;
	/**
	 * Maps a video id to a TreeMap of subtitle entries keyed by start time, built by
	 * setVideoSubtitles. It is null until that method is called.
	 */
	private HashMap mVideoSubtitles;
	private PowerManager.WakeLock mVideoWakeLock;
	
	/**
	 * Without the patch OBB, Unity gets IOSCallPlayMovieFinished at once. Otherwise
	 * VideoCompletion sends it when playback completes.
	 */
	public void playVideo(String videoId) {
		
	    if(!mPatchExists) {
	    	notifyVideoFinished();
	    } else {
		    AppUtility.gc();
		    showVideoScreen(videoId, getScreenRotation());
	    }	
	}

	/**
	 * Returns the display's rotation constant at call time, Surface.ROTATION_0 through
	 * ROTATION_270, which is handed to VideoDialog.
	 */
	private int getScreenRotation() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		return display.getRotation();
	}

	private void removeVideoScreen() {

	 	Log.i(TAG, "removeVideoScreen");

	 	if (mVideoDialog != null) {
	 	  	mVideoDialog.dismiss();
	 	  	mVideoDialog = null;
	 	}

	 	if (mVideoWakeLock != null) {
	 	  	mVideoWakeLock.release();
	 	  	mVideoWakeLock = null;
	 	}
	}

	private void notifyVideoFinished() 
	{
	    unitySendMessage("IOSCallPlayMovieFinished", "");
	}

	/**
	 * The dialog and its wake lock are cleared first, and only then is Unity told the movie
	 * finished.
	 */
	private class VideoCompletion implements MediaPlayer.OnCompletionListener {		
	    public void onCompletion(MediaPlayer mp) {			
		     removeVideoScreen();
		     notifyVideoFinished();
		}
	}
    
    /**
     * Both fields are touched only inside the UI-thread Runnable. A call while a dialog is up
     * leaves the current video playing and changes nothing.
     */
    private void showVideoScreen(final String videoId, final int rotation) {
		
		Log.i(TAG, "showVideoScreen");

	    final Activity activity = this;		
	    runOnUiThread(
			new Runnable() {
				public void run() {
										
					if(mVideoWakeLock == null) {
						mVideoWakeLock = AppUtility.newFullWakeLock(activity, TAG + ".showVideoScreen.WakeLock");
						mVideoWakeLock.acquire();
					}

					if (mVideoDialog == null) {
						TreeMap videoSubs = null;
						
						if(mVideoSubtitles != null)
						{
							// Stays null when no subtitles were given for this video id.
							videoSubs = (TreeMap)mVideoSubtitles.get(videoId);
						}
						
						mVideoDialog = new VideoDialog(activity, new VideoCompletion(), mUseSingleApk, videoId, videoSubs, rotation);

						// The user will be able to cancel it from the back button.
						mVideoDialog.setCancelable(true);	 
						mVideoDialog.show();
					}
				}
			}
		);
	}
		
	public void setVideoSubtitles(String text) {
		mVideoSubtitles = parseVideoSubtitles(text);
	}

	/**
	 * Input is a flat "|||"-separated list in groups of four: video id, start, end, text. For
	 * "intro|||10|||20|||Hi|||intro|||25|||30|||Bye", key "intro" gets a TreeMap with entries at 8
	 * and 23. A trailing group of fewer than four parts is dropped by the loop test. A non-numeric
	 * time throws NumberFormatException out of setVideoSubtitles.
	 */
	private HashMap parseVideoSubtitles(String text) {

		final int TIME_LEN = 4;
		HashMap subsMap = new HashMap(2);
				
		String[] split = text.split("\\|\\|\\|");
		
		for(int i = 0;  i < split.length && i + TIME_LEN - 1 < split.length; i += TIME_LEN) {
			
			String videoId = split[i];
			
			if(!subsMap.containsKey(videoId)) 
				subsMap.put(videoId, new TreeMap());
			
			// Each start time moves 2 earlier and becomes the sort key, so a later entry with the
			// same adjusted start replaces the earlier one.
			int timeBegin = Integer.parseInt(split[i + 1]) - 2;
			int timeEnd = Integer.parseInt(split[i + 2]);
			String text_ = split[i + 3];
			HashMap sub = new HashMap();
			
			sub.put("timeBegin", timeBegin);
			sub.put("timeEnd", timeEnd);
			sub.put("text", text_);						
			
			TreeMap videoSubs = (TreeMap)subsMap.get(videoId);
			videoSubs.put(timeBegin, sub);
		}
		
		return subsMap;
	}
	
	/**
	 * Matching is case-sensitive: only "Facebook" and "Vkontakte" resolve. Any other name gives
	 * null, which callers report as "Invalid network". A null name throws NullPointerException.
	 */
	private MCSocial resolveSocialByName(String socialName) {

		MCSocial social = null;

		if(socialName.equals("Facebook")) {
			social = MCSFacebook.instance();
		}
		else if(socialName.equals("Vkontakte")) {
			social = MCSVKontakte.instance();
		}
		else
		{
			Log.e(TAG, "resolveSocialByName, invalid network: " + socialName);
			social = null;
		}

		return social;
	}

	/**
	 * Authorized here means the SDK returns auth info. A null social counts as not authorized.
	 */
	private boolean isSocialAuthorized(MCSocial social) {
		boolean result = false;
		if(social != null) {
			MCSAuthInfo authInfo = social.getAuthInfo();
			if(authInfo != null)
				result = true;
		}
		return result;
	}

	/**
	 * Builds for example {"socialId":"Facebook","data":"true"}. A null value is sent as an empty
	 * string, and a JSON failure is logged and yields "".
	 */
	private String formatSocialSuccessResponse(String socialName, String fieldName, String fieldValue) {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			json.put("socialId", socialName);
			json.put(fieldName, fieldValue == null ? "" : fieldValue);
			result =  json.toString();
		} catch (Exception ex) {
			Log.e(TAG, "formatSocialSuccessResponse exception: " + ex.toString());
		}
		return result;
	}

	private String formatSocialErrorResponse(String socialName, String actionName, String errorMessage) {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			json.put("socialId", socialName);
			json.put("action", actionName);
			json.put("error", errorMessage);
			result =  json.toString();
		} catch (Exception ex) {
			Log.e(TAG, "formatSocialErrorResponse exception: " + ex.toString());
		}
		return result;
	}

    /**
     * Every social failure goes to Unity's IOSCallNetworkError. The failing action is named inside
     * the JSON, under the keys socialId, action and error.
     */
    private void unitySendSocialNetworkError(String actionName, String socialName, String errorMessage) {
		unitySendMessage("IOSCallNetworkError", formatSocialErrorResponse(socialName, actionName, errorMessage));
    }

    private void unitySendSocialAuthorizationStatus(String actionName, String socialName, MCSocial social) {
		unitySendMessage(actionName, formatSocialSuccessResponse(socialName, "data", isSocialAuthorized(social) ? "true" : "false"));
	}

	/**
	 * Holds the showRateItWindow arguments for the UI-thread Runnable to read.
	 */
	public class RateWindowParameters {
		public String rateUrl;
		public String localizationAlert;
		public String localizationFeedback;
		public boolean showFeedback;

		public RateWindowParameters(
				String inRateUrl,
				String inLocalizationAlert,
				String inLocalizationFeedback,
				boolean inShowFeedback
		) {
			rateUrl = inRateUrl;
			localizationAlert = inLocalizationAlert;
			localizationFeedback = inLocalizationFeedback;
			showFeedback = inShowFeedback;
		}
	}

	public class FeedbackWindowParameters {
		public String localization;
		public boolean isSubject;


		public FeedbackWindowParameters(
				String inLocalization,
				boolean inIsSubject) {
			localization = inLocalization;
			isSubject = inIsSubject;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// plugin gateway exports 

	public void getSocialAuthorization(String name) {
		// If the user is not logged in, this starts the SDK login, and LoginCallback answers
		// IOSCallNetworkAuthorization later. If already logged in, it answers at once with "true"
		// or "false".
		Log.i(TAG, "getSocialAuthorization: " + name);
		MCSocial social = resolveSocialByName(name);		
		if(social == null)
			unitySendSocialNetworkError("IOSCallNetworkAuthorization", name, "Invalid network");
		else {
			if(!social.isLoggedIn())
				social.login(new LoginCallback(name));
			else
				unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorization", name, social);
		}				
	}

	public void logoutCurrentUser(String name) {
		Log.i(TAG, "logoutCurrentUser: " + name);
		MCSocial social = resolveSocialByName(name);		
		if(social != null && social.isLoggedIn())
			social.logout();
		// The cached profile is dropped even for an unknown name or a logged-out network, so the
		// next user query loads it again.
		mSocialUser.remove(name);
	}

	public void getSocialAuthorizationStatus(String name) {
		Log.i(TAG, "getSocialAuthorizationStatus: " + name);
		MCSocial social = resolveSocialByName(name);		
		// For an unknown network name this sends "false" rather than an error, because
		// isSocialAuthorized treats null as not authorized.
		unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorizationStatus", name, social);
	}

	private void sendUnitySocialAccessParam(String methodName, String socialName) {
		MCSocial social = resolveSocialByName(socialName);
		if(social == null)
			unitySendSocialNetworkError(methodName, socialName, "Invalid network");
		else {
			MCSAuthInfo info = social.getAuthInfo();
			if(info == null)
				unitySendSocialNetworkError(methodName, socialName, "Invalid auth info");
			else {
				// The method name picks the field, either the access token or the token secret.
				// Any other name sends an empty value.
				String value = "";
				if(methodName.equals("IOSCallNetworkAccessToken"))
					value = info.accessToken();
				if(methodName.equals("IOSCallNetworkAccessSecret"))
					value = info.tokenSecret();					
				unitySendMessage(methodName, formatSocialSuccessResponse(socialName, "data", value));					
			}						
		}
	}

	public void getSocialAccessToken(String name) {
		Log.i(TAG, "getSocialAccessToken: " + name);
		sendUnitySocialAccessParam("IOSCallNetworkAccessToken", name);
	}

	public void getSocialAccessSecret(String name) {
		Log.i(TAG, "getSocialAccessSecret: " + name);
		sendUnitySocialAccessParam("IOSCallNetworkAccessSecret", name);
	}
	
	/**
	 * Caches profiles by network name; CurrentUserProfileCallback fills it and logoutCurrentUser
	 * removes entries.
	 */
	private HashMap<String, MCSUser> mSocialUser = new HashMap<String, MCSUser>();

	/**
	 * Requests a square avatar one third of the display width; for example, a display 1080 px wide
	 * gives 360x360.
	 */
	private String getUserPictureUrl(MCSUser user) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int size = metrics.widthPixels / 3;
		return user.getAvatarUrl(size, size);
	}

	private void sendUnitySocialUserParam(String methodName, String socialName, MCSocial social, MCSUser user) {
			
			if(social == null)
				unitySendSocialNetworkError(methodName, socialName, "Invalid network");
			else if(user == null)
				unitySendSocialNetworkError(methodName, socialName, "Invalid user");
			else {
				String value = "";
				// The method name picks the field: user id, nickname or avatar URL.
				if(methodName.equals("IOSCallNetworkUserId"))
					value = user.userId();
				if(methodName.equals("IOSCallNetworkUserName"))
					value = user.nick();
				if(methodName.equals("IOSCallNetworkUserPicture"))
					value = getUserPictureUrl(user);
				unitySendMessage(methodName, formatSocialSuccessResponse(socialName, "data", value));					
			}						
	}
	
	/**
	 * The first request for a network loads the profile through CurrentUserProfileCallback, which
	 * fills mSocialUser. Later requests answer from that cache until logoutCurrentUser removes the
	 * entry.
	 */
	private void getCachedOrLoadSocialCurrentUser(String methodName, String socialName) {
		
		MCSocial social = resolveSocialByName(socialName);
		if(social == null)
			unitySendSocialNetworkError(methodName, socialName, "Invalid network");
		else
		{
			MCSUser user = mSocialUser.get(socialName);
			
			if (user != null) {
				sendUnitySocialUserParam(methodName, socialName, social, user);
			} else {				
				social.getCurrentUser(new CurrentUserProfileCallback(methodName, socialName));
			}
		}
	}
		
	public void getSocialUserId(String name) {
		Log.i(TAG, "getSocialUserId: " + name);		
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserId", name);
	}

	public void getSocialUserName(String name) {
		Log.i(TAG, "getSocialUserName: " + name);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserName", name);
	}

	public void getSocialUserPicture(String name) {
		Log.i(TAG, "getSocialUserPicture: " + name);
		getCachedOrLoadSocialCurrentUser("IOSCallNetworkUserPicture", name);
	}

	/**
	 * Produces {"socialId":name,"data":[{"id","name","pic"},...]}. Each friend's name is the full
	 * name, or the nickname when the full name is empty. An empty list gives an empty data array,
	 * and a JSON failure gives "".
	 */
	private String formatUserFriendListResponse(String socialName, List<MCSUser> friends) {
		String result = "";
		try {

			JSONArray array = new JSONArray();
			for(MCSUser user : friends) {					
				String userName = user.fullName();
				if(TextUtils.isEmpty(userName))
					userName = user.nick();
				JSONObject friend = new JSONObject();
				friend.put("id", user.userId());
				friend.put("name", userName);
				friend.put("pic", getUserPictureUrl(user));					
				array.put(friend);
			}
			
			JSONObject json = new JSONObject();
			json.put("socialId", socialName);
			json.put("data", array);
			result = json.toString();
		}
		catch (Exception ex) {
			Log.e(TAG, "formatUserFriendListResponse exception: " + ex.toString());
		}
		return result;			
	}

	/**
	 * Last step of the friends chain; turns the loaded profiles into the JSON list Unity receives.
	 */
	private class FriendListCallback implements MCSocial.UserListCallback {
		
		private String mAction;
		private String mNetwork;
		
		public FriendListCallback(String action, String network) {
			mAction = action;
			mNetwork = network;
		}
		
		public void onSuccess(MCSocial social, List<MCSUser> friends) {			
			unitySendMessage(mAction, formatUserFriendListResponse(mNetwork, friends));			
		}

		public void onError(MCSocial social, MCSocialException exception) {
			unitySendSocialNetworkError(mAction, mNetwork, exception.getDescription());
		}				
	} 

	/**
	 * First step of the friends chain: the id list goes back to the same network's getUsers, so
	 * Unity gets one message after two SDK calls.
	 */
	private class FriendIdsCallback implements MCSocial.UserIdsCallback {
		
		private String mAction;
		private String mNetwork;
				
		public FriendIdsCallback(String action, String network) {
			mAction = action;
			mNetwork = network;
		}
		
		public void onSuccess(MCSocial social, List<String> friendsIds) {			
			social.getUsers(friendsIds, new FriendListCallback(mAction, mNetwork));
		}

		public void onError(MCSocial social, MCSocialException exception) {
			unitySendSocialNetworkError(mAction, mNetwork, exception.getDescription());
		}
		
	} 

	private class CurrentUserProfileCallback implements MCSocial.UserCallback {

		private String mAction;
		private String mNetwork;

		public CurrentUserProfileCallback(String action, String network) {
			mAction = action;
			mNetwork = network;
		}

		public void onSuccess(MCSocial social, MCSUser user) {
			// Caches the profile before answering, so the other user getters for this network
			// reuse it.
			mSocialUser.put(mNetwork, user);
			sendUnitySocialUserParam(mAction, mNetwork, social, user);
		}

		public void onError(MCSocial social, MCSocialException exception) {
			unitySendSocialNetworkError(mAction, mNetwork, exception.getDescription());
		}
	}

	private class LoginCallback implements MCSocial.LoginCallback {

		private String mNetwork;

		public LoginCallback(String network) {
			mNetwork = network;
		}

		public void onSuccess(MCSocial social) {
			unitySendSocialAuthorizationStatus("IOSCallNetworkAuthorization", mNetwork, social);
		}

		public void onError(MCSocial social, MCSocialException exception) {
			unitySendSocialNetworkError("IOSCallNetworkAuthorization", mNetwork, exception.getDescription());
		}
	}
	
	public void getSocialFriendsList(String name) {
		
		Log.i(TAG, "getSocialFriendsList: " + name);

		// Every outcome answers under IOSCallNetworkFriendsList, either as the list or through
		// IOSCallNetworkError.
		String methodName = "IOSCallNetworkFriendsList";
		MCSocial social = resolveSocialByName(name);
		if(social == null)
			unitySendSocialNetworkError(methodName, name, "Invalid network");
		else
			social.getFriendsIds(new FriendIdsCallback(methodName, name));
	}

	public void socialInviteFriends(String name, String title, String message, String redirectUrl) {
		Log.i(TAG, "socialInviteFriends: " + name);
		resolveSocialByName(name);
	}

	/**
	 * Post results are only logged; Unity gets no message.
	 */
	private class PostOnWallCallback implements MCSocial.PostOnWallCallback {
		public void onSuccess(MCSocial social, MCSPost post) {
			Log.i(TAG, "PostOnWallCallback.onSuccess: " + post.postId());
		}

		public void onError(MCSocial social, MCSocialException exception) {	
			Log.e(TAG, "PostOnWallCallback.onError: " + exception.getDescription());
		}		
	}
	
	public void socialPostToWall(String network, String name, String caption, String description, String redirectUrl, String pictureUrl, boolean showDialog) {
		
		Log.i(TAG, "socialPostToWall: " + network);

		// An unknown network is ignored and Unity gets no message.
		MCSocial social = resolveSocialByName(network);
		if(social != null) {
			
			MCSPost post = new MCSPost();
			
			// Unity's description becomes the post message, and the post's own description field
			// is left empty.
			post.message = description;
			post.name = name;
			post.caption = caption;
			post.description = "";
			post.link = redirectUrl;
			post.imageURL = pictureUrl; 
		
			if(showDialog) {
				social.postOnWallDialog(post, new PostOnWallCallback());
			}
			else {
				social.postOnWall(post, new PostOnWallCallback());
			}
		}
	}

	public void getProductsInfo(String productsData) {
		
		Log.i(TAG, "getProductsInfo: " + productsData);
		
		// Product ids arrive joined by "|||"; for example, "gems_small|||gems_big" becomes two
		// ids. Results come back through loadProductsDidFinished.
		ArrayList<String> productIDs = new ArrayList<String>(Arrays.asList(productsData.split("\\|\\|\\|")));
		MRGSBilling.instance().getProductsInfo(productIDs);
	}

	/**
	 * Wall-clock time of the last buyProduct call; closePayment and purchaseFail report the time
	 * elapsed since it.
	 */
	private long mBuyTiming = 0;
	
	public void buyProduct(String productIdentifier) {
		Log.i(TAG, "buyProduct: " + productIdentifier);
		MRGSBilling.instance().buyItem(productIdentifier);
		mBuyTiming = System.currentTimeMillis();
	}

	/**
	 * Expects JSON text that MRGSPurchaseItem.fromJSON accepts. A parse or billing exception is
	 * logged, and Unity gets no reply. The timing is sent only after closePayment returns
	 * normally.
	 */
	public void closePayment(String purchaseObject) {
		
		Log.i(TAG, "closePayment: " + purchaseObject);
		
		try {
            JSONObject json = new JSONObject(purchaseObject);
            MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.fromJSON(json);            
            MRGSBilling.instance().closePayment(purchaseItem);
            
            MRGService.instance().sendGATimings("pays", System.currentTimeMillis()-mBuyTiming, "success", null);
		} catch (Exception ex) {
			Log.e(TAG, "closePayment exception: " + ex.toString());
			ex.printStackTrace();
		}			
	}

	public void restoreTransaction() {
		Log.i(TAG, "restoreTransaction");
		MRGSBilling.instance().restoreTransaction();
	}

	private final Charset Utf8Charset = Charset.forName("UTF-8");

	/**
	 * Turns each store price into a plain number and a currency symbol. For "$1,299.00" and a
	 * locale traced as "$" and ".", the currency parser gives 1299.0, and the default format
	 * without grouping gives "1299". Entries are joined with "|||". A product whose price fits no
	 * locale is left out, and a parse failure sends an empty price and currency.
	 */
	@Override
	public void loadProductsDidFinished(MRGSBilling sender, ArrayList<MRGSPurchaseItem> products) {

		String result = "";

        for (MRGSPurchaseItem item : products) {
        						
			Locale locale = findLocale(item.price);
				
			if(locale == null) {
				Log.e(TAG, "loadProductsDidFinished: invalid price format: " + item.price);
				continue;
			}
				
			String price = ""; 
			String currency = ""; 

			try {
				Log.i(TAG, "item.sku: " + item.sku + ", item.price: " + item.price + ", locale: " + locale.toString());
				double dblPrice = NumberFormat.getCurrencyInstance(locale).parse(item.price).doubleValue();
				NumberFormat nf = NumberFormat.getInstance();
				nf.setGroupingUsed(false);
				price = nf.format(dblPrice);
				currency = getCurrencyFormatTrace(locale).Currency; 
				Log.i(TAG, "Parsed price: " + price + ", currency: " + currency);
			} catch (Exception ex) {
				Log.e(TAG, "loadProductsDidFinished price parse exception: " + ex.toString());
			}
             
			String productData = String.format("productIdentifier=%s|localizedCurrencyCode=%s|price=%s",
					item.sku, 
					currency,
					price);
   			
   			if(!TextUtils.isEmpty(result))
   				result += "|||";
   			result += productData;
        }
                
        unitySendMessage("IOSCallLoadingPaymentsResponce", result);
	}

	@Override
	public void purchaseComplete(MRGSBilling sender, MRGSPurchaseItem item, String subscriptionData) {
		
		// Unity receives the sku and the item's JSON joined by "|||".
		String output = String.format("%s|||%s", item.sku, item.toJSON().toString());
		
		unitySendMessage("IOSCallPaymentSuccessful", output );
	}
	
	/**
	 * FractionDelimiter stays null when a locale's currency format contains neither "1.00" nor
	 * "1,00", and findLocale then accepts any number for that locale.
	 */
	class CurrencyFormatTrace {
		public String Currency;
		public String FractionDelimiter;
	}
	
	private CurrencyFormatTrace getCurrencyFormatTrace(Locale locale) {
		return mCurrencyFormatTraceMap.get(locale.toString());
	}
	
	/**
	 * Formats one unit with each available locale's currency format and strips the number to leave
	 * the symbol: Locale.US gives "$1.00", so Currency is "$" and the delimiter is ".". A form
	 * like "1,00 €" gives "€" and ",". Any other form loses its 1s, 0s, dots and commas and gets
	 * no delimiter. All whitespace is removed at the end.
	 */
	private void buildCurrencyFormatTraceMap() {
		mCurrencyFormatTraceMap = new HashMap<String, CurrencyFormatTrace>();
		for(Locale locale : Locale.getAvailableLocales()) {
			CurrencyFormatTrace trace = new CurrencyFormatTrace();
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
			String currencyTrace = currencyFormat.format(1);			
			if(currencyTrace.indexOf("1.00") >= 0) {
				trace.Currency = currencyTrace.replace("1.00", "");
				trace.FractionDelimiter = ".";
			} else if(currencyTrace.indexOf("1,00") >= 0) {
				trace.Currency = currencyTrace.replace("1,00", "");;
				trace.FractionDelimiter = ",";
			} else {
				trace.Currency = currencyTrace.replace("1", "").replace("0", "").replace(".", "").replace(",", "");
			}
			trace.Currency = trace.Currency.replaceAll("\\s+", "");
			mCurrencyFormatTraceMap.put(locale.toString(), trace);
		}
	}

	/**
	 * Returns the first available locale whose symbol starts or ends the price and whose remaining
	 * number fits. Locales are tried in getAvailableLocales order, so when several share a symbol
	 * the earliest wins. "$4.99" with "$" and "." leaves "4.99", which contains the delimiter and
	 * is accepted. Returns null when no locale fits.
	 */
	private Locale findLocale(String price) {
	    for(Locale locale : Locale.getAvailableLocales()) { 
			try {
		    	CurrencyFormatTrace trace = getCurrencyFormatTrace(locale);
		        if(trace != null) {
		            if(price.startsWith(trace.Currency) || price.endsWith(trace.Currency)) {
		            	// Removes every occurrence of the symbol, not only the prefix or suffix.
		            	String number = price.replace(trace.Currency, "");
		            	number = number.replaceAll("\\s+", "");
		            	// now it can be like "0", "0,0" or "0.0" depending on locale
		            	if(trace.FractionDelimiter == null || number.indexOf(trace.FractionDelimiter) >= 0)
		            		return locale;
		            	try {
		            		Integer.parseInt(number);
		            		return locale;
		            	} catch (NumberFormatException e) {
		            	}
		            }
		        }                
			} catch (Exception e) {
				Log.e(TAG, "findLocale exception: " + e.toString());
			}
	    }
		return null;
	}

	/**
	 * Unity gets only the error text, not the item. The failure is also reported as a timing and
	 * as a handled exception.
	 */
	@Override
	public void purchaseFail(MRGSBilling sender, MRGSPurchaseItem item, String errorMsg) {
		unitySendMessage("IOSCallPaymentFailed", errorMsg);
		MRGService.instance().sendGATimings("pays", System.currentTimeMillis()-mBuyTiming, "fail", null);
		MRGService.sendHandleException(errorMsg, "PurchaseFail");
	}

	private int mAdmanStatus = ADMAN_NOT_INITED;
	
	public void initAdman(String bannerName) {
		Log.i(TAG, "initAdman: " + bannerName);
	}
	
	/**
	 * The flag is set on the UI thread together with the show call, so onWindowFocusChanged, also
	 * on that thread, sees it when focus returns.
	 */
	public void admanStartShow() {
		Log.i(TAG, "admanStartShow");
		runOnUiThread(
				new Runnable() {
					public void run() {
						mAdmanShown = true;
						MRGService.instance().admanStartShow();
					}
				}
				);
	}
	
	public int getAdmanStatus() {
		Log.i(TAG, "getAdmanStatus: " + mAdmanStatus);
		return mAdmanStatus;
	}
	
	public void completeAdManLazyInit() {
		Log.i(TAG, "completeAdManLazyInit");
	}

    /**
     * Exactly one of the two states is set, then Unity gets "true" or "false".
     */
    @Override
	public void onLoadComplete(boolean hasAnyBanner) {
		
    	Log.d("ADMAN++", "onLoadComplete " + hasAnyBanner);
    	
    	if(hasAnyBanner)
			mAdmanStatus = ADMAN_INITED_NEW_ITEM;
    	
    	if(!hasAnyBanner)
    		mAdmanStatus = ADMAN_INITED_WITHOUT_NEW_ITEM;
    	
    	unitySendMessage("IOSCallAdmanLoadBannersDidFinished", hasAnyBanner ? "true" : "false");
	}

	@Override
	public void onViewComplete() {
		Log.d("ADMAN++", "onViewComplete");
	}

    // Return promo code info or error.
    public void createPromoCodeSuccessful(MRGSMap promo) {
    	MRGSLog.vp("promo = " + promo);
    }

    public void promoCodeFailed(String errorMessage) {
    	MRGSLog.vp("error = " + errorMessage);
    }

    // Return list of promo codes info or error.
    public void getAllPromoCodesSuccessful(MRGSList promos) {
    	MRGSLog.vp("promos = " + promos);
    }

    /**
     * Each payload is stored as JSON text. Until Unity calls setIsReadyServerData it stays in
     * mServerDataList; after that, each one is sent at once along with anything still queued.
     */
    @Override
    public void loadServerDataDidFinished(MRGSMap serverData) {
		//Generated bonus was received.
    	MRGSLog.vp("serverData = " + serverData);
    	
    	mServerDataList.add(MRGSJson.stringWithMap(serverData));
    	if (mIsReadyServerData)
    		sendAllServerData();

    }    
    
    @Override
    public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
		//Information about promo banners was received.
    	MRGSLog.vp("promoBanners = " + promoBanners);
    }
    
    private ArrayList <String> mServerDataList = new ArrayList<String>();
    private boolean mIsReadyServerData = false;

    /**
     * Sends the payloads to IOSCallBonusesFromMRGS in arrival order, then empties the list.
     */
    public void sendAllServerData() {
    	
    	for(String serverData : mServerDataList)
			unitySendMessage("IOSCallBonusesFromMRGS", serverData);

		mServerDataList.clear();
    }
    
    /**
     * Setting the flag and flushing delivers the payloads that arrived before Unity was ready.
     * Later ones go out from loadServerDataDidFinished.
     */
    public void setIsReadyServerData() {
    	
    	Log.i(TAG, "setIsReadyServerData");
    	
    	mIsReadyServerData = true;

    	if (mIsReadyServerData)
    		sendAllServerData();
    }
    
    /**
     * Passes Unity's keys string unchanged to MRGSServerData.bonusInformer.
     */
    public void setBonusInformerData(String keys) {
    	Log.i(TAG, "setBonusInformerData: " + keys);
    	MRGSServerData.instance().bonusInformer(keys);
    }
    
    /**
     * Ids are joined with a ";" after each one; for example, ids 3 and 7 give "3;7;". With no
     * pushes the result is an empty string.
     */
    public void getNotificationList() {
    	
    	Log.i(TAG, "getNotificationList");
    	
    	MRGSList list = MRGSLocalPushService.getAllLocalPushes();    	    	
    	String strIdList = "";
    	    	
    	for(Object item : list) {
    		MRGSPushNotification notification = (MRGSPushNotification)item;
    		strIdList += String.format("%s;", notification.getId());
    	}
    	
    	unitySendMessage("IOSCallNotificationList", strIdList);
    }
    
    /**
     * The fire time is the MRGS clock plus afterSeconds; for example, timeUnix 1000 with 60 gives
     * 1060. An id that is not a decimal int is logged and nothing is scheduled.
     */
    public void showLocalPush(String message, String notificationId, int afterSeconds) {
    	
    	Log.i(TAG, "showLocalPush, message: " + message + ", notificationId: " + notificationId + ", afterSeconds: " + afterSeconds);
    	
    	try {    		
    		MRGSPushNotification notification = MRGSPushNotification.create(message, Integer.parseInt(notificationId), MRGS.timeUnix() + afterSeconds);
			MRGSLocalPushService.addLocalPush(this, notification);		
    	} 
    	catch (NumberFormatException ex) {
			Log.e(TAG, "Invalid notificationId format");
    	}    
    }
    
    /**
     * Uses the same integer id rule as showLocalPush; a bad id is logged and nothing is removed.
     */
    public void cancelLocalPush(String notificationId) {    	
    	
    	Log.i(TAG, "cancelLocalPush, notificationId: " + notificationId);
    	
    	try {    		
			MRGSLocalPushService.removeLocalPush(this, Integer.parseInt(notificationId));
    	} 
    	catch (NumberFormatException ex) {
			Log.e(TAG, "Invalid notificationId format");
    	}
    }
    
    @Override
    public void clickOnNotification(int idNotify, String title, String msg, boolean isLocal) {
    	
    	Log.i(TAG, "clickOnNotification");
    	Log.i(TAG, "title = " + title);
    	Log.i(TAG, "msg = " + msg);
    	Log.i(TAG, "notifyId = " + idNotify);
    	Log.i(TAG, "isLocal = " + isLocal);
        
    	// Tell the Unity player that the window has focus.
		mUnityPlayer.windowFocusChanged(true);
    }

    @Override
    public void receivedNotification(int idNotify, String title, String msg, boolean isLocal) {
    	
    	Log.i(TAG, "receivedNotification");
    	Log.i(TAG, "title = " + title);
    	Log.i(TAG, "msg = " + msg);
    	Log.i(TAG, "notifyId = " + idNotify);
    	Log.i(TAG, "isLocal = " + isLocal);
    }
    
    /**
     * Copies the parameters into a holder and builds the dialog on the UI thread.
     */
    public void showRateItWindow(String rateUrl, String localizationAlert, String localizationFeedback, boolean isShowFeedback) {

    	Log.i(TAG, "showRateItWindow, rateUrl: " + rateUrl + ", localizationAlert: " + localizationAlert + ", localizationFeedback: " + localizationFeedback + ", isShowFeedback: " + isShowFeedback);
    	
    	RateWindowParameters params = new RateWindowParameters(rateUrl, localizationAlert, localizationFeedback, isShowFeedback);
		runOnUiThread(
			new Runnable() {
				public void run() {
					doShowRateItWindow(params);				
				}
			}
		);
    }
    
    /**
     * localizationAlert needs at least four "|||" parts: title, rate, feedback and cancel.
     * localizationFeedback needs at least six. A part is applied only if it is longer than one
     * character, so "" or a one-character placeholder keeps the default. The feedback list is
     * applied second, so its first part overrides the alert's feedback button.
     */
    private void doShowRateItWindow(RateWindowParameters params) {
    	MRGSRate rate = MRGSRate.create();
        rate.setRateURL(params.rateUrl);
        
        if(!TextUtils.isEmpty(params.localizationAlert))
        {
        	String[] split = params.localizationAlert.split("\\|\\|\\|");
        	// With three or fewer parts, all of the alert texts are ignored.
        	if(split.length > 3)
        	{
        		String alertTitle = split[0];
        		String alertRateButton = split[1];
        		String alertFeedbackButton = split[2];
        		String alertCancelButton = split[3];
        		
        		if(alertTitle.length() > 1)
            		rate.setAlertTitle(alertTitle);        			
        		
        		if(alertRateButton.length() > 1)
        			rate.setAlertRateButton(alertRateButton);
        			
        		if(alertFeedbackButton.length() > 1)
        			rate.setAlertFeedbackButton(alertFeedbackButton);
        			
        		if(alertCancelButton.length() > 1)
        			rate.setAlertCancelButton(alertCancelButton);        			
        	}
        }

        if(!TextUtils.isEmpty(params.localizationFeedback))
        {
        	String[] split = params.localizationFeedback.split("\\|\\|\\|");
        	if(split.length > 5)
        	{
        		String sendFeedback = split[0];
        		String feedBackTitle = split[1];
        		String feedBackEmailTitle = split[2];
        		String feedBackSubjectTitle = split[3];
        		String feedBackBodyTitle = split[4];
        		String feedBackSendButton = split[5]; 
        		
        		if(sendFeedback.length() > 1)
            		rate.setAlertFeedbackButton(sendFeedback);        		

        		if(feedBackTitle.length() > 1)
            		rate.setFeedBackTitle(feedBackTitle);

        		if(feedBackEmailTitle.length() > 1)
            		rate.setFeedBackEmailTitle(feedBackEmailTitle);

        		if(feedBackSubjectTitle.length() > 1)
            		rate.setFeedBackSubjectTitle(feedBackSubjectTitle);

        		if(feedBackBodyTitle.length() > 1)
            		rate.setFeedBackBodyTitle(feedBackBodyTitle);

        		if(feedBackSendButton.length() > 1)
            		rate.setFeedBackSendButton(feedBackSendButton);        		
        	}
        }
        
        rate.open(params.showFeedback);    	
    }

    public void tapjoyEngagementComplete(String engagementId) {
    }
    
    public void registerCloud() {
    	Log.i(TAG, "registerCloud");
    }
    
	/**
	 * Owns the Google client and its states. connect reports CONNECTING; onConnected reports
	 * CONNECTED; onConnectionSuspended reports SUSPENDED; a failure goes through resolution or an
	 * error dialog. mResolvingError blocks new connects and repeated failure handling until
	 * onActivityResult or the dialog's dismissal clears it. Drive operations fail at once when not
	 * connected and otherwise answer through result callbacks.
	 */
	private class GoogleApiWrapper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	    
		private GoogleApiClient 	mGoogleApiClient;
	    private boolean 			mResolvingError = false;
	    private Activity 			mActivity;
	    private static final int 	REQUEST_RESOLVE_ERROR  = 1001;
		private ConnectionStatusCallback mConnectionStatusCallback;
		private DriveEvent.Listener<ChangeEvent> mDriveChangeListener;
		/**
		 * Holds the last status sent through mConnectionStatusCallback. Every assignment is
		 * reported at once, so Unity and getConnectionStatus agree.
		 */
		private int					mConnectionStatus = SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
		private static final String DIALOG_ERROR = "dialog_error";
		private static final String EXTRA_ACCOUNT_NAME = "account_name";
		private String 				mAccountName;
		
		public GoogleApiWrapper(Bundle savedInstanceState, Activity activity, 
								ConnectionStatusCallback connectionStatusCallback, 
								final DriveChangeCallback driveChangeCallback) {
			
		    mActivity = activity;
			mConnectionStatusCallback = connectionStatusCallback;
			// Drive change events carry only an id. resolve turns it into a title, and empty
			// titles or failures are not passed on.
			mDriveChangeListener = new DriveEvent.Listener<ChangeEvent>() {
				public void onEvent(ChangeEvent event) {
					resolve(event.getDriveId(), new ResolveCallback() {
						public void onSuccess(String fileName) {
							if(!TextUtils.isEmpty(fileName))
								driveChangeCallback.onFileChanged(fileName);
						}
						public void onError(Exception ex) {
							Log.i(TAG, "ResolveCallback error: " + ex);
						}							
					});
				}					
			};	
		    
		    // Account name: saved state first, then the intent extra, then the first Google account.
		    if(savedInstanceState != null)
		    	mAccountName = savedInstanceState.getString(EXTRA_ACCOUNT_NAME);
		    if(mAccountName == null)
		    	mAccountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
		    if(mAccountName == null) {
		    	Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");
			    if(accounts.length == 0) {    			    	
			    	Log.e(TAG, "Must have a Google account installed.");
			    	// With no Google account an empty name is stored, and the client is still
			    	// built with it.
			    	mAccountName = "";
			    } else {
			        mAccountName = accounts[0].name;
			    }
		    }
		    Log.i(TAG, "GoogleApiWrapper: mAccountName: " + mAccountName);
		    
			// Requests Plus and Drive with the login, file and app-folder scopes; connection
			// callbacks come back to this wrapper.
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
	        								.addApi(Plus.API)
	        								.addApi(Drive.API)
	        								.addScope(Plus.SCOPE_PLUS_LOGIN)
	        								.addScope(Drive.SCOPE_FILE)
	        								.addScope(Drive.SCOPE_APPFOLDER)
	        								.setAccountName(mAccountName)
	        								.addConnectionCallbacks(this)
	        								.addOnConnectionFailedListener(this)
	        								.build();
		}
		
		public String getAccountName() {
			return mAccountName;
		}
		
		/**
		 * A call made while resolving, connecting or already connected does nothing and reports
		 * nothing.
		 */
		public void connect() {
		    Log.i(TAG, "GoogleApiWrapper.connect");
			if(!mResolvingError && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
				mConnectionStatus = SOCIAL_SIGNIN_STATUS_CONNECTING;
				mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
				mGoogleApiClient.connect();
			}							
		}
		
		/**
		 * The change listener is removed only while connected, because onConnected is where it was
		 * added.
		 */
		public void disconnect() {
			Log.i(TAG, "GoogleApiWrapper.disconnect");
		    if(mGoogleApiClient.isConnected())
	    		getFolder().removeChangeListener(mGoogleApiClient, mDriveChangeListener);
			mConnectionStatus = SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
			mConnectionStatusCallback.onStatusChanged(mConnectionStatus);			
			mGoogleApiClient.disconnect();
		}
		
		/**
		 * Starts listening for changes in the Drive root folder before reporting CONNECTED.
		 */
		public void onConnected(Bundle connectionHint) {
		    Log.i(TAG, "GoogleApiWrapper.onConnected");
    		getFolder().addChangeListener(mGoogleApiClient, mDriveChangeListener);
			mConnectionStatus = SOCIAL_SIGNIN_STATUS_CONNECTED;
			mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
		}
				
		public void onConnectionSuspended(int cause) {
		    Log.i(TAG, "GoogleApiWrapper.onConnectionSuspended, cause: " + cause);
			mConnectionStatus = SOCIAL_SIGNIN_STATUS_SUSPENDED;
			mConnectionStatusCallback.onStatusChanged(mConnectionStatus);			
		}

		/**
		 * Failures that arrive during a resolution are ignored. If there is a resolution, its
		 * activity opens and the answer returns through onActivityResult with code 1001. If not,
		 * an error dialog opens, and closing it reports ERROR. ERROR is reported at once only when
		 * neither can be started.
		 */
		public void onConnectionFailed(ConnectionResult result) {
		    Log.i(TAG, "GoogleApiWrapper.onConnectionFailed: " + result.toString());
		    if (!mResolvingError) {
		    	if (result.hasResolution()) {
			        try {
			            result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
			            mResolvingError = true;
			        } catch (IntentSender.SendIntentException e) {
			        	Log.e(TAG, "Exception while startResolutionForResult", e);
			        	mConnectionStatus = SOCIAL_SIGNIN_STATUS_ERROR;
			        	mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
			        }
			    } else {
			    	try {
			    		showErrorDialog(result.getErrorCode());
			    		mResolvingError = true;
		        	} catch (Exception ex) {
		        		Log.e(TAG, "Exception while showErrorDialog", ex);
		        		mConnectionStatus = SOCIAL_SIGNIN_STATUS_ERROR;
		        		mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
		        	}
			    }
			}			        
		}

		private void showErrorDialog(int errorCodeInt) {
	    	ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
	        Bundle args = new Bundle();
	        args.putInt(DIALOG_ERROR, errorCodeInt);
	        dialogFragment.setArguments(args);
	        dialogFragment.show(mActivity.getFragmentManager(), "errordialog");
	    }
		
	    /**
	     * Its onDismiss clears the resolving flag, so the next connect can start again.
	     */
	    public class ErrorDialogFragment extends DialogFragment {
	        
	    	public Dialog onCreateDialog(Bundle savedInstanceState) {
	            int errorCode = getArguments().getInt(DIALOG_ERROR);
	            return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), REQUEST_RESOLVE_ERROR);
	        }

	        public void onDismiss(DialogInterface dialog) {
	            mResolvingError = false;				            
                mConnectionStatus = SOCIAL_SIGNIN_STATUS_ERROR;
                mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
	        }
	    }

	    /**
	     * RESULT_OK reconnects unless already connected. RESULT_CANCELED reports NOT_CONNECTED.
	     * Any other code only clears the resolving flag.
	     */
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	
	    	Log.i(TAG, "GoogleApiWrapper.onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

	        if (requestCode == REQUEST_RESOLVE_ERROR) {
	            
	        	mResolvingError = false;
	            
	        	if (resultCode == RESULT_OK) {					
	                if (!mGoogleApiClient.isConnected()) {
	                    mGoogleApiClient.connect();
	                }
	            }
	        
	        	if (resultCode == RESULT_CANCELED) {
	            	mConnectionStatus = SOCIAL_SIGNIN_STATUS_NOT_CONNECTED;
	            	mConnectionStatusCallback.onStatusChanged(mConnectionStatus);
	        	}        	
	        }	        
	    }
	    
	    public void onSaveInstanceState(Bundle outState) {
	    	outState.putString(EXTRA_ACCOUNT_NAME, mAccountName);
	    }

		public int getConnectionStatus() {
			return mConnectionStatus;
		}

		/**
		 * Lists the titles of root-folder children whose title contains prefix, in buffer order.
		 * The titles are copied out before the buffer is closed.
		 */
		public void query(final String prefix, final QueryCallback result) {

			Log.i(TAG, "GoogleApiWrapper.query, prefix: " + prefix);

			if(!mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GoogleApiWrapper.query: not connected");
				result.onError(new Exception("Not connected"));
			} else {				
				Query query = new Query.Builder()
	            	.addFilter(Filters.contains(SearchableField.TITLE, prefix))
	            	.build();
				getFolder().queryChildren(mGoogleApiClient, query)
					.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
					    public void onResult(DriveApi.MetadataBufferResult metaBufferResult) {
							if (!metaBufferResult.getStatus().isSuccess()) {
					        	Log.e(TAG, "GoogleApiWrapper.query, queryChildren failed: " + metaBufferResult.getStatus().toString());
					        	result.onError(new Exception(metaBufferResult.getStatus().toString()));
							} else {
								MetadataBuffer metaBuffer = metaBufferResult.getMetadataBuffer();
								String[] fileNames = new String[metaBuffer.getCount()];		
					            for (int i = 0; i < metaBuffer.getCount(); i++)
					            	fileNames[i] = metaBuffer.get(i).getTitle();
					            Log.i(TAG, "GoogleApiWrapper.query succeeded, fileNames: " + fileNames.toString());
					            result.onSuccess(fileNames);
					            metaBuffer.close();
							}
						}
					});
			}
		}
		
		/**
		 * Looks up a file's title from its id; Drive change events use this.
		 */
		public void resolve(final DriveId id, final ResolveCallback result) {
			
			Log.i(TAG, "GoogleApiWrapper.resolve, id: " + id.toString());
			
			if(!mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GoogleApiWrapper.resolve: not connected");
				result.onError(new Exception("Not connected"));
			} else {
				Drive.DriveApi.getFile(mGoogleApiClient, id)
					.getMetadata(mGoogleApiClient)
						.setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
						    public void onResult(DriveResource.MetadataResult metaResult) {
								if (!metaResult.getStatus().isSuccess()) {
						        	Log.e(TAG, "GoogleApiWrapper.resolve, id: " + id + ", getMetadata failed: " + metaResult.getStatus().toString());
						        	result.onError(new Exception(metaResult.getStatus().toString()));
								} else {
									String fileName = metaResult.getMetadata().getTitle();
						        	Log.i(TAG, "GoogleApiWrapper.resolve succeeded, id: " + id + ", fileName: " + fileName);
						    		result.onSuccess(fileName);
								}
							}
						});
			}
		}
		
		/**
		 * A missing file is reported as an error, whereas write creates the file in that case.
		 */
		public void read(final String fileName, final int bufSize, final ReadCallback result) {

			Log.i(TAG, "GoogleApiWrapper.read, fileName: " + fileName + ", bufSize: " + bufSize);

			if(!mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GoogleApiWrapper.read: not connected");
				result.onError(new Exception("Not connected"));
			} else {			
				openExisting(fileName, new OpenFileCallback() {
					public void onSuccess(final DriveFile driveFile) {
						if(driveFile == null) {
							Log.e(TAG, "GoogleApiWrapper.read file not found, fileName: " + fileName);
							result.onError(new Exception("File not found"));
						} else {
							readExisting(driveFile, bufSize, result);
						}
					}
					public void onError(Exception ex) {
						result.onError(ex);
					}						
				});
			}
		}
		
		/**
		 * Writes the first size bytes under fileName. An existing file with that title is
		 * overwritten; otherwise a new root-folder file is created.
		 */
		public void write(final String fileName, final byte[] bytes, final int size, final WriteCallback result) {
			
			Log.i(TAG, "GoogleApiWrapper.write, fileName: " + fileName + ", size: " + size);
			
			if(!mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GoogleApiWrapper.write: not connected");
				result.onError(new Exception("Not connected"));
			} else {
				openExisting(fileName, new OpenFileCallback() {
					public void onSuccess(final DriveFile driveFile) {
						if(driveFile == null) {
							writeNew(fileName, bytes, size, result);
						} else {
							writeExisting(driveFile, bytes, size, result);
						}						
					}
					public void onError(Exception ex) {
						result.onError(ex);
					}						
				});
			}
		}
		
		public void remove(final String fileName) {
			if(!mGoogleApiClient.isConnected()) {
				Log.e(TAG, "GoogleApiWrapper.remove: not connected");
			}
		}
		
		/**
		 * Finds a root-folder child whose title equals fileName. With several matches the first in
		 * the buffer is used; with none, the callback gets null. A failed status or a null buffer
		 * calls onError.
		 */
		private void openExisting(final String fileName, final OpenFileCallback callback) {

			Log.i(TAG, "GoogleApiWrapper.openExisting, fileName: " + fileName);
			
			Query query = new Query.Builder()
	        	.addFilter(Filters.eq(SearchableField.TITLE, fileName))
	        	.build();
			
			getFolder().queryChildren(mGoogleApiClient, query)
				.setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {					
			    	public void onResult(DriveApi.MetadataBufferResult metaBufferResult) {
			    		
			        	if (!metaBufferResult.getStatus().isSuccess()) {
			        		Log.e(TAG, "GoogleApiWrapper.openExisting, queryChildren failed: " + metaBufferResult.getStatus().toString());
			        		callback.onError(new Exception(metaBufferResult.getStatus().toString()));
			        		return;
			        	}
			        	
			        	MetadataBuffer metaBuffer = metaBufferResult.getMetadataBuffer(); 				            	            	
			        	if(metaBuffer == null) {
			        		Log.e(TAG, "GoogleApiWrapper.openExisting: null MetadataBuffer");
			        		callback.onError(new Exception("null MetadataBuffer"));
			        		return;
			        	}
			        	
			        	if(metaBuffer.getCount() == 0) {
			        		Log.i(TAG, "GoogleApiWrapper.openExisting not found, fileName: " + fileName);
			        		callback.onSuccess(null);
							metaBuffer.close();
			        	} else {
			        		Metadata meta = metaBuffer.get(0);
				        	DriveId id = meta.getDriveId();
				        	Log.i(TAG, "GoogleApiWrapper.openExisting succeeded, fileName: " + fileName + ", id: " + id);
				        	callback.onSuccess(Drive.DriveApi.getFile(mGoogleApiClient, id));
							metaBuffer.close();
			        	}
			        }					    
				});
		}		
		
		/**
		 * Makes one read call for up to bufSize bytes. The callback gets the full bufSize buffer
		 * and the count that the read returned, so callers must rely on that count. Contents are
		 * discarded in finally on both paths.
		 */
		private void readExisting(final DriveFile file, final int bufSize, final ReadCallback result) {

			Log.i(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId());
					
		    file.openContents(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
		    	.setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
				    public void onResult(DriveApi.ContentsResult contentsResult) {
		            
				    	if (!contentsResult.getStatus().isSuccess()) {
		        			Log.e(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", openContents failed: " + contentsResult.getStatus().toString());
		        			result.onError(new Exception(contentsResult.getStatus().toString()));
		        			return;
				    	}
		            
		            	Contents contents = contentsResult.getContents();
		            	byte[] buf = new byte[bufSize];
			            
			            int read;
			            
			            try {
			        		read = contents.getInputStream().read(buf, 0, bufSize);
						} catch (Exception ex) {
		        			Log.e(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", exception: " + ex.toString());
							result.onError(ex);
				            return;
						} finally {
							Drive.DriveApi.discardContents(mGoogleApiClient, contents);
						}
			            
			        	Log.i(TAG, "GoogleApiWrapper.readExisting succeeded, id: " + file.getDriveId() + ", read: " + read);
		            
			        	result.onSuccess(buf, read);
		            }
		            
		        });				    
		}
		
		/**
		 * Creates new contents, writes the bytes, then creates a text/plain file titled fileName
		 * in the root folder. A failure at any step ends the chain with onError.
		 */
		private void writeNew(final String fileName, final byte[] bytes, final int size, final WriteCallback result) {

			Log.i(TAG, "GoogleApiWrapper.writeNewFile, fileName: " + fileName + ", size: " + size);
			
			Drive.DriveApi.newContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
				public void onResult(DriveApi.ContentsResult contentsResult) {
					
			        if (!contentsResult.getStatus().isSuccess()) {
			        	Log.e(TAG, "GoogleApiWrapper.writeNew, fileName: " + fileName + ", newContents failed: " + contentsResult.getStatus().toString());
			        	result.onError(new Exception(contentsResult.getStatus().toString()));
			        	return;
			        }
			        
			        Contents contents = contentsResult.getContents();			        
			        
			        try {
			        	contents.getOutputStream().write(bytes, 0, size);
					} catch (Exception ex) {
						Log.e(TAG, "GoogleApiWrapper.writeNew, fileName: " + fileName + ", exception: " + ex.toString());
						result.onError(ex);
						return;
					}
					
		            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
		                .setTitle(fileName)
		                .setMimeType("text/plain")
		                .build();
		            
		            getFolder().createFile(mGoogleApiClient, changeSet, contents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
		            	public void onResult(DriveFolder.DriveFileResult driveFileResult) {
		            		
			            	if (!driveFileResult.getStatus().isSuccess()) {
			            		Log.e(TAG, "GoogleApiWrapper.writeNew, fileName: " + fileName + ", createFile failed: " + driveFileResult.getStatus().toString());
			            		result.onError(new Exception(driveFileResult.getStatus().toString()));
			            		return;
			            	}
			            	
			            	Log.i(TAG, "GoogleApiWrapper.writeNew succeded, fileName: " + fileName);
			            	result.onSuccess();
		            	}
		            });
		        }
		    });
		}
		
		/**
		 * Opens the file for writing, replaces its data and commits. Success is reported only
		 * after the commit status succeeds.
		 */
		private void writeExisting(final DriveFile file, final byte[] bytes, final int size, final WriteCallback result) {

			Log.i(TAG, "GoogleApiWrapper.writeExisting, id: " + file.getDriveId());
			
		    file.openContents(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null)
		    	.setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
				    public void onResult(DriveApi.ContentsResult contentsResult) {
		            
				    	if (!contentsResult.getStatus().isSuccess()) {
		        			Log.e(TAG, "GoogleApiWrapper.writeExisting, id: " + file.getDriveId() + ", openContents failed: " + contentsResult.getStatus().toString());
		        			result.onError(new Exception(contentsResult.getStatus().toString()));
		        			return;
				    	}
									    	
			            Contents contents = contentsResult.getContents();
			                        	
			            try {
			            	contents.getOutputStream().write(bytes, 0, size);
						} catch (Exception ex) {
		        			Log.e(TAG, "GoogleApiWrapper.writeExisting, id: " + file.getDriveId() + ", exception: " + ex.toString());
							result.onError(ex);
				            return;
						}
			            
			            file.commitAndCloseContents(mGoogleApiClient, contents).setResultCallback(new ResultCallback<Status>() {
			                public void onResult(Status status) {

			                	if (!status.isSuccess()) {
			                		Log.e(TAG, "GoogleApiWrapper.writeExisting, id: " + file.getDriveId() + ", commitAndCloseContents failed: " + status.toString());
			                		result.onError(new Exception(status.toString()));
						            return;
			                	}
			                	
			                	Log.i(TAG, "GoogleApiWrapper.writeExisting succeeded, id: " + file.getDriveId());
			                	result.onSuccess();
			                }
		            
			            });
				    }
				});
		}
		
		/**
		 * Every Drive file here lives in the signed-in account's root folder.
		 */
		private DriveFolder getFolder() {
			return Drive.DriveApi.getRootFolder(mGoogleApiClient);			
		}
	}
	
	/**
	 * WriteGoogleDrive takes fileName, Base64 bytes and size, and answers {}. ReadGoogleDrive
	 * takes fileName and bufSize, and answers {"buf":Base64,"read":n}. QueryGoogleDrive takes
	 * prefix and answers {"fileNames":[...]}. A missing key throws JSONException inside the try
	 * and reaches onError. Any other name gets "Invalid method name".
	 */
	private RequestDispatcher createRequestsDispatcher() {
		return new RequestDispatcher() {			
			public void invoke(String methodName, JSONObject arguments, ResponseCallback result) {

				if(methodName.equals("WriteGoogleDrive")) {
	    		    try {	    		    	
	    		    	String fileName = arguments.getString("fileName");
	    		    	byte[] bytes = Base64.decode(arguments.getString("bytes"));
	    		    	int size = arguments.getInt("size");
	    		    	mGoogleApi.write(fileName, bytes, size, new WriteCallback() {
							@Override
							public void onSuccess() {								
								result.onSuccess(new JSONObject());
							}
							@Override
							public void onError(Exception exception) {
								result.onError(exception);
							}
						});
	    		    } 
	    		    catch(Exception ex) {
	    		    	result.onError(ex);
	    		    }	    		 
	    		} else if(methodName.equals("ReadGoogleDrive")) {
	    		    try {	    		    	
	    		    	String fileName = arguments.getString("fileName");
	    		    	int bufSize = arguments.getInt("bufSize"); 
	    		    	mGoogleApi.read(fileName, bufSize, new ReadCallback() {
							@Override
							public void onSuccess(final byte[] buf, final int read) {
								try
								{
									JSONObject obj = new JSONObject();
		 				 		    // The whole buffer is encoded, including any bytes past the
		 				 		    // read count.
		 				 		    obj.put("buf", Base64.encode(buf));
		 				 		    obj.put("read", read);
		 				 		    result.onSuccess(obj);
		 				 		} 
		 				 		catch (Exception ex) {
		 				 			result.onError(ex);
		 						}
							}						
							@Override
							public void onError(Exception exception) {
								result.onError(exception);
							}
	    		    	});
	    		    } 
	    		    catch(Exception ex) {
	    		    	result.onError(ex);
	    		    }	    		 
	    		} else if(methodName.equals("QueryGoogleDrive")) {
	    		    try {
		    		    String prefix = arguments.getString("prefix");
		    		    mGoogleApi.query(prefix, new QueryCallback() {
							@Override
							public void onSuccess(String[] fileNames) {
			    		    	try {
			 				 		JSONObject obj = new JSONObject();
			 				 		JSONArray arr = new JSONArray();
			 				 		for(int i = 0; i < fileNames.length; i++)
			 				 			arr.put(fileNames[i]);
				 				 	obj.put("fileNames", arr);			 				 		    
			 				 		result.onSuccess(obj);
			 				 	} 
			 				 	catch (Exception ex) {
			 				 		result.onError(ex);
			 					}
							}						
							@Override
							public void onError(Exception exception) {
								result.onError(exception);
							}
	    		    	});
	    		    } 
	    		    catch(Exception ex) {
	    		    	result.onError(ex);
	    		    }
	    		} else {
	    			result.onError(new Exception("Invalid method name"));	    			
	    		}
			}
	    };
	}
	
	/**
	 * Created in doCreate, so it is null before that runs or when onCreate finished early.
	 */
	public UnityRequestsStub getRequestsStub() {
		return mRequestsStub;
	}

	private void createRequestsStub() {		
		mRequestsStub = new UnityRequestsStub(createRequestsDispatcher());
	}

	/**
	 * Returns the SOCIAL_SIGNIN_STATUS value reported most recently.
	 */
	public int getGplusAuthorizationStatus() {
	    return mGoogleApi.getConnectionStatus();
	}

	/**
	 * Tries the Google connection again; ignored while resolving, connecting or already connected.
	 */
	public void getGplusAuthorization() {
	    mGoogleApi.connect();
	}

    public void showFeedbackWindow(String localization, boolean isSubject) {

    	Log.i(TAG, "showFeedbackWindow, localization: " + localization + ", isSubject: " + isSubject);

    	FeedbackWindowParameters params = new FeedbackWindowParameters(localization, isSubject);
		runOnUiThread(
			new Runnable() {
				public void run() {
					doShowFeedbackWindow(params);
				}
			}
		);
    }

    /**
     * Uses the same six-part "|||" list as doShowRateItWindow. With fewer than six parts all
     * defaults stay, and any part of one character or less is skipped.
     */
    public void doShowFeedbackWindow(FeedbackWindowParameters params) {
    	MRGSRate rate = MRGSRate.create();
        rate.setFeedBackSubject(params.isSubject);

        if(!TextUtils.isEmpty(params.localization))
        {
        	String[] split = params.localization.split("\\|\\|\\|");
        	if(split.length > 5)
        	{
        		String sendFeedback = split[0];
        		String feedBackTitle = split[1];
        		String feedBackEmailTitle = split[2];
        		String feedBackSubjectTitle = split[3];
        		String feedBackBodyTitle = split[4];
        		String feedBackSendButton = split[5];

        		if(sendFeedback.length() > 1)
            		rate.setAlertFeedbackButton(sendFeedback);

        		if(feedBackTitle.length() > 1)
            		rate.setFeedBackTitle(feedBackTitle);

        		if(feedBackEmailTitle.length() > 1)
            		rate.setFeedBackEmailTitle(feedBackEmailTitle);

        		if(feedBackSubjectTitle.length() > 1)
            		rate.setFeedBackSubjectTitle(feedBackSubjectTitle);

        		if(feedBackBodyTitle.length() > 1)
            		rate.setFeedBackBodyTitle(feedBackBodyTitle);

        		if(feedBackSendButton.length() > 1)
            		rate.setFeedBackSendButton(feedBackSendButton);
        	}
        }

        rate.showFeedback();
    }

	////////////////////////////////////////////////////////////////////////////////////
	// Callbacks used by GoogleApiWrapper and the requests dispatcher
	
	private abstract class ConnectionStatusCallback
	{
		/**
		 * Receives each SOCIAL_SIGNIN_STATUS value as the wrapper's state changes.
		 */
		public abstract void onStatusChanged(int status);
	}
	
	private abstract class DriveChangeCallback
	{
		/**
		 * Receives the non-empty title of a changed root-folder file.
		 */
		public abstract void onFileChanged(String fileName);
	}
	
	private abstract class WriteCallback
	{
		public abstract void onSuccess();
		public abstract void onError(Exception ex);
	}
	
	private abstract class ReadCallback
	{
		/**
		 * buf holds bufSize bytes, and only the first read of them come from the file.
		 */
		public abstract void onSuccess(byte[] buf, int read);
		public abstract void onError(Exception ex);
	}
	
	private abstract class QueryCallback
	{
		public abstract void onSuccess(String[] fileNames);
		public abstract void onError(Exception ex);
	}
	
	private abstract class ResolveCallback
	{
		public abstract void onSuccess(String fileName);
		public abstract void onError(Exception ex);
	}

	private abstract class OpenFileCallback
	{
		/**
		 * A null driveFile means no root-folder file has that title.
		 */
		public abstract void onSuccess(DriveFile driveFile);
		public abstract void onError(Exception ex);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// SamsungIAP listeners
	private class SamsungIapListener implements MRGSSamsungBilling.IapListener{		
		/**
		 * Prompts to install the IAP package when notExist is false.
		 */
		@Override
		public void onError(boolean notExist, boolean notValid) {
			if ( !notExist )
				InstallIAPPackage();
		}
		//Only for Samsung
		@Override
		public void needUpgrade(final String gotoUrl) {
			// Confirming passes gotoUrl to installOrUpdateIAP; declining only closes the dialog.
			new AlertDialog.Builder(MainActivity.this)
			    .setTitle("\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0")
			    .setMessage("Samsung IAP \u0420\u0405\u0420\u00b5\u0420\u0455\u0420\u00b1\u0421\u2026\u0420\u0455\u0420\u0491\u0420\u0451\u0420\u0458\u0420\u0455 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0421\u040a. \u0420\u045b\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0421\u040a?")
			    .setCancelable(true)
			    .setPositiveButton("\u0420\u201d\u0420\u00b0", new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int id) {
			        	  MRGSSamsungBilling.installOrUpdateIAP(gotoUrl);
			          }
			      })
			      .setNegativeButton("\u0420\u045c\u0420\u00b5\u0421\u201a",
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            }
			          }).show();
		}
	}
	
	/**
	 * Asks before calling MRGSSamsungBilling.installIAP. initMRGS and SamsungIapListener.onError
	 * both call it.
	 */
	private void InstallIAPPackage(){
		new AlertDialog.Builder(this)
        .setTitle("\u0420\u045b\u0421\u20ac\u0420\u0451\u0420\u00b1\u0420\u0454\u0420\u00b0")
        .setMessage("Samsung IAP \u0420\u0405\u0420\u00b5 \u0421\u0453\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405. \u0420\u0408\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0421\u040a?")
        .setCancelable(true)
        .setPositiveButton("\u0420\u201d\u0420\u00b0", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	MRGSSamsungBilling.installIAP();
            }
        })
        .setNegativeButton("\u0420\u045c\u0420\u00b5\u0421\u201a",
          new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
            }).show();		
	}
}
