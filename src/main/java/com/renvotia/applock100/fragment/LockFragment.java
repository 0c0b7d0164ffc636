/*
 * Shows the device's launcher apps in a list and lets the user lock or unlock each one, recording
 * locks as rows with flag 1 in the "getapppackage" table. initview wires the views and listeners,
 * shows a wait dialog and starts GetData. GetData builds listpackage in the background, reads each
 * app's lock state from the table and sorts the list by label, then closes the dialog and fills
 * the adapter on the UI thread. Item clicks insert or delete the app's row and update the adapter
 * to match, while searchApps shows a filtered copy of listpackage. Every click also advances a
 * global counter that asks the host activity to show ads.
 */
package com.renvotia.applock100.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.MyAdapter;
import com.renvotia.applock100.model.App;
import com.renvotia.applock100.model.GlobalClass;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.ThemeSelectorActivity;
import com.renvotia.applock100.utils.DataBase;
import com.renvotia.applock100.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LockFragment extends BaseFragment {

    private ListView lvapp;
    private MyAdapter adapter;
    /**
     * Full app list built by GetData; searchApps filters from it without changing it, so clearing
     * the search can bring back every entry.
     */
    private ArrayList<App> listpackage;
    /**
     * Rebuilt on each search and handed to the adapter in place of the full list.
     */
    private ArrayList<App> listFilteredPackage;
    private CircularProgressView progresssBar;
    private RelativeLayout relThemePlate;
    private ImageView imgClosePlate;

    public static Fragment newInstance() {
        return new LockFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_applock, container, false);

        initview(view);

        showBannerAds(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initview(View view) {

        Log.e("lock app", "lockappfragment");

        listpackage = new ArrayList<App>();

        adapter = new MyAdapter(getActivity());

        progresssBar = (CircularProgressView) view.findViewById(R.id.progress_view);

        relThemePlate = (RelativeLayout) view.findViewById(R.id.rel_theme_plate);

        imgClosePlate = (ImageView) view.findViewById(R.id.img_close_theme);

        lvapp = (ListView) view.findViewById(R.id.list_apps);

        lvapp.setOnItemClickListener(mItemClickListener);

        // The plate stays visible until either listener below stores true under "is_theme_plate",
        // after which it is hidden on every later view creation.
        if (Utils.getBooleanFromUserDefaults(getActivity(), "is_theme_plate"))
            relThemePlate.setVisibility(View.GONE);

        relThemePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relThemePlate.setVisibility(View.GONE);
                Utils.saveBooleanToUserDefaults(getActivity(), "is_theme_plate", true);
                Intent intent = new Intent(getActivity(), ThemeSelectorActivity.class);
                startActivity(intent);
            }
        });

        imgClosePlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relThemePlate.setVisibility(View.GONE);
                Utils.saveBooleanToUserDefaults(getActivity(), "is_theme_plate", true);
            }
        });

        lvapp.setAdapter(adapter);

        // The dialog is closed in GetData.onPostExecute once the list is ready.
        Utils.showWaitDialog(getActivity());

        new GetData().execute();

    }

    /**
     * Toggles the lock state of the clicked app, using the adapter row's status as the current
     * state.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, final int position, final long id) {
            // The counter advances on every click, before the lock state is read or changed.
            counterdisplay();
            // The sound plays only when the stored setting is 0; MediaPlayer.create returns null
            // if the player can't be created, and releasing in onCompletion frees each player
            // after one playback.
            if (Utils.getIntFromUserDefaults(getActivity(), "param_valid_sound") == 0) {
                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.lock_sound);
                if (mp != null) {
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp.start();
                }
            }
            boolean isChecked = adapter.getItem(position).status;
            if (!isChecked) {
                ContentValues values = new ContentValues();
                values.put("packagename", adapter.getItem(position).getAppsPackagename());
                values.put("flag", "1");
                DataBase db = new DataBase(getActivity());
                db.open();
                long result = db.insert("getapppackage", values);
                db.close();
                // The row is marked locked only when insert does not return -1, so a failed insert
                // leaves the checkbox unchanged.
                if (result != -1) {
                    adapter.setSelected(position, true);
                    Log.e("", "Insert Method");
                } else {
                    Log.e("", "Fail");
                }
            } else {
                DataBase db = new DataBase(getActivity());
                db.open();
                // Matches the same package-plus-flag-1 condition that GetData uses to decide
                // whether an app is locked.
                String where = DataBase.packagename + "='" + adapter.getItem(position).getAppsPackagename() + "' and " + DataBase.flag + "=" + "1";
                db.delete("getapppackage", where);
                db.close();
                Log.e("", "Delete Method");
                // The row is unmarked whatever the delete returns.
                adapter.setSelected(position, false);
            }
        }
    };

    /**
     * Loads the app list off the UI thread; onPostExecute then passes it to the adapter.
     */
    public class GetData extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // A fresh list means a repeated run replaces the earlier results instead of appending
            // to them.
            listpackage = new ArrayList<App>();
            // Matches every activity shown in the launcher, so an app with several launcher
            // activities yields several entries before the label check below.
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager packageManager = null;
            try {
                packageManager = getActivity().getPackageManager();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // getActivity returns null once the fragment is detached; the task then returns early
            // and onPostExecute shows an empty list.
            if (packageManager == null) {
                return "";
            }
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);

            DataBase dataBase = null;
            try {
                dataBase = new DataBase(getActivity());
                dataBase.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                for (int i = 0; i < pkgAppsList.size(); i++) {

                    // Checked on every pass so that, if the fragment detaches mid-loop, the
                    // remaining entries are skipped instead of loading labels with no activity.
                    if (getActivity() != null && pkgAppsList != null && pkgAppsList.get(i) != null) {


                        String appname = pkgAppsList.get(i).activityInfo.applicationInfo.loadLabel(packageManager).toString();
                        String pname = pkgAppsList.get(i).activityInfo.packageName;
                        Drawable d = pkgAppsList.get(i).activityInfo.applicationInfo.loadIcon(packageManager);

                        // skip apps whose label is already in the list
                        boolean bit = true;
                        // The comparison ignores case, so packages labelled "Mail" and "mail"
                        // produce a single entry, the first one found.
                        for (int j = 0; j < listpackage.size(); j++) {
                            App duplicateinfo = listpackage.get(j);
                            if (duplicateinfo.getAppname().equalsIgnoreCase(appname)) {
                                bit = false;
                                break;
                            }
                        }
                        // Keeps this app itself out of the list so it can't be locked.
                        if (!pname.equalsIgnoreCase("com.renvotia.applock100")) {
                            if (bit) {
                                App packageinfo = new App();

                                packageinfo.setAppname(appname);
                                packageinfo.setAppsPackagename(pname);
                                packageinfo.setAppsIcon(d);

                                listpackage.add(packageinfo);

                                boolean lockstatus = false;
                                if (dataBase != null) {
                                    // Any matching row with flag 1 marks the app locked; no
                                    // matching row leaves status false.
                                    Cursor cursor = dataBase.fetch("getapppackage", DataBase.packagename + "='" + pname + "' AND " + DataBase.flag + "=" + "1");
                                    if (cursor != null && cursor.getCount() > 0) {
                                        lockstatus = true;
                                        packageinfo.status = lockstatus;
                                    } else {
                                        lockstatus = false;
                                        packageinfo.status = lockstatus;
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }
                        }
                    }

                }

            } catch (Exception ex) {
                // An exception ends the loop early but keeps the apps collected up to that point.
                ex.printStackTrace();
            }

            dataBase.close();

            // compareTo is case-sensitive, so uppercase labels sort before lowercase ones: "Zoom"
            // comes before "alarm".
            Collections.sort(listpackage, new Comparator<App>() {
                public int compare(App object1, App object2) {

                    return object1.getAppname().compareTo(object2.getAppname());
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Utils.closeWaitDialog();

            // Runs on the UI thread, so the adapter is updated only after the background work has
            // finished.
            adapter.AddMydata(listpackage);

        }

    }

    /**
     * Increments the shared counter and shows ads each time it reaches a multiple of 5: from 4 it
     * becomes 5, and 5 % 5 == 0 triggers initAds. The cast requires the fragment to be hosted by
     * DashboardActivity.
     */
    public void counterdisplay() {
        GlobalClass.globalvar += 1;
        Log.e("counter value", "" + GlobalClass.globalvar);
        if (GlobalClass.globalvar % 5 == 0) {
            ((DashboardActivity) getActivity()).initAds();
        }
    }

    /**
     * Matches labels ignoring case by uppercasing both sides; empty text matches every label and
     * restores the full list. If the list is not loaded yet, the adapter receives an empty list.
     */
    public void searchApps(String text) {
        listFilteredPackage = new ArrayList<>();
        listFilteredPackage.clear();
        try {

            if (listpackage != null) {
                for (int i = 0; i < listpackage.size(); i++) {
                    if (listpackage.get(i).getAppname().toUpperCase().contains(text.toUpperCase())) {
                        listFilteredPackage.add(listpackage.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (adapter != null) {
            adapter.AddMydata(listFilteredPackage);
        }
    }

    /**
     * Passes the layout's adView to the inherited initBannerAds.
     */
    private void showBannerAds(View view) {
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        initBannerAds(mAdView);
    }
}
