/*
 * Shows a swipeable pager of themes passed in by the launching intent, tracks the package name of
 * the page on screen, and sends the user to that package's store listing when the apply text is
 * tapped. When the activity comes back to the foreground, onResume checks whether the tracked
 * package is now installed and, if so, stores it as the selected theme. A nested response handler
 * can fetch the theme catalogue, split it into installed and not-installed lists, persist both as
 * JSON, and then either show the not-installed themes or open the theme selector. The package name
 * field is written by the intent, the page listener and the handler, and read by the click
 * listener and onResume.
 */
package com.renvotia.applock100.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.ThemePagerAdapter;
import com.renvotia.applock100.model.Theme;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThemeActivity extends BaseActivity {

    private String TAG = "ThemeActivity";
    private ThemePagerAdapter adapter;
    private TextView tvApply;
    private ViewPager viewpager;
    /**
     * Package of the theme the user is looking at; starts as the intent's value and changes only
     * on a page swipe or a successful response.
     */
    private String selectedThemePackageName;
    /**
     * Page index from the intent; the response handler reuses it when it swaps in a new adapter.
     */
    private int selectedThemePosition;
    ArrayList<Themes> myList;

    /**
     * Themes whose package was not found on the device, rebuilt by each successful response.
     */
    ArrayList<Themes> featuredThemeList = new ArrayList<Themes>();
    /**
     * The built-in default entry at index 0, followed by every installed theme from the last
     * response.
     */
    ArrayList<Themes> downLoadedThemeList = new ArrayList<Themes>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        // The intent must carry a serialized ArrayList of Themes under "themeList", since its size
        // is read a few lines below.
        myList = (ArrayList<Themes>) getIntent().getSerializableExtra("themeList");
        selectedThemePackageName = getIntent().getStringExtra("selectedThemePackageName");
        // Falls back to the first page when no position was passed.
        selectedThemePosition = getIntent().getIntExtra("selectedThemePosition", 0);

        Log.e(TAG, "Intent Package Name==>" + selectedThemePackageName);
        Log.e(TAG, "Intent Position==>" + selectedThemePosition);

        Log.e(TAG, "Theme List Size===>" + myList.size());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Theme");
        }

        tvApply = (TextView) findViewById(R.id.txt_apply);

        viewpager = (ViewPager) findViewById(R.id.viewpager_theme);
        // The true flag asks the pager to draw pages from last to first while the rotate transform
        // runs.
        viewpager.setPageTransformer(true, new RotateUpTransformer());

        adapter = new ThemePagerAdapter(ThemeActivity.this, myList);
        viewpager.setAdapter(adapter);
        // This jump happens before the listener is attached, so onPageSelected does not fire for
        // it and the intent's package name stays in force for the starting page.
        viewpager.setCurrentItem(selectedThemePosition);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG, "Selected Theme==>" + myList.get(position).name);
                Log.e(TAG, "Selecte Theme Package Name===>" + myList.get(position).packagename);
                // Indexes myList, the list given to the adapter in onCreate, so the package
                // recorded matches the page shown by that adapter.
                selectedThemePackageName = myList.get(position).packagename;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = selectedThemePackageName;
                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("Packagename", appPackageName);
                try {
                    // Open the Play Store app, falling back to the web page
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        articleParams.put("Status", "Download");
                    } catch (ActivityNotFoundException ignored) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + appPackageName)));
                        articleParams.put("Status", "Download");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PackageManager pm = getPackageManager();
        // Runs after returning from the store, so a theme installed in the meantime is saved as
        // the selection; if the package is still missing, the stored selection is left unchanged.
        boolean isThemeInstalled = isPackageInstalled(selectedThemePackageName, pm);
        if (isThemeInstalled) {
            Utils.saveToUserDefaults(ThemeActivity.this, "SelectedThemePackageName", selectedThemePackageName);
        }
    }

    /**
     * Same package lookup as isPackageInstalled, with the result assigned in each branch instead
     * of preset.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed;

        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Starts at true and becomes false only on NameNotFoundException, so any lookup that returns
     * counts as installed; the returned package info is discarded.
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

    /**
     * Posts an empty parameter set to the themes URL; the answer arrives later on
     * GetDataResponseHanlder.
     */
    private void getData() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        asyncHttpClient.post(getApplicationContext(), Urls.GET_THEMES, requestParams, new GetDataResponseHanlder());
    }

    public class GetDataResponseHanlder extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.e(TAG, "-" + new String(responseBody));
            // The raw body is saved under "Theme" before it is parsed.
            Utils.saveToUserDefaults(ThemeActivity.this, "Theme", new String(responseBody));
            final Theme data = new Gson().fromJson(new String(responseBody), Theme.class);
            // Placeholder for the built-in theme, marked by an empty package name and isNative set
            // to true.
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;

            // Clearing first keeps a repeated response from adding the same themes again.
            downLoadedThemeList.clear();
            featuredThemeList.clear();

            // Split themes into installed and not-yet-installed lists
            downLoadedThemeList.add(0, defaultThemes);
            // Example: three themes with only the second installed give a downloaded list of
            // default plus second (size 2) and a featured list of first and third.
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
            Utils.saveDownLoadedTheme(ThemeActivity.this, "DownLoadedTheme", json);

            String json1 = gson.toJson(featuredThemeList);
            Utils.saveFeaturedTheme(ThemeActivity.this, "FeaturedTheme", json1);

            // The selection is reset to the first not-installed theme, and the pager is rebuilt on
            // the featured list and moved to the page index from the intent.
            if (featuredThemeList.size() > 0) {

                selectedThemePackageName = featuredThemeList.get(0).packagename;

                adapter = new ThemePagerAdapter(ThemeActivity.this, featuredThemeList);
                viewpager.setAdapter(adapter);
                viewpager.setCurrentItem(selectedThemePosition);
            } else {
                // Every catalogue theme is installed, so the current selection is saved and the
                // theme selector is opened.
                Utils.saveToUserDefaults(ThemeActivity.this, "SelectedThemePackageName", selectedThemePackageName);

                Intent intent = new Intent(ThemeActivity.this, ThemeSelectorActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Only logs; both lists and the pager keep their previous contents.
            error.printStackTrace();
            Log.e(TAG, "Status Code-" + statusCode);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the activity even when the inherited back handling did not.
        finish();
    }
}
