/*
 * Robolectric tests of the launcher screen SetPatternActivity. On a first start a pattern is drawn
 * twice, saved, and the security question screen follows; on later starts the screen forwards to
 * the pattern or PIN lock screen, depending on the stored type. launch and open idle the main
 * looper after building an activity so that work it posts runs before the asserts. Started
 * activities and services are read back from the application's queues. The first-start test also
 * reads the rows written to the app's content provider.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.DataBaseManager.MyProvider;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.NewLogic;
import com.renvotia.applock100.ui.PatternLockActivity;
import com.renvotia.applock100.ui.SecurityQuestionActivity;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.offline();
        // Every media player reports a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private SetPatternActivity launch() {
        // The intent has the launcher's action and category, as a tap on the home-screen icon
        // would send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SetPatternActivity.class);
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class, launcher).setup().get();
        // Idling runs work the start screen posted during setup, such as forwarding to a lock
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Asserts that the intent targets the expected class, then builds the activity from it so its
     * extras arrive.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** First start: draws 1-2-3-5 twice and returns the question screen it leads to. */
    private Intent firstRun(SetPatternActivity activity) {
        PatternView pad = (PatternView) activity.findViewById(R.id.patternView);
        Device.draw(pad, 1, 2, 3, 5);
        Device.draw(pad, 1, 2, 3, 5);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartSetsThePattern() {
        SetPatternActivity activity = launch();
        // Launching also starts DataService.
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With nothing stored, the set-pattern layout is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutsetpin).getVisibility());
        PatternView pad = (PatternView) activity.findViewById(R.id.patternView);
        TextView message = (TextView) activity.findViewById(R.id.message);

        Device.draw(pad, 1, 2, 3);
        assertEquals("Please choose atleast 4 dots.", ShadowToast.getTextOfLatestToast());
        // A refused short drawing leaves the message on the first-drawing prompt.
        assertEquals("Draw your unlock pattern first.", message.getText().toString());

        Device.draw(pad, 1, 2, 3, 6);
        assertEquals("Draw pattern again to confirm", message.getText().toString());
        Device.draw(pad, 1, 2, 3, 5);
        assertEquals("Try again!", message.getText().toString());
        assertEquals("Pattern not matched.", ShadowToast.getTextOfLatestToast());
        // the first drawing was dropped: 1-2-3-5 is a new first drawing
        Device.draw(pad, 1, 2, 3, 5);
        assertEquals("Draw pattern again to confirm", message.getText().toString());
        // A single first drawing has started no activity yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        Device.draw(pad, 1, 2, 3, 5);
        // Confirming stores type 0 and the dots 1-2-3-5 as "1235".
        assertEquals(0, Utils.getIntFromUserDefaults(app, "valid_locktype"));
        assertEquals("1235", Utils.getFromUserDefaults(app, "valid_pattern"));
        assertEquals(SecurityQuestionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // All provider rows are printed as type=datas/status; in cursor order, and null fields
        // come out as the text "null".
        Cursor rows = app.getContentResolver().query(MyProvider.CONTENT_URI, null, null, null, null);
        StringBuilder seen = new StringBuilder();
        while (rows.moveToNext()) {
            seen.append(rows.getString(rows.getColumnIndex("type"))).append('=')
                    .append(rows.getString(rows.getColumnIndex("datas"))).append('/')
                    .append(rows.getString(rows.getColumnIndex("status"))).append(';');
        }
        rows.close();
        // Three rows are expected, in this order: a PACKAGE row, a PASSWORD row holding the new
        // pattern, and an IS_LOCK row with status 1.
        assertEquals("PACKAGE=com.app/null;PASSWORD=1235/null;IS_LOCK=null/1;", seen.toString());
    }

    @Test
    public void securityQuestionIsSavedThenDashboard() {
        SecurityQuestionActivity questions = open(SecurityQuestionActivity.class, firstRun(launch()));
        // Drains the queue of activities started for result, so the later checks only see starts
        // caused by submit.
        while (shadowOf(questions).getNextStartedActivityForResult() != null) {
            // drop the record of the question screen's own start
        }
        Spinner spinner = (Spinner) questions.findViewById(R.id.sp_questions);
        // Picking position 3 stores its question as soon as the looper runs, before any submit.
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("What was your childhood nickname?", Utils.getFromUserDefaults(app, "SecurityQuestion"));

        // Submitting with no answer raises an alert and starts nothing.
        questions.findViewById(R.id.tv_submit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please type your answer.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(questions).getNextStartedActivityForResult());

        ((EditText) questions.findViewById(R.id.et_answer)).setText("Rex");
        questions.findViewById(R.id.tv_submit).performClick();
        assertEquals("Rex", Utils.getFromUserDefaults(app, "SecurityAnswer"));
        // The dashboard is started for a result, and the question screen stays open until that
        // result comes back.
        ShadowActivity.IntentForResult dashboard = shadowOf(questions).getNextStartedActivityForResult();
        assertEquals(DashboardActivity.class.getName(), dashboard.intent.getComponent().getClassName());
        assertFalse(questions.isFinishing());

        // Delivering RESULT_OK from the dashboard is what finishes the question screen.
        shadowOf(questions).receiveResult(dashboard.intent, Activity.RESULT_OK, null);
        assertTrue(questions.isFinishing());
    }

    @Test
    public void savedPatternUnlocksLaterStarts() {
        Utils.saveToUserDefaults(app, "valid_pattern", "1235");
        // Vibrate set to "Yes" in the "pref" file makes a wrong pattern vibrate, checked below as
        // 200 ms.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("Vibrate", "Yes").commit();
        SetPatternActivity start = launch();
        assertTrue(start.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // The forwarded intent names its sender in the extra "Data".
        assertEquals("SetPatternActivity", next.getStringExtra("Data"));
        PatternLockActivity lock = open(PatternLockActivity.class, next);
        PatternView pad = (PatternView) lock.findViewById(R.id.patternView);

        Device.draw(pad, 1, 2);
        assertEquals("Please choose atleast 4 dots.", ShadowToast.getTextOfLatestToast());

        Device.draw(pad, 1, 4, 7, 8);
        assertEquals("Incorrect Pattern.", ShadowToast.getTextOfLatestToast());
        // A wrong pattern clears the pad, so the next try starts from no dots.
        assertEquals(0, pad.getPattern().size());
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertNull(shadowOf(app).getNextStartedActivity());

        Device.draw(pad, 1, 2, 3, 5);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedPinUnlocksLaterStarts() {
        Utils.saveIntToUserDefaults(app, "valid_locktype", 1);
        Utils.saveToUserDefaults(app, "valid_password", "1234");
        launch();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("SetPatternActivity", next.getStringExtra("Data"));
        NewLogic pin = open(NewLogic.class, next);
        // The digit keys are looked up inside the content view.
        View pad = pin.findViewById(android.R.id.content);

        // 9-8-7-6 does not match "1234": the layout shakes, the dots empty, and nothing opens.
        Device.press(pad, R.id.rel_num9, R.id.rel_num8, R.id.rel_num7, R.id.rel_num6);
        assertTrue(pin.findViewById(R.id.shakelayout).getAnimation() != null);
        Device.assertDotsEmpty(pin, pad);
        assertNull(shadowOf(app).getNextStartedActivity());

        // back removes the last digit, clear empties
        Device.press(pad, R.id.rel_num5, R.id.rel_num6, R.id.rel_clear, R.id.rel_num1, R.id.rel_num2,
                R.id.rel_num9, R.id.rel_numback, R.id.rel_num3, R.id.rel_num4);
        // Traced: 5, 6, then clear leaves nothing; 1, 2, 9, then back leaves 1-2; with 3 and 4
        // that makes 1234, which opens the dashboard.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a fifth digit is ignored
        Device.press(pad, R.id.rel_num5);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The ignored fifth press leaves all four dots filled.
        Device.assertDotsFull(pin, pad);
    }
}
