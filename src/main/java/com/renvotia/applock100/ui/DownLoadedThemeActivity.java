/*
 * Shows the themes passed in by the launching intent in a swipeable pager, and saves the chosen
 * theme's package name when the apply text is tapped, then closes. The start page and the first
 * package name come from intent extras. Each swipe replaces the held package name, and the apply
 * click writes it through Utils. Each resume turns a local theme list, seeded with a built-in
 * default entry, into JSON and saves it through Utils.
 */
package com.renvotia.applock100.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.google.gson.Gson;
import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.ThemePagerAdapter;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.Utils;

import java.util.ArrayList;

public class DownLoadedThemeActivity extends AppCompatActivity {

    private String TAG=DownLoadedThemeActivity.class.getSimpleName();
    private TextView tvApply;
    ArrayList<Themes> featuredThemeList = new ArrayList<>();
    ArrayList<Themes> downLoadedThemeList = new ArrayList<>();

    /**
     * Themes from the "themeList" intent extra. It backs both the pager adapter and the
     * page-change lookup, so a pager position indexes straight into it.
     */
    ArrayList<Themes> myList;

    private ViewPager viewpager;
    private ThemePagerAdapter adapter;

    /**
     * Package name written on apply. It starts as the intent extra and is replaced by the package
     * of each page the user lands on. If the user never swipes, the intent value is saved
     * unchanged.
     */
    private String selectedThemePackageName;
    private int selectedThemePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_download_theme);

        Log.d(TAG, "com.shoppinglist.todo-" + appInstalledOrNot("com.shoppinglist.todo"));

        myList= (ArrayList<Themes>) getIntent().getSerializableExtra("themeList");
        selectedThemePackageName=getIntent().getStringExtra("selectedThemePackageName");
        selectedThemePosition=getIntent().getIntExtra("selectedThemePosition",0);

        Log.e(TAG,"Intent Package Name==>"+selectedThemePackageName);
        Log.e(TAG,"Intent Position==>"+selectedThemePosition);

        Log.e(TAG,"Theme List Size===>"+myList.size());

        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Select Theme");
        }

        tvApply=(TextView)findViewById(R.id.txt_apply);

        viewpager = (ViewPager)findViewById(R.id.viewpager_theme);
        viewpager.setPageTransformer(true,new RotateUpTransformer());
        adapter = new ThemePagerAdapter(this,myList);
        viewpager.setAdapter(adapter);

        // Jumps to the page given by the intent, or to 0 when that extra is missing. It is set
        // after the adapter so the pager has items to move to.
        viewpager.setCurrentItem(selectedThemePosition);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e(TAG,"Selected Theme==>"+myList.get(position).name);
                Log.e(TAG,"Selecte Theme Package Name===>"+myList.get(position).packagename);
                selectedThemePackageName=myList.get(position).packagename;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the current selection under the key SelectedThemePackageName before
                // closing. Nothing is returned to the caller.
                Utils.saveToUserDefaults(DownLoadedThemeActivity.this,"SelectedThemePackageName",selectedThemePackageName);

                finish();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow acts like back. super is still called afterwards, since there is no early
        // return.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built-in entry marked isNative, with its package and image fields left empty. The
        // downloaded list is cleared first, so each resume saves it once.
        Themes defaultThemes=new Themes();
        defaultThemes.name="defaultTheme";
        defaultThemes.packagename="";
        defaultThemes.themeImage="";
        defaultThemes.isNative=true;

        downLoadedThemeList.clear();
        downLoadedThemeList.add(defaultThemes);

        // Gson turns the list into a JSON array string, saved under the key DownLoadedTheme.
        Gson gson = new Gson();
        String JSON_THEME=gson.toJson(downLoadedThemeList);
        Utils.saveDownLoadedTheme(this,"DownLoadedTheme",JSON_THEME);
    }
    /**
     * getPackageInfo throws NameNotFoundException when the package manager has no package by that
     * name. That exception maps to false, and any normal return maps to true.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onStart() {

        super.onStart();

    }
}
