package com.renvotia.applock100.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The name of the first Google account on the device.
 */
public class UserEmailFetcher {

    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
