package com.my.mcsocial;

import android.accounts.Account;
import android.accounts.AccountManager;

/** The Google accounts on the device. */
public class MCSGoogleAccount {

    /** Names of the device's Google accounts; empty, never null, when there are none. */
    public static String[] getAvailableAccounts() {
        Account[] accounts = AccountManager.get(MCSocial.getAppContext()).getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; ++i) {
            names[i] = accounts[i].name;
        }
        return names;
    }
}
