/*
 * Robolectric tests for DashboardActivity, reached the way a user reaches it: SetPatternActivity
 * sends to PatternLockActivity, drawing the stored pattern there starts the dashboard, and the
 * test builds the dashboard from that intent. setUp runs AsyncTasks inline, installs three
 * launcher apps and stores a pattern lock. Helpers read the list's labels and switch states, tap
 * rows, and add or count rows in getapppackage through DataBase. The tests cover sorting and lock
 * state, locking by tap, search, the theme plate, the menu entries, the vault and back navigation.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.eftimoff.patternview.PatternView;
import com.renvotia.applock100.model.App;
import com.renvotia.applock100.ui.CameraActivity;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.FullScreenViewActivity;
import com.renvotia.applock100.ui.LockTypeActivity;
import com.renvotia.applock100.ui.PatternLockActivity;
import com.renvotia.applock100.ui.PhotoVidioSelectionActivity;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.ui.ThemeSelectorActivity;
import com.renvotia.applock100.utils.DataBase;
import com.renvotia.applock100.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Application app;
    private Intent dashboardIntent;
    private ActivityController<PatternLockActivity> lockScreen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.offline();
        // AsyncTasks run at once on the calling thread, so their work is done by the time setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        addLauncherApp("com.example.maps", "Maps");
        addLauncherApp("com.example.calc", "Calculator");
        addLauncherApp("com.example.browser", "Browser");
        // The lock screen checks lock type 0 and the saved pattern "1235", and unlockToDashboard
        // draws those same cells: 1, 2, 3, 5.
        Utils.saveIntToUserDefaults(app, "valid_locktype", 0);
        Utils.saveToUserDefaults(app, "valid_pattern", "1235");
    }

    /**
     * Installs a package with a MAIN/LAUNCHER activity named pkg.Main, so it counts as a
     * launchable app labelled label.
     */
    private void addLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /** Launcher -> pattern lock screen -> the saved pattern -> dashboard (opened for a result). */
    private DashboardActivity unlockToDashboard() {
        // Building this screen only starts the lock screen, and the started intent is read from
        // the application shadow.
        Robolectric.buildActivity(SetPatternActivity.class).setup();
        Intent toLock = shadowOf(app).getNextStartedActivity();
        assertEquals(PatternLockActivity.class.getName(), toLock.getComponent().getClassName());
        lockScreen = Robolectric.buildActivity(PatternLockActivity.class, toLock).setup();
        // Drawing the stored pattern is what starts the dashboard.
        Device.draw((PatternView) lockScreen.get().findViewById(R.id.patternView), 1, 2, 3, 5);
        dashboardIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboardIntent.getComponent().getClassName());
        // Clearing the queue means later getNextStartedActivity calls see only what the dashboard
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // dashboardIntent is kept so that tests can reopen the dashboard and hand the lock screen
        // a result.
        return openDashboard();
    }

    private DashboardActivity openDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        // Idling runs the work posted to the main thread before the test looks at the list.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_apps);
    }

    private static List<String> labels(Activity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            names.add(((App) list(a).getAdapter().getItem(i)).getAppname());
        }
        return names;
    }

    /** The switch of the row as the list draws it. */
    private static boolean shownLocked(Activity a, int position) {
        // A fresh row view from the adapter shows the switch as the adapter's current state, not
        // as a recycled view.
        View row = list(a).getAdapter().getView(position, null, list(a));
        return ((SwitchCompat) row.findViewById(R.id.tgOnOff1)).isChecked();
    }

    private static void tap(Activity a, int position) {
        ListView lv = list(a);
        // The click goes through the ListView's item click listener, with both position and id set
        // to position.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private void lockInDb(String pkg) {
        DataBase db = new DataBase(app);
        db.open();
        ContentValues values = new ContentValues();
        // This is the same row shape the app writes for a locked package: packagename plus flag
        // "1".
        values.put("packagename", pkg);
        values.put("flag", "1");
        db.insert("getapppackage", values);
        db.close();
    }

    private int lockRows(String pkg) {
        DataBase db = new DataBase(app);
        db.open();
        // flag is a TEXT column holding "1", and SQLite's text affinity makes it equal the number
        // 1; exact matches are counted, so a duplicate row would give 2.
        Cursor c = db.fetch("getapppackage", "packagename='" + pkg + "' AND flag=1");
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void listShowsLauncherAppsSortedWithStoredLockState() {
        lockInDb("com.example.maps");
        DashboardActivity dashboard = unlockToDashboard();

        // The list is sorted by label, and Maps, the only app locked beforehand, ends up at index
        // 2.
        assertEquals(Arrays.asList("Browser", "Calculator", "Maps"), labels(dashboard));
        assertFalse(shownLocked(dashboard, 0));
        assertFalse(shownLocked(dashboard, 1));
        assertTrue(shownLocked(dashboard, 2));
        // The wait dialog shown while loading is dismissed once the list is filled.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertFalse(wait.isShowing());
    }

    @Test
    public void tapLocksAndUnlocksAndStateSurvivesReopening() {
        lockInDb("com.example.maps");
        DashboardActivity dashboard = unlockToDashboard();

        // Tapping row 0 locks Browser, and tapping row 2 unlocks Maps.
        tap(dashboard, 0);
        tap(dashboard, 2);

        assertTrue(shownLocked(dashboard, 0));
        assertFalse(shownLocked(dashboard, 2));
        // Each tap writes through to the table: one row is added for Browser and Maps's row is
        // deleted.
        assertEquals(1, lockRows("com.example.browser"));
        assertEquals(0, lockRows("com.example.maps"));

        // A new dashboard is rebuilt from the database and must show the same state.
        DashboardActivity again = openDashboard();
        assertTrue(shownLocked(again, 0));
        assertFalse(shownLocked(again, 1));
        assertFalse(shownLocked(again, 2));
    }

    @Test
    public void searchKeepsMatchingLabelsInAnyCase() {
        DashboardActivity dashboard = unlockToDashboard();
        EditText search = (EditText) dashboard.findViewById(R.id.etSearch);

        // Matching is a case-insensitive substring test on the label: "cAL" keeps only Calculator,
        // "a" keeps Calculator and Maps but not Browser, and empty text restores all three.
        search.setText("cAL");
        assertEquals(Arrays.asList("Calculator"), labels(dashboard));
        search.setText("a");
        assertEquals(Arrays.asList("Calculator", "Maps"), labels(dashboard));
        search.setText("");
        assertEquals(Arrays.asList("Browser", "Calculator", "Maps"), labels(dashboard));
    }

    @Test
    public void themePlateOpensThemesAndStaysHidden() {
        DashboardActivity dashboard = unlockToDashboard();
        View plate = dashboard.findViewById(R.id.rel_theme_plate);
        assertEquals(View.VISIBLE, plate.getVisibility());

        plate.performClick();

        assertEquals(ThemeSelectorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, plate.getVisibility());
        // A reopened dashboard keeps the plate hidden, so the choice is stored, not just applied
        // to the view.
        assertEquals(View.GONE, openDashboard().findViewById(R.id.rel_theme_plate).getVisibility());
    }

    @Test
    public void closingThemePlateHidesItForGood() {
        DashboardActivity dashboard = unlockToDashboard();

        dashboard.findViewById(R.id.img_close_theme).performClick();

        assertEquals(View.GONE, dashboard.findViewById(R.id.rel_theme_plate).getVisibility());
        // Closing the plate opens no screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, openDashboard().findViewById(R.id.rel_theme_plate).getVisibility());
    }

    private Intent choose(DashboardActivity dashboard, int id) {
        // onOptionsItemSelected is called directly with the toolbar's own menu item, not through a
        // click.
        MenuItem item = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(id);
        dashboard.onOptionsItemSelected(item);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        DashboardActivity dashboard = unlockToDashboard();

        assertEquals(ThemeSelectorActivity.class.getName(), choose(dashboard, R.id.action_theme).getComponent().getClassName());
        assertEquals(LockTypeActivity.class.getName(), choose(dashboard, R.id.action_locktype).getComponent().getClassName());
        assertEquals(PhotoVidioSelectionActivity.class.getName(), choose(dashboard, R.id.action_hide).getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), choose(dashboard, R.id.action_camera).getComponent().getClassName());
    }

    @Test
    public void vaultEntryOpensViewerOnHiddenFiles() throws Exception {
        // Files are placed in both hidden folders before the dashboard opens.
        File photos = new File(Environment.getExternalStorageDirectory(), ".SecretData/.Photos");
        File videos = new File(Environment.getExternalStorageDirectory(), ".SecretData/.Videos");
        photos.mkdirs();
        videos.mkdirs();
        File photo = new File(photos, "a.jpg");
        File video = new File(videos, "b.mp4");
        photo.createNewFile();
        video.createNewFile();
        DashboardActivity dashboard = unlockToDashboard();

        Intent viewer = choose(dashboard, R.id.action_vault);

        assertEquals(FullScreenViewActivity.class.getName(), viewer.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<String> paths = (ArrayList<String>) viewer.getExtras().getSerializable("MediaObjects");
        // Both folders are gathered into one list, with one path for each file.
        assertEquals(2, paths.size());
        assertTrue(paths.contains(photo.getAbsolutePath()));
        assertTrue(paths.contains(video.getAbsolutePath()));
    }

    @Test
    public void vaultEntryWithNothingHiddenOnlySaysSo() {
        DashboardActivity dashboard = unlockToDashboard();

        // With both folders absent nothing is started, and a toast says so.
        assertEquals(null, choose(dashboard, R.id.action_vault));
        assertEquals("No hidden photos or videos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesDashboardAndTheLockScreenBehindIt() {
        DashboardActivity dashboard = unlockToDashboard();

        dashboard.onBackPressed();

        assertTrue(dashboard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());
        // The lock screen is handed the dashboard's RESULT_OK for the dashboard's intent, and it
        // must finish as well.
        shadowOf(lockScreen.get()).receiveResult(dashboardIntent, Activity.RESULT_OK, null);
        assertTrue(lockScreen.get().isFinishing());
    }
}
