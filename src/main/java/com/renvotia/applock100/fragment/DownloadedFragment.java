/*
 * Shows the themes counted as downloaded in a grid and keeps the stored downloaded and featured
 * lists current. onCreateView fills the grid straight from the JSON last saved under
 * DownLoadedTheme. Each onResume then either fetches the theme catalogue from the server or, when
 * offline, overwrites the saved list with only the built-in default theme. On a successful fetch
 * the handler splits the catalogue by whether each theme's package is installed, saves both halves
 * as JSON, then reads the downloaded half back and binds a new DownLoadedThemeAdapter.
 * FeaturedFragment runs the same split and writes the same two storage keys.
 */
package com.renvotia.applock100.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.DownLoadedThemeAdapter;
import com.renvotia.applock100.model.Theme;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DownloadedFragment extends Fragment
{
    private String TAG = "DownloadedFragment";
    /**
     * A new instance is created on each bind; the old one is not refreshed.
     */
    DownLoadedThemeAdapter adapter;
    /**
     * The list last decoded from stored JSON and shown in the grid.
     */
    ArrayList<Themes> arrayList;
    /**
     * Both split lists are cleared before each rebuild, so repeated resumes don't pile up
     * duplicates.
     */
    ArrayList<Themes> featuredThemeList = new ArrayList<>();
    ArrayList<Themes> downLoadedThemeList = new ArrayList<>();

    GridView  backgrid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded, container, false);

        backgrid = (GridView) view.findViewById(R.id.backgrid);

        // Reads the cached list first, so the grid has content before any network answer arrives.
        String data = Utils.getDownLoadedTheme(getActivity(), "DownLoadedTheme");
        if (data != null && !data.isEmpty()) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Themes>, so Gson
            // builds Themes objects rather than maps.
            Type type = new TypeToken<ArrayList<Themes>>() {
            }.getType();
            arrayList = gson.fromJson(data, type);

            // Gson returns null for a JSON null literal, and in that case the grid is left without
            // an adapter.
            if (arrayList != null) {
                Log.e(TAG, "JSON Array Size==>>" + arrayList.size());
                adapter = new DownLoadedThemeAdapter(getActivity(), arrayList);
                backgrid.setAdapter(adapter);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from another screen checks again which theme
        // packages are installed.
        boolean isConnected = Utils.isInternetConnected(getActivity());
        if (isConnected) {
            getData();
        } else {
            // Offline: only the built-in default theme is stored as downloaded
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            downLoadedThemeList.clear();
            downLoadedThemeList.add(defaultThemes);
            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            // The grid is not rebound here, so this offline list is shown only at the next
            // onCreateView.
            Utils.saveDownLoadedTheme(getActivity(), "DownLoadedTheme", json);
        }
    }

    private void getData()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The response arrives asynchronously; the handler drops it when the fragment is no
        // longer attached by that time.
        client.post(getActivity(), Urls.GET_THEMES, params, new GetDataResponseHanlder());
    }

    public class GetDataResponseHanlder extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
        {
            if (!isAdded()) {
                return;
            }
            // The raw body is saved under Theme before parsing, so it is stored even if parsing
            // then fails.
            Log.e(TAG, "-" + new String(responseBody));
            Utils.saveToUserDefaults(getActivity(), "Theme", new String(responseBody));

            Theme data;
            try {
                data = Theme.fromAnswer(responseBody);
            } catch (JsonSyntaxException e) {
                // A malformed body goes to onFailure, which only logs, so the stored lists and the
                // grid keep their earlier content.
                onFailure(statusCode, headers, responseBody, e);
                return;
            }
            // The native default entry, with an empty package name, is added first, so position 0
            // in the adapter is the default theme.
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            downLoadedThemeList.clear();
            featuredThemeList.clear();

            downLoadedThemeList.add(defaultThemes);
            for (int i = 0; i < data.listThemes.size(); i++) {
                // getActivity() is non-null here because isAdded() returned true at the top of
                // this callback.
                final PackageManager pm = getActivity().getPackageManager();
                // Installed theme packages count as downloaded, the rest as featured
                boolean isInstalled = isPackageInstalled(data.listThemes.get(i).packagename, pm);
                Log.e(TAG, " " + i + " " + isInstalled);
                if (isInstalled) {
                    // Example: a catalogue of three themes with one installed gives a downloaded
                    // list of two (default plus installed) and a featured list of two.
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
            // Both halves are saved before the rebind, so FeaturedFragment can read the same split
            // from storage.
            Utils.saveDownLoadedTheme(getActivity(), "DownLoadedTheme", json);

            String json1 = gson.toJson(featuredThemeList);
            Utils.saveFeaturedTheme(getActivity(), "FeaturedTheme", json1);

            // The grid is rebuilt from the JSON just saved, not from the in-memory list, so it
            // shows exactly what a later onCreateView would read.
            String data1 = Utils.getDownLoadedTheme(getActivity(), "DownLoadedTheme");
            if (data1 != null && !data1.isEmpty()) {
                Type type = new TypeToken<ArrayList<Themes>>() {
                }.getType();
                arrayList = gson.fromJson(data1, type);

                if (arrayList != null) {
                    Log.e(TAG, "JSON Array Size==>>" + arrayList.size());
                    adapter = new DownLoadedThemeAdapter(getActivity(), arrayList);
                    backgrid.setAdapter(adapter);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Failures are only logged, and the grid keeps what it showed from the cache.
            error.printStackTrace();
            Log.e(TAG, "Status Code-" + statusCode);
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only not-installed signal checked.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager)
    {
        boolean isPackageExist = false;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            isPackageExist = true;
        } catch (PackageManager.NameNotFoundException e) {
            isPackageExist = false;     // application is not installed
        }
        return isPackageExist;
    }
}
