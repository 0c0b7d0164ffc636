package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eftimoff.patternview.PatternView;

import com.renvotia.applock100.DataBaseManager.MyProvider;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.utils.DataBase;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Plays the device for the tests: no network, a finger on the screen, and around DataService's
 * loop the home screen and the app in the foreground (usage stats); waits (bounded) for what the
 * loop does, and stop() ends the loop's thread.
 */
class Device {
    static final String HOME = "com.example.launcher";
    static final Uri LOCK_URI = Uri.parse("content://com.renvotia.applock100.ThemeAppInfo/TblThemeAppInfoLock");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    private long lastUsed = 1;

    Device() {
        homeScreen(true);
        offline();
        foreground(HOME);
    }

    /** The home screen is there, or gone (then each round of DataService's loop fails). */
    void homeScreen(boolean present) {
        if (present) {
            ResolveInfo home = new ResolveInfo();
            home.activityInfo = new ActivityInfo();
            home.activityInfo.packageName = HOME;
            home.activityInfo.name = HOME + ".Home";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(homeIntent, home);
        } else {
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(homeIntent, HOME);
        }
    }

    /** No line of the log holds the secret. */
    static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.contains(secret));
        }
    }

    /** No network: SetPatternActivity keeps the theme lists local and asks no server. */
    static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Drags a finger across the dots (1 to 9, row by row) of a laid-out pad. */
    static void draw(PatternView pad, int... dots) {
        float w = pad.getWidth() / 3f;
        float h = pad.getHeight() / 3f;
        assertTrue(w > 0);
        float x = 0;
        float y = 0;
        for (int i = 0; i < dots.length; i++) {
            x = ((dots[i] - 1) % 3 + 0.5f) * w;
            y = ((dots[i] - 1) / 3 + 0.5f) * h;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, dots.length, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void press(View pad, int... keys) {
        for (int key : keys) {
            pad.findViewById(key).performClick();
        }
    }

    static void assertDotsEmpty(Context context, View pad) {
        assertDots(context, pad, R.drawable.open_dot);
    }

    static void assertDotsFull(Context context, View pad) {
        assertDots(context, pad, R.drawable.feel_dot);
    }

    private static void assertDots(Context context, View pad, int drawable) {
        Bitmap dot = ((BitmapDrawable) context.getResources().getDrawable(drawable)).getBitmap();
        for (int id : new int[]{R.id.img_dot1, R.id.img_dot2, R.id.img_dot3, R.id.img_dot4}) {
            assertSame(dot, ((BitmapDrawable) ((ImageView) pad.findViewById(id)).getDrawable()).getBitmap());
        }
    }

    /** A row in the locked apps' table, as the app keeps it. */
    void lockApp(String pkg) {
        DataBase db = new DataBase(app);
        db.open();
        ContentValues values = new ContentValues();
        values.put(DataBase.packagename, pkg);
        values.put(DataBase.flag, "1");
        db.insert("getapppackage", values);
        db.close();
    }

    /** pkg becomes the most recently used app, i.e. the one in the foreground. */
    void foreground(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2)
                .setLastTimeUsed(lastUsed++).build());
    }

    /** Opens the launcher activity and starts the service it asks for; drops the screens it opened. */
    void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SetPatternActivity.class);
        Robolectric.buildActivity(SetPatternActivity.class, launcher).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DataService.class.getName(), service.getComponent().getClassName());
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        Robolectric.buildService(DataService.class, service).create().startCommand(0, 1);
    }

    /** The next activity the app starts, waiting up to millis; null if none. */
    Intent awaitStarted(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        return null;
    }

    int lockFlag() {
        Cursor c = app.getContentResolver().query(LOCK_URI, null, null, null, null);
        c.moveToFirst();
        int lock = c.getInt(1);
        c.close();
        return lock;
    }

    void setLockFlag(int value) {
        ContentValues values = new ContentValues();
        values.put("lock", value);
        app.getContentResolver().update(LOCK_URI, values, null, null);
    }

    boolean awaitLockFlag(int value, long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (lockFlag() == value) {
                return true;
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        return false;
    }

    /** Lets the loop run for millis, delivering what it posts to the main thread. */
    void run(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Ends the loop: off the main thread the lock flag's provider now throws an Error, which no
     * round catches, so the thread ends on its next round.
     */
    void stop() throws InterruptedException {
        MyProvider provider = new MyProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new Error("the test ends the lock loop");
                }
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = LOCK_URI.getAuthority();
        provider.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
        long end = System.nanoTime() + 5000 * 1000000L;
        while (loopAlive() && System.nanoTime() < end) {
            Thread.sleep(50);
        }
    }

    private static boolean loopAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().equals(DataService.class.getName() + "$LockerThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device's storage, emptied as on a fresh install: the folder holding .SecretData, taken
     * from a hidden folder's path, which is fixed when its class is first loaded.
     */
    static File freshStorage(String hiddenFolder) {
        File storage = new File(hiddenFolder).getParentFile().getParentFile();
        delete(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        return storage;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
