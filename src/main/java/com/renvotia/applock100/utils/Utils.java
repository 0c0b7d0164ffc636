/*
 * Static helpers, most of which read and write one private SharedPreferences file. Missing keys
 * read back as "", 0 or false. The featured and downloaded theme pairs are the same string store
 * under the caller's key. The class also reports whether a network is connected, keeps at most one
 * wait dialog in a static field, and picks a file name that won't overwrite one already in a
 * folder.
 */
package com.renvotia.applock100.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Preferences of the app (one SharedPreferences file), the stored theme lists, the network state,
 * the wait dialog, and free file names in a folder.
 */
public class Utils {

    private static final String PREF_NAME = "AppLockPreferences";
    private static ProgressDialog waitDialog;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToUserDefaults(Context context, String key, String value) {
        // commit writes synchronously, so a read made right after this returns sees the value.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static String getFromUserDefaults(Context context, String key) {
        // A missing key gives "" rather than null, so callers test for an empty string.
        return getPreferences(context).getString(key, "");
    }

    public static void saveIntToUserDefaults(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static int getIntFromUserDefaults(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveBooleanToUserDefaults(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanFromUserDefaults(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveDownLoadedTheme(Context context, String key, String json) {
        saveToUserDefaults(context, key, json);
    }

    public static String getDownLoadedTheme(Context context, String key) {
        return getFromUserDefaults(context, key);
    }

    public static void saveFeaturedTheme(Context context, String key, String json) {
        saveToUserDefaults(context, key, json);
    }

    public static String getFeaturedTheme(Context context, String key) {
        return getFromUserDefaults(context, key);
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, and that case counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showWaitDialog(Context context) {
        // An earlier dialog is dismissed first, because the static field holds only the latest one
        // and would otherwise lose its reference.
        closeWaitDialog();
        waitDialog = new ProgressDialog(context);
        waitDialog.setMessage("Please wait...");
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    public static void closeWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second close does
        // nothing.
        waitDialog = null;
    }

    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    /**
     * The file for name in folder (a path ending in a separator), so that no file already there is
     * replaced: on a clash it takes the first free n_name beside it.
     */
    public static File freeFile(String folder, String name) {
        // For example, with folder "/x/" and name "a.jpg" it tries /x/a.jpg, then /x/1_a.jpg and
        // /x/2_a.jpg, and returns the first one that doesn't exist.
        File file = new File(folder + name);
        for (int n = 1; file.exists(); n++) {
            file = new File(folder + n + "_" + name);
        }
        return file;
    }
}
