/*
 * Tests the fingerprint lock path under Robolectric, with a shadow fingerprint manager acting as
 * the sensor and a keystore provider, added per test, serving "AndroidKeyStore" lookups. Each test
 * first sets up the device: an enrolled finger or no sensor, and the stored lock type. It then
 * opens SetPatternActivity directly, or lets Device's service loop start NewFingerScanLockActivity
 * for a locked app. Finally it drives that screen with sensor failures, successes and keys.
 * tearDown removes the provider and, when a test built a Device, ends the loop's thread.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.NewFingerScanLockActivity;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.utils.Utils;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private static final String LOCKED = "com.example.mail";

    private Application app;
    private ShadowFingerprintManager sensor;
    private Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider must be registered before any activity runs so that
        // KeyStore.getInstance("AndroidKeyStore") resolves; tearDown removes it by NAME, so tests
        // never stack copies.
        Security.addProvider(new AndroidKeyStoreProvider());
        sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        // The permission is granted in every test. noSensorShowsThePatternPad still sees no sensor
        // because it never calls enrolledFinger.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Device.offline();
    }

    @After
    public void tearDown() throws InterruptedException {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        // Only tests that used the loop set device, and stop ends its thread before the next test
        // starts.
        if (device != null) {
            device.stop();
        }
    }

    /**
     * Sets three conditions together: detected hardware, one enrolled fingerprint and a secure
     * keyguard.
     */
    private void enrolledFinger() {
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    private SetPatternActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SetPatternActivity.class);
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class, launcher).setup().get();
        // Runs the tasks that setup posted to the main looper, so the views show their results
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void lockedAppGetsFingerprintScreen() throws Exception {
        enrolledFinger();
        Drawable icon = new ColorDrawable(0xFF0000FF);
        PackageInfo info = new PackageInfo();
        info.packageName = LOCKED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LOCKED;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(LOCKED, icon);
        // Lock type 2 is the one these tests pair with the fingerprint screens.
        Utils.saveIntToUserDefaults(app, "valid_locktype", 2);
        device = new Device();
        device.lockApp(LOCKED);
        device.start();
        device.foreground(LOCKED);
        // Waits at most 5000 ms. A null result would make the next line throw instead of failing
        // an assertion.
        Intent lock = device.awaitStarted(5000);
        assertEquals(NewFingerScanLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra("Packagename"));
        // The loop is ended before the screen is driven by hand, so it can start no further
        // screens in between.
        device.stop();

        NewFingerScanLockActivity activity = Robolectric.buildActivity(NewFingerScanLockActivity.class, lock).setup().get();
        // assertSame requires the very drawable registered as the locked app's icon, not just an
        // equal one.
        assertSame(icon, ((ImageView) activity.findViewById(R.id.img_dot)).getDrawable());
        sensor.authenticationFails();
        assertEquals("Fingerprint Authentication failed.",
                ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        // A failed scan only changes the message and leaves the screen open.
        assertFalse(activity.isFinishing());

        // The back key sends the user to the home screen, not back into the locked app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A later success on the same screen still finishes it.
        sensor.authenticationSucceeds();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enrolledFingerOpensDashboardFromLauncher() throws Exception {
        enrolledFinger();
        Utils.saveIntToUserDefaults(app, "valid_locktype", 2);
        SetPatternActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerLayout).getVisibility());
        // load(null) initialises the store. The alias must already exist, so launching the
        // activity has created the key.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertTrue(store.containsAlias("androidHive"));

        sensor.authenticationSucceeds();
        assertEquals("Fingerprint Authentication succeeded.",
                ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noSensorShowsThePatternPad() {
        SetPatternActivity activity = launch();
        assertEquals("Your Device does not have a Fingerprint Sensor",
                ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.headerLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutsetpin).getVisibility());
        // Dots 1, 2, 3, 5 trace the top row and then the centre. As a first pattern, the pad asks
        // for it a second time.
        Device.draw((PatternView) activity.findViewById(R.id.patternView), 1, 2, 3, 5);
        assertEquals("Draw pattern again to confirm",
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }
}
