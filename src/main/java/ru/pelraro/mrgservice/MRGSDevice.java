package ru.pelraro.mrgservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class MRGSDevice {
	private static MRGSDevice _instance = null;

	public static synchronized MRGSDevice instance() {
		if (_instance == null)
			_instance = new MRGSDevice();
		return _instance;
	}

	private Context context() {
		return MRGService.instance().getContext();
	}

	/** The device's id for MRGS: made once at random and kept in the library's settings. */
	public synchronized String getOpenUDID() {
		String udid = MRGS.getUserDefaults("MRGSOpenUDID", (String) null);
		if (udid == null) {
			udid = MRGS.md5(UUID.randomUUID().toString());
			MRGS.setUserDefaults("MRGSOpenUDID", udid);
		}
		return udid;
	}

	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** 1 on a debuggable build (a developer's test device), else 0. */
	public int getTestDevice() {
		return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The first Google account's name, or "" when there is none or it may not be read. */
	public String getGoogleAccountPrimary() {
		try {
			Account[] accounts = AccountManager.get(context()).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : "";
		} catch (SecurityException ex) {
			return "";
		}
	}
}
