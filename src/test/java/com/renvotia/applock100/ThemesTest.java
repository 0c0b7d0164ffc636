/*
 * Robolectric tests of the theme screens, run against a local ThemeServer that serves a stub file
 * over real HTTP. setUp binds the server to a free port, points Urls.GET_THEMES at it and marks
 * the device online; tearDown restores the URL. Answers arrive on background threads, so waitFor
 * and settle poll the main looper with short sleeps until the posted results have run. The tests
 * control which themes count as installed through the package manager shadow, then check the JSON
 * lists stored under "FeaturedTheme" and "DownLoadedTheme", the two tab grids and the failure
 * messages. They also check that applying a theme opens a store or web page, or stores the
 * selected package.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.ui.DownLoadedThemeActivity;
import com.renvotia.applock100.ui.SetPatternActivity;
import com.renvotia.applock100.ui.ThemeActivity;
import com.renvotia.applock100.ui.ThemeSelectorActivity;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import themeserver.ThemeServer;

/** The theme list from the theme server, the Featured and Downloaded tabs, applying a theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * With all four installed, the downloaded list follows default, then these four in this order.
     */
    private static final String OCEAN = "com.applock.theme.oceanblue";
    private static final String FOREST = "com.applock.theme.forestgreen";
    private static final String SUNSET = "com.applock.theme.sunsetorange";
    private static final String NIGHT = "com.applock.theme.nightpurple";

    private HttpServer server;
    /**
     * GET_THEMES is a static field changed for each test, so its earlier value is kept here and
     * restored in tearDown.
     */
    private String oldUrl;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = ThemeServer.start(new InetSocketAddress("127.0.0.1", 0), new File("stubs/themeserver/themes.txt"));
        oldUrl = Urls.GET_THEMES;
        Urls.GET_THEMES = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/getThemes";
        setOnline(true);
    }

    @After
    public void tearDown() {
        Urls.GET_THEMES = oldUrl;
        server.stop(0);
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network counts as online; a null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Each package gets a bare PackageInfo, which is enough for the package manager to report it
     * as installed.
     */
    private void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** loopj posts its answers to the main looper: run it until the condition holds or time runs out. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 10000 ms and fails with "timed out" after that.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs callbacks already posted; the short sleep gives the HTTP thread time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** From now on the server answers each theme request with this status and body, once released. */
    private AtomicInteger answer(int status, String body, CountDownLatch release) {
        // Counts completed responses; settle waits on this count.
        AtomicInteger answered = new AtomicInteger();
        // Replaces the stub's handler at the same path, so later requests get this status and
        // body.
        server.removeContext(ThemeServer.GET_THEMES_PATH);
        server.createContext(ThemeServer.GET_THEMES_PATH, exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                // Blocks the server thread until the latch is released; a latch created with count
                // 0 lets it answer at once.
                release.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For the HTTP server a length of -1 means no response body, which is used when the
            // body is empty.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            answered.incrementAndGet();
        });
        return answered;
    }

    /** Waits for the server's answers to the selector and its two tabs, then runs what they post. */
    private void settle(AtomicInteger answered) throws InterruptedException {
        // Waits for four answers, then idles for another 300 ms so callbacks posted after the last
        // answer also run.
        waitFor(() -> answered.get() == 4);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<String> packages(String key) {
        // Parses a stored JSON list and maps the native theme to "default", so lists compare as
        // plain package names.
        List<Themes> list = new Gson().fromJson(Utils.getFromUserDefaults(app, key),
                new TypeToken<ArrayList<Themes>>() {}.getType());
        List<String> result = new ArrayList<>();
        for (Themes t : list) {
            result.add(t.isNative ? "default" : t.packagename);
        }
        return result;
    }

    private ThemeSelectorActivity openSelector() throws InterruptedException {
        ThemeSelectorActivity activity = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private GridView grid(ThemeSelectorActivity activity, int id) throws InterruptedException {
        // Waits until the grid exists in the activity's views, since it may appear only after the
        // first layout pass.
        waitFor(() -> activity.findViewById(id) != null);
        return (GridView) activity.findViewById(id);
    }

    private boolean marked(GridView grid, int position) {
        // Builds a fresh cell from the adapter; a visible img_select view means the theme is
        // marked as selected.
        View cell = grid.getAdapter().getView(position, null, grid);
        return cell.findViewById(R.id.img_select).getVisibility() == View.VISIBLE;
    }

    @Test
    public void onlineTheListIsFetchedSortedAndShownInBothTabs() throws Exception {
        install(FOREST);
        Robolectric.buildActivity(SetPatternActivity.class).setup();
        // Starting the launcher screen triggers the fetch; the test waits until the featured list
        // has been stored.
        waitFor(() -> !Utils.getFromUserDefaults(app, "FeaturedTheme").isEmpty());
        assertTrue(Utils.getFromUserDefaults(app, "Theme").contains("\"Ocean Blue\""));
        // Installed FOREST joins the default in the downloaded list, and the featured list keeps
        // only the three themes not installed.
        assertEquals(List.of("default", FOREST), packages("DownLoadedTheme"));
        assertEquals(List.of(OCEAN, SUNSET, NIGHT), packages("FeaturedTheme"));

        ThemeSelectorActivity activity = openSelector();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs_theme);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Featured", tabs.getTabAt(0).getText().toString());
        assertEquals("Downloaded", tabs.getTabAt(1).getText().toString());

        GridView featured = grid(activity, R.id.themegrid);
        waitFor(() -> featured.getAdapter() != null);
        assertEquals(3, featured.getAdapter().getCount());
        assertEquals(OCEAN, ((Themes) featured.getAdapter().getItem(0)).packagename);

        GridView downloaded = grid(activity, R.id.backgrid);
        waitFor(() -> downloaded.getAdapter() != null && downloaded.getAdapter().getCount() == 2);
        assertEquals(FOREST, ((Themes) downloaded.getAdapter().getItem(1)).packagename);
        // With no theme chosen, the default at position 0 is the marked one.
        assertTrue(marked(downloaded, 0));
        assertTrue(!marked(downloaded, 1));
    }

    @Test
    public void featuredTabSaysNoThemesWhenAllAreInstalled() throws Exception {
        // With every theme installed, the featured list is empty and the tab shows the no-themes
        // text.
        install(OCEAN, FOREST, SUNSET, NIGHT);
        ThemeSelectorActivity activity = openSelector();
        grid(activity, R.id.themegrid);
        TextView noTheme = (TextView) activity.findViewById(R.id.tv_no_theme);
        waitFor(() -> noTheme.getVisibility() == View.VISIBLE);
        assertEquals("No themes available.", noTheme.getText().toString());
        assertEquals(List.of("default", OCEAN, FOREST, SUNSET, NIGHT), packages("DownLoadedTheme"));
    }

    @Test
    public void leavingTheScreenBeforeTheListArrivesDropsTheAnswer() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The server holds each answer until the latch is released, so the screen can be destroyed
        // while requests are still pending.
        AtomicInteger answered = answer(200, "{\"themes\":[]}", release);
        ActivityController<ThemeSelectorActivity> controller = Robolectric.buildActivity(ThemeSelectorActivity.class).setup();
        grid(controller.get(), R.id.themegrid);
        grid(controller.get(), R.id.backgrid);
        // The test passes if the answers that arrive after destroy, run by settle, raise no error.
        controller.pause().stop().destroy();
        release.countDown();
        settle(answered);
    }

    @Test
    public void aBadAnswerOrAFailedRequestSaysNoThemes() throws Exception {
        // Three failures: an empty 200 body, a body that is not JSON, and a 500 status.
        String[][] answers = {{"200", ""}, {"200", "<html>busy</html>"}, {"500", "{}"}};
        for (String[] a : answers) {
            CountDownLatch release = new CountDownLatch(0);
            AtomicInteger answered = answer(Integer.parseInt(a[0]), a[1], release);
            ThemeSelectorActivity activity = openSelector();
            grid(activity, R.id.backgrid);
            settle(answered);
            TextView noTheme = (TextView) activity.findViewById(R.id.tv_no_theme);
            assertEquals(View.VISIBLE, noTheme.getVisibility());
            assertEquals("No themes available.", noTheme.getText().toString());
            // After a failure the progress bar is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        }
    }

    @Test
    public void offlineOnlyTheDefaultThemeIsDownloaded() throws Exception {
        setOnline(false);
        install(FOREST);
        // A stored downloaded list that includes FOREST is reduced to the default alone while
        // offline, even though FOREST is installed.
        Utils.saveDownLoadedTheme(app, "DownLoadedTheme", "[{\"package\":\"" + FOREST + "\"}]");
        ThemeSelectorActivity activity = openSelector();
        grid(activity, R.id.themegrid);
        assertEquals(List.of("default"), packages("DownLoadedTheme"));
        TextView noTheme = (TextView) activity.findViewById(R.id.tv_no_theme);
        assertEquals(View.VISIBLE, noTheme.getVisibility());
        assertEquals("Please check your internet connection.", noTheme.getText().toString());
    }

    @Test
    public void featuredThemeOpensItsStorePageAndIsSelectedOnceInstalled() throws Exception {
        ThemeSelectorActivity selector = openSelector();
        GridView featured = grid(selector, R.id.themegrid);
        waitFor(() -> featured.getAdapter() != null);
        // With nothing installed, position 1 of the featured grid is FOREST, matching the market
        // link below and the pager position checked next.
        featured.performItemClick(null, 1, 0);
        Intent open = shadowOf(selector).getNextStartedActivity();
        assertEquals(new ComponentName(app, ThemeActivity.class), open.getComponent());

        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class, open).setup();
        ThemeActivity theme = controller.get();
        assertEquals(1, ((ViewPager) theme.findViewById(R.id.viewpager_theme)).getCurrentItem());

        // a store app answers market: links
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FOREST));
        // The market intent resolves only once an activity for it is registered.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.android.vending"));
        theme.findViewById(R.id.txt_apply).performClick();
        assertEquals(market.getData(), shadowOf(theme).getNextStartedActivity().getData());
        // Opening the store selects nothing while the theme is not installed.
        assertEquals("", Utils.getFromUserDefaults(app, "SelectedThemePackageName"));

        install(FOREST);
        // After a restart cycle the screen finds FOREST installed and stores it as the selected
        // theme.
        controller.pause().stop().restart().start().resume();
        assertEquals(FOREST, Utils.getFromUserDefaults(app, "SelectedThemePackageName"));
    }

    @Test
    public void withoutAStoreAppApplyOpensTheWebPage() throws Exception {
        ArrayList<Themes> list = new ArrayList<>();
        Themes t = new Themes();
        t.packagename = SUNSET;
        list.add(t);
        // The theme screen is opened directly with a one-theme list and the selected package as
        // extras.
        Intent open = new Intent(app, ThemeActivity.class).putExtra("themeList", list)
                .putExtra("selectedThemePackageName", SUNSET);
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, open).setup().get();
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + SUNSET));
        // Only the web intent resolves, so applying falls back to the store's web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, resolveInfo("com.android.browser"));
        theme.findViewById(R.id.txt_apply).performClick();
        assertEquals(web.getData(), shadowOf(theme).getNextStartedActivity().getData());
    }

    /**
     * A minimal ResolveInfo naming an activity in the given package, enough for the intent to
     * resolve.
     */
    private ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void downloadedThemeIsChosenBySwipeAndApplyAndThenMarked() throws Exception {
        install(FOREST, NIGHT);
        ActivityController<ThemeSelectorActivity> selectorController =
                Robolectric.buildActivity(ThemeSelectorActivity.class).setup();
        ThemeSelectorActivity selector = selectorController.get();
        GridView downloaded = grid(selector, R.id.backgrid);
        // Three cells: the default, FOREST and NIGHT.
        waitFor(() -> downloaded.getAdapter() != null && downloaded.getAdapter().getCount() == 3);
        // Tapping the image of cell 1 opens the downloaded-theme chooser on that theme.
        downloaded.getAdapter().getView(1, null, downloaded).findViewById(R.id.ivtheme).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, DownLoadedThemeActivity.class), open.getComponent());

        ActivityController<DownLoadedThemeActivity> chooserController =
                Robolectric.buildActivity(DownLoadedThemeActivity.class, open).setup();
        chooserController.pause().resume();
        // After a pause and resume, the stored list still holds exactly one default entry.
        assertEquals(1, Collections.frequency(packages("DownLoadedTheme"), "default"));
        DownLoadedThemeActivity chooser = chooserController.get();
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.viewpager_theme);
        assertEquals(1, pager.getCurrentItem());
        // Page 2 is NIGHT, which apply stores as the selected package before the chooser finishes.
        pager.setCurrentItem(2);
        chooser.findViewById(R.id.txt_apply).performClick();
        assertEquals(NIGHT, Utils.getFromUserDefaults(app, "SelectedThemePackageName"));
        assertTrue(chooser.isFinishing());

        // Resuming the selector swaps in a new adapter, and the wait compares against this
        // reference.
        ListAdapter before = downloaded.getAdapter();
        selectorController.pause().resume();
        waitFor(() -> downloaded.getAdapter() != before);
        // The new adapter marks NIGHT at position 2 and no longer marks the default.
        assertTrue(marked(downloaded, 2));
        assertTrue(!marked(downloaded, 0));
    }
}
