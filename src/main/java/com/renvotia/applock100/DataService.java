/*
 * Runs an endless loop on its own thread that finds the app in front about once a second and, when
 * that app is in the locked-package table, starts a lock screen picked by lock type and chosen
 * theme. A lock flag stored in a content provider row, read by getpreferences and written by
 * SavePreferences, marks whether a lock screen is active. The loop sets the flag to 1 when it
 * launches a screen. It clears it to 0 when the launcher or an app outside the table comes to the
 * front, and sends a local MAIN broadcast then. The fields lockedPkg, pkg and newPkg carry state
 * from one round to the next, and the service asks to be started again when destroyed or when its
 * task is removed.
 */
package com.renvotia.applock100;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvotia.applock100.ui.NewFingerScanLockActivity;
import com.renvotia.applock100.ui.NewLogicSystemWindow;
import com.renvotia.applock100.ui.PatternLockActivity;
import com.renvotia.applock100.utils.DataBase;
import com.renvotia.applock100.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataService extends Service {
    private String TAG = "DataService";
    private ActivityManager activityManager;
    /**
     * Both hold the service itself; they are set in onCreate before the polling thread starts, and
     * the thread reads them every round.
     */
    private Context context, mcontext;
    /**
     * pkg is assigned only when a theme package is set, so otherwise it keeps its value from an
     * earlier round; newPkg names the package whose lock screen was last launched, either the
     * theme package or this app's own.
     */
    String pkg, newPkg;
    // The locked app whose lock screen was shown last
    String lockedPkg;

    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("dataservice", "created");
        context = this;
        mcontext = context;
        Log.e(TAG, "Package Name===>" + pkg);
        // A thread is started on each creation of the service, including the one caused by the
        // restart requests below.
        new Thread(new LockerThread()).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("dataservice", "onStartCommand");

        // START_STICKY asks the system to recreate the service after killing it, without
        // redelivering the intent.
        return Service.START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy","dataservice: destroyed");
        // Requesting a start right after destruction is meant to bring polling back when the
        // service is stopped.
        startService(new Intent(DataService.this,DataService.class));
        Log.d("onDestroy","dataservice: starting service");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.d("onDestroy","dataservice: destroyed onTaskRemoved");
        super.onTaskRemoved(rootIntent);

        // Swiping the app from recents also requests a fresh start, for the same reason as in
        // onDestroy.
        startService(new Intent(DataService.this,DataService.class));
        Log.d("onDestroy","dataservice: starting service");
    }

    /**
     * Writes the lock flag by updating column lock on every row of the lock table through the
     * content provider, with no selection; failures are only printed, so the caller cannot tell
     * whether the write happened.
     */
    private void SavePreferences(int myMainValue) {
        try {
            String URL = "content://com.renvotia.applock100.ThemeAppInfo/TblThemeAppInfoLock";
            Uri uri = Uri.parse(URL);
            ContentValues my_content = new ContentValues();
            my_content.put("lock", myMainValue);
            int rowsUpdated = getContentResolver().update(uri, my_content, null, null);
            Log.e(TAG, "Rows Affected==>" + rowsUpdated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the flag into the string "true" or "false" from the second column of the last row; an
     * empty table, a null cursor or an error all give "false", and callers compare ignoring case
     * so "True" and "False" match.
     */
    private String getpreferences() {
        int res = 0;
        String URL = "content://com.renvotia.applock100.ThemeAppInfo/TblThemeAppInfoLock";
        Uri uri = Uri.parse(URL);
        Cursor c = getContentResolver().query(uri, null, null, null, "");

        try {
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        res = c.getInt(1);
                    } while (c.moveToNext());
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res == 1 ? "true" : "false";
    }

    /**
     * Returns a one-element array holding the package of the top activity of the most recent task;
     * it needs activityManager set by the polling thread and at least one task in the list.
     */
    String[] getActivePackagesCompat() {
        final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        final ComponentName componentName = taskInfo.get(0).topActivity;
        final String[] activePackages = new String[1];
        activePackages[0] = componentName.getPackageName();
        return activePackages;
    }

    /**
     * Gathers the packages of every process at foreground importance into a set, so a package
     * shared by several processes appears once; the array order follows the set.
     */
    String[] getActivePackages() {
        final Set<String> activePackages = new HashSet<>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    /**
     * When the two names are equal (case-sensitive, unlike the checks in the loop), clears the
     * lock flag if set, sends a local MAIN broadcast with a some_msg extra and returns true;
     * otherwise it changes nothing and returns false.
     */
    public boolean compareForHomeButton(String homePackagename, String activePackages) {
        boolean current = false;
        if (homePackagename.equals(activePackages)) {
            if (!getpreferences().equalsIgnoreCase("False")) {
                SavePreferences(0);
            }
            current = true;
            Log.e("current home page set", "true");
            Intent i = new Intent("android.intent.action.MAIN").putExtra("some_msg", "I will be sent!");
            LocalBroadcastManager.getInstance(DataService.this).sendBroadcast(i);
        }

        return current;
    }


    /**
     * Holds the polling loop; it runs on the thread started in onCreate and reads and writes the
     * service's fields directly.
     */
    class LockerThread implements Runnable {
        public LockerThread() {
        }

        // Polls the foreground app once a second and shows the lock screen for locked packages.
        // A round that fails is logged and the next one comes a second later.
        @Override
        public void run() {
            for (; ; ) {
                try {
                    // The field is refreshed each round so getActivePackages and
                    // getActivePackagesCompat find it set.
                    activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                    ActivityManager mActivityManager = (ActivityManager) mcontext.getSystemService(ACTIVITY_SERVICE);
                    String mPackageName;
                    // Picks how to read the front package by API level: usage stats from 22
                    // upward, the first running process on 21, and the top task below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                        mPackageName = printForegroundTask();
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        mPackageName = mActivityManager.getRunningAppProcesses().get(0).processName;
                        Log.e("process 20", "" + mPackageName);
                    } else {
                        mPackageName = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                        Log.e("process", "" + mPackageName);
                    }

                    // The default launcher is resolved every round, so a change of launcher is
                    // seen on the next pass.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo resolveInfo = mcontext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    String currentHomePackage = resolveInfo.activityInfo.packageName;

                    // With the launcher in front the flag drops to 0, so coming back to a locked
                    // app later passes the check at the match below and shows the lock screen
                    // again.
                    compareForHomeButton(currentHomePackage, mPackageName);

                    if (getpreferences().equalsIgnoreCase("True")) {

                    }

                    // The locked list is read fresh each round from getapppackage; if opening or
                    // fetching fails the cursor stays null, no package matches and isOtherapp
                    // stays true.
                    DataBase db = null;
                    Cursor cursor = null;
                    try {

                        db = new DataBase(context);
                        db.open();
                        cursor = db.fetchAll("getapppackage");
                        cursor.moveToFirst();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Stays true only when the front package matches no row; it decides after the
                    // pause whether the flag is cleared.
                    boolean isOtherapp = true;
                    if (cursor != null && cursor.getCount() > 0)
                        if (cursor.moveToFirst())
                            do {
                                // Names are matched ignoring case against the packagename column;
                                // a duplicate row launches nothing twice, because the first match
                                // already set the flag and lockedPkg.
                                if (mPackageName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("packagename")))) {
                                    isOtherapp = false;

                                    // Launches only when no lock is marked active or the locked
                                    // app in front differs from the last one; e.g. flag 1 and
                                    // lockedPkg equal to the app means nothing happens, while
                                    // switching straight to a second locked app launches again.
                                    // The flag and lockedPkg change before the is_disable check,
                                    // so a disabled lock still marks the app as handled.
                                    if (getpreferences().equalsIgnoreCase("False") || !mPackageName.equalsIgnoreCase(lockedPkg)) {
                                        SavePreferences(1);
                                        lockedPkg = mPackageName;
                                        Log.e("package name match", mPackageName + "");


                                        if (!Utils.getBooleanFromUserDefaults(DataService.this, "is_disable")) {

                                            // valid_locktype 0 leads to the pattern screens, 1 to
                                            // the screens given valid_password, and any other
                                            // value to the fingerprint screens.
                                            if (Utils.getIntFromUserDefaults(context, "valid_locktype") == 0) {
                                                // An empty theme setting means this app's own
                                                // screen; otherwise the theme package fills both pkg
                                                // and newPkg.
                                                if (Utils.getFromUserDefaults(context, "SelectedThemePackageName").length() == 0) {
                                                    newPkg = "com.renvotia.applock100";
                                                } else {
                                                    pkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                    newPkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                }


                                                PackageManager pm = context.getPackageManager();
                                                boolean isInstalled = isPackageInstalled(pkg, pm);
                                                Log.d(TAG, "IS PACKAGE INSTALLED-" + isInstalled);
                                                // The theme screen is used only when its package is
                                                // installed and newPkg is not this app; an empty
                                                // theme setting sets newPkg to this app, so the
                                                // built-in screen is always chosen then.
                                                if (isInstalled && !newPkg.equalsIgnoreCase("com.renvotia.applock100")) {
                                                    Intent mainIntent = new Intent();
                                                    // The component name is pkg followed by
                                                    // .ThemeActivityPattern; the stored pattern and the
                                                    // locked package name go with the intent.
                                                    mainIntent.setComponent(new ComponentName(pkg, pkg + ".ThemeActivityPattern"));
                                                    // NEW_TASK is needed to start an activity from a
                                                    // service; CLEAR_TOP removes activities above an
                                                    // existing instance of the target.
                                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    mainIntent.putExtra("Packagename", mPackageName);
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putString("Data", "Lock");
                                                    mBundle.putString("password", Utils.getFromUserDefaults(mcontext, "valid_pattern"));
                                                    mainIntent.putExtras(mBundle);
                                                    mcontext.startActivity(mainIntent);
                                                } else {

                                                    // Resetting newPkg to this app lets the check after
                                                    // the pause treat the built-in lock screen as the
                                                    // expected front app.
                                                    newPkg = "com.renvotia.applock100";

                                                    Intent intents = new Intent(context, PatternLockActivity.class);
                                                    intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intents.putExtra("Packagename", mPackageName);
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putString("Data", "Lock");
                                                    intents.putExtras(mBundle);
                                                    mcontext.startActivity(intents);
                                                }
                                            } else if (Utils.getIntFromUserDefaults(context, "valid_locktype") == 1) {
                                                if (Utils.getFromUserDefaults(context, "SelectedThemePackageName").length() == 0) {
                                                    newPkg = "com.renvotia.applock100";
                                                } else {
                                                    pkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                    newPkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                }


                                                PackageManager pm = context.getPackageManager();
                                                boolean isInstalled = isPackageInstalled(pkg, pm);
                                                Log.d(TAG, "IS PACKAGE INSTALLED-" + isInstalled);
                                                if (isInstalled && !newPkg.equalsIgnoreCase("com.renvotia.applock100")) {
                                                    Intent mainIntent = new Intent();
                                                    // Same path as the pattern case, but the component
                                                    // ends in .ThemeActivity and the bundle carries
                                                    // valid_password.
                                                    mainIntent.setComponent(new ComponentName(pkg, pkg + ".ThemeActivity"));
                                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    mainIntent.putExtra("Packagename", mPackageName);
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putString("Data", "Lock");
                                                    mBundle.putString("password", Utils.getFromUserDefaults(mcontext, "valid_password"));
                                                    mainIntent.putExtras(mBundle);
                                                    mcontext.startActivity(mainIntent);
                                                } else {

                                                    newPkg = "com.renvotia.applock100";

                                                    // This built-in screen gets only the package name,
                                                    // with no Data bundle.
                                                    Intent intents = new Intent(context, NewLogicSystemWindow.class);
                                                    intents.putExtra("Packagename", mPackageName);
                                                    intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    mcontext.startActivity(intents);
                                                }
                                            } else {
                                                if (Utils.getFromUserDefaults(context, "SelectedThemePackageName").length() == 0) {
                                                    newPkg = "com.renvotia.applock100";
                                                } else {
                                                    pkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                    newPkg = Utils.getFromUserDefaults(context, "SelectedThemePackageName");
                                                }


                                                PackageManager pm = context.getPackageManager();
                                                boolean isInstalled = isPackageInstalled(pkg, pm);
                                                Log.d(TAG, "IS PACKAGE INSTALLED-" + isInstalled);
                                                if (isInstalled && !newPkg.equalsIgnoreCase("com.renvotia.applock100")) {
                                                    Intent mainIntent = new Intent();
                                                    // The fingerprint theme screen gets no stored secret
                                                    // in its bundle.
                                                    mainIntent.setComponent(new ComponentName(pkg, pkg + ".ThemeActivityFinger"));
                                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    mainIntent.putExtra("Packagename", mPackageName);
                                                    Bundle mBundle = new Bundle();
                                                    mBundle.putString("Data", "Lock");
                                                    mainIntent.putExtras(mBundle);
                                                    mcontext.startActivity(mainIntent);
                                                } else {

                                                    newPkg = "com.renvotia.applock100";

                                                    Intent intents = new Intent(context, NewFingerScanLockActivity.class);
                                                    intents.putExtra("Packagename", mPackageName);
                                                    intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    mcontext.startActivity(intents);
                                                }
                                            }
                                        }
                                    }
                                }
                            } while (cursor.moveToNext());
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                    try {
                        // The pause sets the polling rate and gives the launched lock screen time
                        // to reach the front before the check below.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // mPackageName is still the value read at the start of the round; with a lock
                    // marked active, the flag is cleared and a broadcast sent only when that app
                    // is neither newPkg nor a locked app, e.g. leaving a locked app for an
                    // unlocked one drops the flag to 0.
                    if (getpreferences().equalsIgnoreCase("True")) {
                        if (!mPackageName.equalsIgnoreCase(newPkg)) {
                            if (isOtherapp) {
                                Log.d(TAG, "UNLOCK-Its not locked app");
                                if (!getpreferences().equalsIgnoreCase("False")) {
                                    SavePreferences(0);
                                }
                                Intent i = new Intent("android.intent.action.MAIN").putExtra("some_msg", "I will be sent!");
                                LocalBroadcastManager.getInstance(DataService.this).sendBroadcast(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed round, such as an empty task or process list, is printed and
                    // followed by a second's sleep, so the loop keeps going without spinning.
                    e.printStackTrace();
                    SystemClock.sleep(1000);
                }
            }
        }
    }

    /**
     * Returns the package with the latest last-used time among daily usage stats from the past
     * 1,000,000 ms, or "NULL" when none come back, as happens without usage access; stats with
     * equal times overwrite each other in the map, so the later one in the list wins. Below API 21
     * it uses the first running process name.
     */
    private String printForegroundTask() {
        String currentApp = "NULL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // 1000 * 1000 is int arithmetic giving 1,000,000 ms, about 16.7 minutes, widened to
            // long when subtracted.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            currentApp = tasks.get(0).processName;
        }
        Log.d(TAG, "Current App in foreground is: " + currentApp);
        return currentApp;
    }

    /**
     * Reports false only when the package manager throws NameNotFoundException for the name; the
     * activity info fetched by GET_ACTIVITIES is not read.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean found = true;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }
}
