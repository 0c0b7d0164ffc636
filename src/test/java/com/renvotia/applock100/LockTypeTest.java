/*
 * Robolectric tests of the lock-type screen opened from the dashboard menu, the change-PIN and
 * change-pattern screens its rows open, and the forgot-password dialog on the PIN and pattern lock
 * screens. Each test seeds stored values through Utils and builds each activity from the intent
 * taken off the application's queue of started activities. It then drives views by clicking,
 * typing or drawing on the pattern view, and checks toasts, stored values, finishing state and the
 * next started intent. setUp stores the security question and answer that openRecovery and answer
 * rely on, and tearDown stops the Device that one test starts.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.ui.ChangePatternActivity;
import com.renvotia.applock100.ui.ChangePinActivity;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.LockTypeActivity;
import com.renvotia.applock100.ui.NewLogic;
import com.renvotia.applock100.ui.NewLogicSystemWindow;
import com.renvotia.applock100.ui.PatternLockActivity;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTypeTest {

    private Application app;
    /**
     * Null unless a test starts the lock service, so tearDown only stops a Device that was
     * actually created.
     */
    private Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.offline();
        // Async tasks run on the calling thread, so their work is done before the next statement
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media player reports a 100 ms duration with no preparation delay, so click sounds
        // can play to the end once the main looper is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // openRecovery checks the dialog against this question, and the recovery tests answer it
        // with this value or a wrong one.
        Utils.saveToUserDefaults(app, "SecurityQuestion", "First pet?");
        Utils.saveToUserDefaults(app, "SecurityAnswer", "Rex");
    }

    @After
    public void tearDown() throws InterruptedException {
        if (device != null) {
            device.stop();
        }
    }

    private static PatternView pattern(Activity a) {
        return (PatternView) a.findViewById(R.id.patternView);
    }

    /**
     * Removes and returns the oldest started activity not yet taken from the application's queue,
     * or null when none is left; each call consumes one intent.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Only the target class name is compared; extras and flags are checked separately where a test
     * needs them.
     */
    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Dashboard -> menu "Lock Type". */
    private LockTypeActivity openLockType() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Clearing the queue makes next() return the intent the menu item triggers, not one
        // recorded earlier.
        shadowOf(app).clearNextStartedActivities();
        // The menu handler is called directly with the toolbar's item, as a tap on the menu would
        // do.
        dashboard.onOptionsItemSelected(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_locktype));
        Intent intent = next();
        assertOpens(LockTypeActivity.class, intent);
        // The activity is built from the captured intent so it receives whatever extras the
        // dashboard put in.
        return Robolectric.buildActivity(LockTypeActivity.class, intent).setup().get();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Each call is one submission: it replaces the field's text and then taps done.
     */
    private void enterPin(Activity a, String pin) {
        ((EditText) a.findViewById(R.id.etPin)).setText(pin);
        a.findViewById(R.id.tvDone).performClick();
    }

    @Test
    public void lockTypeMarksStoredTypeAndRowsOpenChangeScreens() {
        // Each row holds a stored lock type, then the expected visibility of the PIN, pattern and
        // fingerprint check marks: stored 1 marks the PIN row, 2 the fingerprint row and 0 the
        // pattern row.
        int[][] marks = {{1, View.VISIBLE, View.GONE, View.GONE}, {2, View.GONE, View.GONE, View.VISIBLE},
                {0, View.GONE, View.VISIBLE, View.GONE}};
        for (int[] m : marks) {
            Utils.saveIntToUserDefaults(app, "valid_locktype", m[0]);
            LockTypeActivity lockType = openLockType();
            assertEquals(m[1], visibility(lockType, R.id.pinButton));
            assertEquals(m[2], visibility(lockType, R.id.patternButton));
            assertEquals(m[3], visibility(lockType, R.id.fingerButton));
            // With no sensor set on the fingerprint shadow, the fingerprint row itself stays
            // hidden for every stored type.
            assertEquals(View.GONE, visibility(lockType, R.id.finger));
        }

        // The rows open their change screens whatever type is stored; the loop left 0 stored here.
        LockTypeActivity lockType = openLockType();
        lockType.findViewById(R.id.pin).performClick();
        assertOpens(ChangePinActivity.class, next());
        lockType.findViewById(R.id.pattern).performClick();
        assertOpens(ChangePatternActivity.class, next());
    }

    @Test
    public void fingerRowTogglesFingerprintOnDeviceWithSensor() {
        // Both the sensor hardware and the fingerprint permission are set up, which makes the
        // fingerprint row visible.
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        LockTypeActivity lockType = openLockType();
        assertEquals(View.VISIBLE, visibility(lockType, R.id.finger));

        // The first click switches the stored type from 1 to 2 and moves the check mark to the
        // fingerprint row; the second click switches back to 1.
        lockType.findViewById(R.id.finger).performClick();
        assertEquals(2, Utils.getIntFromUserDefaults(app, "valid_locktype"));
        assertEquals(View.VISIBLE, visibility(lockType, R.id.fingerButton));
        assertEquals(View.GONE, visibility(lockType, R.id.pinButton));

        lockType.findViewById(R.id.finger).performClick();
        assertEquals(1, Utils.getIntFromUserDefaults(app, "valid_locktype"));
        assertEquals(View.GONE, visibility(lockType, R.id.fingerButton));
    }

    private ChangePatternActivity openChangePattern() {
        openLockType().findViewById(R.id.pattern).performClick();
        return Robolectric.buildActivity(ChangePatternActivity.class, next()).setup().get();
    }

    @Test
    public void changePatternSavesAfterEqualSecondDrawing() {
        // Type 1 is stored first so the test can show that saving a pattern changes the stored
        // type to 0.
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        ChangePatternActivity change = openChangePattern();
        PatternView pattern = pattern(change);

        // The first drawing only asks for confirmation; dots 1, 4, 7 and 8 are later stored as the
        // string "1478".
        Device.draw(pattern, 1, 4, 7, 8);
        assertEquals("Confirm Pattern", ShadowToast.getTextOfLatestToast());
        Device.draw(pattern, 1, 4, 7, 8);
        Device.assertNotLogged("1478");

        // Saving stores the pattern type 0 along with the dots joined without separators.
        assertEquals(0, Utils.getIntFromUserDefaults(app, "valid_locktype"));
        assertEquals("1478", Utils.getFromUserDefaults(app, "valid_pattern"));
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void changePatternRefusesShortAndMismatchedDrawings() {
        ChangePatternActivity change = openChangePattern();
        PatternView pattern = pattern(change);

        // Three dots are refused with a toast, before any first drawing is kept.
        Device.draw(pattern, 1, 2, 3);
        assertEquals("Please choose atleast 4 dots.", ShadowToast.getTextOfLatestToast());
        // 1-2-3-6 becomes the first drawing and 1-2-3-5 fails to confirm it.
        Device.draw(pattern, 1, 2, 3, 6);
        Device.draw(pattern, 1, 2, 3, 5);
        assertEquals("Pattern not matched.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getFromUserDefaults(app, "valid_pattern"));
        assertFalse(change.isFinishing());

        // The mismatch kept the first drawing, so drawing 1-2-3-6 again confirms and saves it.
        Device.draw(pattern, 1, 2, 3, 6);
        assertEquals("1236", Utils.getFromUserDefaults(app, "valid_pattern"));
        assertTrue(change.isFinishing());
    }

    private ChangePinActivity openChangePin() {
        openLockType().findViewById(R.id.pin).performClick();
        return Robolectric.buildActivity(ChangePinActivity.class, next()).setup().get();
    }

    @Test
    public void changePinThenAppAndLockServiceUseThePin() throws InterruptedException {
        ChangePinActivity change = openChangePin();
        enterPin(change, "1234");
        assertEquals("Confirm PIN", ShadowToast.getTextOfLatestToast());
        enterPin(change, "1234");

        // Saving a PIN stores type 1 together with the digits as the password.
        assertEquals(1, Utils.getIntFromUserDefaults(app, "valid_locktype"));
        assertEquals("1234", Utils.getFromUserDefaults(app, "valid_password"));
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // With a PIN stored, the start screen forwards to the PIN screen NewLogic.
        Robolectric.buildActivity(SetPatternActivity.class).setup();
        Intent pinScreen = next();
        assertOpens(NewLogic.class, pinScreen);
        NewLogic newLogic = Robolectric.buildActivity(NewLogic.class, pinScreen).setup().get();
        List<ShadowMediaPlayer> clicks = new ArrayList<>();
        // The listener is set after NewLogic is built, so only players created by the digit
        // presses below are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clicks.add(shadow));
        // The four digits match the saved PIN, so the dashboard opens after the fourth press.
        Device.press(newLogic.getWindow().getDecorView(), R.id.rel_num1, R.id.rel_num2, R.id.rel_num3, R.id.rel_num4);
        assertOpens(DashboardActivity.class, next());
        // each click's player is released once its sound has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One player per press; after one idle second, longer than the 100 ms duration, each one
        // has reached END.
        assertEquals(4, clicks.size());
        for (ShadowMediaPlayer click : clicks) {
            assertEquals(ShadowMediaPlayer.State.END, click.getState());
        }

        // the lock service now guards a locked app with the PIN window
        device = new Device();
        device.lockApp("com.example.mail");
        device.start();
        device.foreground("com.example.mail");
        // Waits up to 5000 ms for the service to start an activity; the lock window carries the
        // guarded package under the extra "Packagename".
        Intent lock = device.awaitStarted(5000);
        assertOpens(NewLogicSystemWindow.class, lock);
        assertEquals("com.example.mail", lock.getStringExtra("Packagename"));
    }

    @Test
    public void changePinRefusesShortAndAsksConfirmationAgainOnMismatch() {
        ChangePinActivity change = openChangePin();

        enterPin(change, "12");
        assertEquals("Please enter 4 digits.", ShadowToast.getTextOfLatestToast());
        enterPin(change, "1234");
        enterPin(change, "4321");
        assertEquals("PIN not matched.", ShadowToast.getTextOfLatestToast());
        assertEquals("", Utils.getFromUserDefaults(app, "valid_password"));
        assertFalse(change.isFinishing());

        enterPin(change, "1234");
        assertEquals("1234", Utils.getFromUserDefaults(app, "valid_password"));
        assertTrue(change.isFinishing());
    }

    /** Security question dialog of a lock screen's "more" button: the popup's item opens it. */
    private Dialog openRecovery(Activity lockScreen) {
        // The more button shows a popup whose first item must be "Forgot Password".
        lockScreen.findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals("Forgot Password", menu.getItem(0).getTitle().toString());
        // The popup's listener is invoked directly with its first item, as a tap on that item
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the question stored in setUp.
        assertEquals("First pet?", ((TextView) dialog.findViewById(R.id.tv_question)).getText().toString());
        return dialog;
    }

    private static void answer(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.recoveryEmail)).setText(text);
        dialog.findViewById(R.id.send).performClick();
    }

    /**
     * Reads the message of the latest dialog, which is the alert raised by the answer check and
     * not the recovery dialog itself.
     */
    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Pattern type 0 and pattern "1235" are stored, so the start screen forwards to
     * PatternLockActivity.
     */
    private PatternLockActivity patternLockFromStart() {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 0);
        Utils.saveToUserDefaults(app, "valid_pattern", "1235");
        Robolectric.buildActivity(SetPatternActivity.class).setup();
        Intent intent = next();
        assertOpens(PatternLockActivity.class, intent);
        return Robolectric.buildActivity(PatternLockActivity.class, intent).setup().get();
    }

    @Test
    public void recoveryOnPatternScreenLeadsToNewPatternAndDashboard() {
        PatternLockActivity lockScreen = patternLockFromStart();
        Dialog dialog = openRecovery(lockScreen);

        answer(dialog, "Rex");
        Intent intent = next();
        assertOpens(ChangePatternActivity.class, intent);
        // Coming from recovery, saving a new pattern starts the dashboard with
        // FLAG_ACTIVITY_CLEAR_TASK, while from the lock-type screen the change screen finishes
        // with RESULT_OK.
        assertTrue(intent.getBooleanExtra("fromForgetPassword", false));
        ChangePatternActivity change = Robolectric.buildActivity(ChangePatternActivity.class, intent).setup().get();
        Device.draw(pattern(change), 1, 4, 7, 8);
        Device.draw(pattern(change), 1, 4, 7, 8);

        assertEquals("1478", Utils.getFromUserDefaults(app, "valid_pattern"));
        Intent dashboard = next();
        assertOpens(DashboardActivity.class, dashboard);
        // The flag is tested by masking, since other flags may also be set on the intent.
        assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void recoveryRefusesWrongOrEmptyAnswerAndCancelCloses() {
        Dialog dialog = openRecovery(patternLockFromStart());

        answer(dialog, "Max");
        assertEquals("Wrong Answer", alertMessage());
        answer(dialog, "");
        assertEquals("Please Enter Answer", alertMessage());
        // Neither a wrong answer nor an empty one starts any activity.
        assertEquals(null, next());

        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recoveryOnPinScreenLeadsToNewPinAndDashboard() {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        Utils.saveToUserDefaults(app, "valid_password", "1234");
        Robolectric.buildActivity(SetPatternActivity.class).setup();
        // With type 1 and PIN "1234" stored, the start screen's next intent opens NewLogic.
        NewLogic newLogic = Robolectric.buildActivity(NewLogic.class, next()).setup().get();

        answer(openRecovery(newLogic), "Rex");
        Intent intent = next();
        assertOpens(ChangePinActivity.class, intent);
        assertTrue(intent.getBooleanExtra("fromForgetPassword", false));
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class, intent).setup().get();
        enterPin(change, "5678");
        enterPin(change, "5678");

        assertEquals("5678", Utils.getFromUserDefaults(app, "valid_password"));
        Intent dashboard = next();
        assertOpens(DashboardActivity.class, dashboard);
        assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
