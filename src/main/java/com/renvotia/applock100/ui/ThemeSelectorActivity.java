/*
 * Hosts a tabbed pager of theme pages and keeps two persisted JSON lists up to date, one of
 * installed themes and one of themes not yet installed. On creation and on every resume it
 * requests the theme catalogue when the device is online, or, when offline, stores a downloaded
 * list holding only the built-in default entry. The response handler saves the raw body, parses
 * it, checks each theme's package with the package manager, and writes both lists back under fixed
 * keys. The pager adapter receives only the fragment manager, not the lists.
 */
package com.renvotia.applock100.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvotia.applock100.R;
import com.renvotia.applock100.model.Theme;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.ThemePagerAdapter;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class ThemeSelectorActivity extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout tabs;

    private String TAG = "ThemeSelectorActivity";
    /**
     * Themes whose package was not found, rebuilt by each parsed response.
     */
    ArrayList<Themes> featuredThemeList = new ArrayList<Themes>();
    /**
     * The default entry first, then every installed theme; offline it holds only the default
     * entry.
     */
    ArrayList<Themes> downLoadedThemeList = new ArrayList<Themes>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_selector);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Online the lists are refreshed from the network; offline only the default entry is
        // persisted and the featured list is left untouched.
        if (Utils.isInternetConnected(this)) {
            getData();
        } else {
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            // No clear is needed because the field list is new at creation; onResume clears first
            // since it can run many times.
            downLoadedThemeList.add(defaultThemes);

            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            Utils.saveDownLoadedTheme(this, "DownLoadedTheme", json);
        }

        tabs = (TabLayout) findViewById(R.id.tabs_theme);
        viewPager = (ViewPager) findViewById(R.id.view_pager_theme);
        viewPager.setOffscreenPageLimit(0);
        ThemePagerAdapter adapter = new ThemePagerAdapter(getSupportFragmentManager());
        // Overrides the 0 set two lines above, so two pages on each side of the current one stay
        // created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // Tabs are built from the adapter's pages and follow swipes in both directions.
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume Called");
        // Runs each time the activity returns, for example after a store visit, so install state
        // is checked again.
        if (Utils.isInternetConnected(this)) {
            getData();
        } else {
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            downLoadedThemeList.clear();
            downLoadedThemeList.add(defaultThemes);

            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            Utils.saveDownLoadedTheme(this, "DownLoadedTheme", json);
        }
    }

    private void getData() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        asyncHttpClient.post(getApplicationContext(), Urls.GET_THEMES, requestParams, new GetDataResponseHanlder());
    }

    public class GetDataResponseHanlder extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.e(TAG, "-" + new String(responseBody));
            // The raw response is stored before parsing, so a malformed body is still saved; it is
            // then handled as a failed request.
            Utils.saveToUserDefaults(ThemeSelectorActivity.this, "Theme", new String(responseBody));
            final Theme data;
            try {
                // On a syntax error this handler's own onFailure is called and processing stops,
                // leaving both lists and their persisted JSON as they were.
                data = Theme.fromAnswer(responseBody);
            } catch (JsonSyntaxException e) {
                onFailure(statusCode, headers, responseBody, e);
                return;
            }

            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;

            // Clearing first keeps repeated responses from adding the same themes twice.
            downLoadedThemeList.clear();
            featuredThemeList.clear();

            // Split themes into installed and not-yet-installed lists
            downLoadedThemeList.add(0, defaultThemes);
            // Example: with four themes of which only the last is installed, the downloaded list
            // holds default plus the last (size 2) and the featured list holds the other three.
            for (int i = 0; i < data.listThemes.size(); i++) {
                PackageManager pm = getPackageManager();
                boolean isThemeInstalled = isPackageInstalled(data.listThemes.get(i).packagename, pm);

                Log.e(TAG, " " + i + " " + isThemeInstalled);
                if (isThemeInstalled) {
                    downLoadedThemeList.add(data.listThemes.get(i));
                } else {
                    featuredThemeList.add(data.listThemes.get(i));
                }
            }

            Log.e(TAG, "onResume Total Theme==>" + data.listThemes.size());
            Log.e(TAG, "onResume Downloaded Theme==>" + downLoadedThemeList.size());
            Log.e(TAG, "onResume Featured Theme===>" + featuredThemeList.size());

            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            // Both lists are written on each successful parse, so the stored JSON always mirrors
            // the latest catalogue and install state.
            Utils.saveDownLoadedTheme(ThemeSelectorActivity.this, "DownLoadedTheme", json);

            String json1 = gson.toJson(featuredThemeList);
            Utils.saveFeaturedTheme(ThemeSelectorActivity.this, "FeaturedTheme", json1);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Only logs; the lists and the stored JSON keep their previous contents.
            error.printStackTrace();
            Log.e(TAG, "Status Code-" + statusCode);
        }
    }

    /**
     * Starts at true and becomes false only on NameNotFoundException, so any lookup that returns
     * counts as installed.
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

    @Override
    protected void onStart() {
        super.onStart();
    }
}
