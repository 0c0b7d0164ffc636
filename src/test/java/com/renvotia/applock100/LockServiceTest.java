/*
 * Tests DataService's lock loop through Device. setUp installs one locked app with a known icon,
 * stores the pattern "1235" and the PIN "1234", and adds the app to the locked table. Each test
 * starts the loop and brings apps to the front. It then checks which lock screen is started with
 * which extras, what the lock flag in the provider holds, and how each screen unlocks.
 * mainReceiver counts local ACTION_MAIN broadcasts carrying "some_msg" as the unlock signals.
 * tearDown ends the loop's thread before it unregisters the receiver.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.ui.NewLogicSystemWindow;
import com.renvotia.applock100.ui.PatternLockActivity;
import com.renvotia.applock100.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private static final String LOCKED = "com.example.mail";
    private static final String OTHER = "com.example.news";
    private static final String THEME = "com.example.theme";

    private Application app;
    private Device device;
    private Drawable lockedIcon = new ColorDrawable(0xFF00FF00);

    /**
     * Only broadcasts with a "some_msg" extra are counted, so other ACTION_MAIN traffic leaves the
     * count unchanged.
     */
    private final AtomicInteger mainBroadcasts = new AtomicInteger();
    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("some_msg") != null) {
                mainBroadcasts.incrementAndGet();
            }
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(mainReceiver, new IntentFilter(Intent.ACTION_MAIN));
        install(LOCKED);
        shadowOf(app.getPackageManager()).setApplicationIcon(LOCKED, lockedIcon);
        // Gives every media source a 100 ms duration and no preparation delay, so playback started
        // by the lock screens has media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Dots 1, 2, 3, 5 drawn on the pad match "1235". Pressing rel_num1 to rel_num4 matches
        // "1234".
        Utils.saveToUserDefaults(app, "valid_pattern", "1235");
        Utils.saveToUserDefaults(app, "valid_password", "1234");
        device = new Device();
        device.lockApp(LOCKED);
    }

    @After
    public void tearDown() throws InterruptedException {
        device.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(mainReceiver);
    }

    /**
     * Both packageName fields are set so the shadow package manager knows the app under that name.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the device with the locked app in front and returns the lock screen it opens. */
    private Intent lockScreenFor(String pkg) throws InterruptedException {
        device.start();
        device.foreground(pkg);
        Intent intent = device.awaitStarted(5000);
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void lockedAppGetsPatternScreenAndLoopGoesOn() throws InterruptedException {
        Intent lock = lockScreenFor(LOCKED);
        assertEquals(PatternLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("Lock", lock.getStringExtra("Data"));
        assertEquals(LOCKED, lock.getStringExtra("Packagename"));
        // The flag is 1 while the lock screen for the app in front is up.
        assertEquals(1, device.lockFlag());

        device.foreground(Device.HOME);
        // Once the home screen is in front, the loop resets the flag to 0 within 5000 ms.
        assertTrue(device.awaitLockFlag(0, 5000));
    }

    @Test
    public void anotherLockedAppStraightAfterAnUnlockIsLockedToo() throws InterruptedException {
        install(OTHER);
        device.lockApp(OTHER);
        lockScreenFor(LOCKED);
        // Switches from one locked app straight to another with no home screen in between.
        device.foreground(OTHER);
        Intent lock = device.awaitStarted(5000);
        assertNotNull(lock);
        assertEquals(OTHER, lock.getStringExtra("Packagename"));
    }

    @Test
    public void aFailingRoundDoesNotEndTheLoop() throws InterruptedException {
        device.start();
        // With the home screen's entry removed, each round fails for 1500 ms. Restoring it and
        // then getting a lock screen shows the thread lived through those failures.
        device.homeScreen(false);
        device.run(1500);
        device.homeScreen(true);
        device.foreground(LOCKED);
        assertNotNull(device.awaitStarted(5000));
    }

    @Test
    public void lockedAppGetsPinWindowWithLockTypeOne() throws InterruptedException {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        Intent lock = lockScreenFor(LOCKED);
        // Lock type 1 starts the PIN window instead of the pattern screen.
        assertEquals(NewLogicSystemWindow.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra("Packagename"));
        assertEquals(1, device.lockFlag());
    }

    @Test
    public void installedThemeShowsItsOwnLockScreens() throws InterruptedException {
        install(THEME);
        Utils.saveToUserDefaults(app, "SelectedThemePackageName", THEME);
        Intent pattern = lockScreenFor(LOCKED);
        assertEquals(THEME + ".ThemeActivityPattern", pattern.getComponent().getClassName());
        assertEquals(THEME, pattern.getComponent().getPackageName());
        // The theme's pattern screen receives the stored pattern, "1235", in the "password" extra.
        assertEquals("1235", pattern.getStringExtra("password"));
        assertEquals(LOCKED, pattern.getStringExtra("Packagename"));

        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        // With LOCKED still in front, resetting the flag to 0 makes the loop lock it again, this
        // time with the new lock type.
        device.setLockFlag(0);
        Intent pin = device.awaitStarted(5000);
        assertEquals(THEME + ".ThemeActivity", pin.getComponent().getClassName());
        // For the PIN screen, the same extra holds the stored PIN, "1234".
        assertEquals("1234", pin.getStringExtra("password"));

        Utils.saveIntToUserDefaults(app, "valid_locktype", 2);
        device.setLockFlag(0);
        Intent finger = device.awaitStarted(5000);
        assertEquals(THEME + ".ThemeActivityFinger", finger.getComponent().getClassName());
        assertEquals(LOCKED, finger.getStringExtra("Packagename"));
    }

    @Test
    public void otherAppOrHomeUnlocksAndLockedAppIsLockedAgain() throws InterruptedException {
        lockScreenFor(LOCKED);
        // A baseline, so the check below needs only a rise in the count, whatever was sent before.
        int sent = mainBroadcasts();

        device.foreground(OTHER);
        assertTrue(device.awaitLockFlag(0, 5000));
        // Gives the main looper time to deliver what the loop posted before the count is read.
        device.run(100);
        assertTrue(mainBroadcasts() > sent);

        device.foreground(LOCKED);
        Intent again = device.awaitStarted(5000);
        assertEquals(PatternLockActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1, device.lockFlag());

        device.foreground(Device.HOME);
        assertTrue(device.awaitLockFlag(0, 5000));
    }

    private int mainBroadcasts() {
        return mainBroadcasts.get();
    }

    @Test
    public void disabledLockLocksNothing() throws InterruptedException {
        // With is_disable set, the loop still raises the flag but starts no screen.
        Utils.saveBooleanToUserDefaults(app, "is_disable", true);
        device.start();
        device.foreground(LOCKED);
        // the loop has seen the locked app (flag 1) but opens no lock screen
        assertTrue(device.awaitLockFlag(1, 5000));
        // A null result after 1500 ms shows that no activity was started.
        assertNull(device.awaitStarted(1500));
    }

    @Test
    public void patternLockScreenUnlocksTheApp() throws InterruptedException {
        Intent lock = lockScreenFor(LOCKED);
        // After stop, queries to the lock provider fail only off the main thread, so the activity
        // below can still read and write the flag.
        device.stop();
        PatternLockActivity activity = Robolectric.buildActivity(PatternLockActivity.class, lock).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = (ImageView) activity.findViewById(R.id.img_dot);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertSame(lockedIcon, icon.getDrawable());

        PatternView pad = (PatternView) activity.findViewById(R.id.patternView);
        // The drawn pattern "1236" differs from the stored "1235" in its last dot.
        Device.draw(pad, 1, 2, 3, 6);
        assertEquals("Incorrect Pattern.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Volume up, like back on the fingerprint screen, starts the home screen.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        Device.draw(pad, 1, 2, 3, 5);
        // The correct pattern must appear in no log line.
        Device.assertNotLogged("1235");
        // A correct pattern stores "True" under "Lock" in the "pref" preferences and finishes the
        // screen.
        assertEquals("True", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("Lock", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinWindowAsksForOverlayThenUnlocks() throws InterruptedException {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        Intent lock = lockScreenFor(LOCKED);
        device.stop();
        // With overlay drawing denied, the activity asks for the permission through a result
        // request and adds no overlay yet.
        ShadowSettings.setCanDrawOverlays(false);
        NewLogicSystemWindow activity = Robolectric.buildActivity(NewLogicSystemWindow.class, lock).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertNull(overlay());

        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result after granting the permission is what makes the overlay appear.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        View overlay = overlay();
        assertNotNull(overlay);
        assertSame(lockedIcon, ((ImageView) overlay.findViewById(R.id.img_dot)).getDrawable());

        // A wrong PIN, 9999, shakes the layout and empties all four dots.
        Device.press(overlay, R.id.rel_num9, R.id.rel_num9, R.id.rel_num9, R.id.rel_num9);
        assertNotNull(overlay.findViewById(R.id.shakelayout).getAnimation());
        Device.assertDotsEmpty(activity, overlay);
        // another app's broadcast removes nothing
        app.sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("some_msg", "unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(overlay());

        // The flag is reset first, so finding 1 afterwards shows that the correct PIN set it
        // again.
        device.setLockFlag(0);
        Device.press(overlay, R.id.rel_num1, R.id.rel_num2, R.id.rel_num3, R.id.rel_num4);
        assertEquals(1, device.lockFlag());
        assertNull(overlay());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeBroadcastRemovesPinOverlay() throws InterruptedException {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        ShadowSettings.setCanDrawOverlays(true);
        Intent lock = lockScreenFor(LOCKED);
        // The loop keeps running in this test because it must see the home screen come to the
        // front.
        NewLogicSystemWindow activity = Robolectric.buildActivity(NewLogicSystemWindow.class, lock).setup().get();
        assertNotNull(overlay());

        device.foreground(Device.HOME);
        // Polls in steps of 50 ms for up to 5000 ms, stopping early once the overlay is gone.
        long end = System.nanoTime() + 5000 * 1000000L;
        while (overlay() != null && System.nanoTime() < end) {
            device.run(50);
        }
        assertNull(overlay());
        assertTrue(activity.isFinishing());
    }

    /**
     * Finds the PIN overlay by its root id among the views added through the window manager, and
     * returns null once it has been removed.
     */
    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (View view : views) {
            if (view.getId() == R.id.lout_main_passcode) {
                return view;
            }
        }
        return null;
    }
}
