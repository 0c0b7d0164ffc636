/*
 * Shows the themes whose packages are not installed, fetching the catalogue once each time the
 * view is created. A progress bar shows while the request runs. The response handler hides it,
 * splits the catalogue into installed (downloaded) and not-installed (featured) lists, saves both
 * as JSON, then reads the featured list back and binds it to a FeaturedThemeAdapter or shows a
 * no-themes message. Offline, it saves only the built-in default theme as downloaded and shows a
 * connection message. Taps read arrayList, the same list the grid's adapter was built from.
 */
package com.renvotia.applock100.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.FeaturedThemeAdapter;
import com.renvotia.applock100.model.Theme;
import com.renvotia.applock100.model.Themes;
import com.renvotia.applock100.ui.ThemeActivity;
import com.renvotia.applock100.utils.AlertMessages;
import com.renvotia.applock100.utils.Urls;
import com.renvotia.applock100.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FeaturedFragment extends Fragment {
    private String TAG = "FeaturedFragment";
    /**
     * The featured list decoded from storage and bound to the grid; the item click listener also
     * reads it.
     */
    ArrayList<Themes> arrayList;
    private TextView tvNoTheme;
    private ProgressBar progressBar;
    AlertMessages message;
    /**
     * Cleared at the start of each split, so a new response replaces the earlier results instead
     * of adding to them.
     */
    ArrayList<Themes> featuredThemeList = new ArrayList<>();
    ArrayList<Themes> downLoadedThemeList = new ArrayList<>();
    private GridView backgrid;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured, container, false);

        backgrid = (GridView) view.findViewById(R.id.themegrid);
        tvNoTheme = (TextView) view.findViewById(R.id.tv_no_theme);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        message = new AlertMessages(getActivity());
        // position indexes arrayList directly, which lines up with the cells because the adapter
        // was built from that same list.
        backgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ThemeActivity.class);
                // The whole list goes as a Serializable ArrayList extra, along with the tapped
                // index and its package name.
                intent.putExtra("themeList", arrayList);
                intent.putExtra("selectedThemePosition", position);
                intent.putExtra("selectedThemePackageName", arrayList.get(position).packagename);
                getActivity().startActivity(intent);
            }
        });
        // Unlike DownloadedFragment, the fetch runs from onCreateView, so it happens once per view
        // creation rather than on every resume.
        boolean isConnected = Utils.isInternetConnected(getActivity());
        if (isConnected) {
            getData();
        } else {
            // Hidden at once because no request will finish to hide it.
            progressBar.setVisibility(View.GONE);
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            downLoadedThemeList.clear();
            downLoadedThemeList.add(defaultThemes);
            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            // The featured list is not saved here, so whatever was stored under FeaturedTheme
            // before stays.
            Utils.saveDownLoadedTheme(getActivity(), "DownLoadedTheme", json);
            tvNoTheme.setVisibility(View.VISIBLE);
            tvNoTheme.setText("Please check your internet connection.");
        }
        return view;
    }

    private void getData() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        client.post(getActivity(), Urls.GET_THEMES, params, new GetDataResponseHanlder());
    }

    public class GetDataResponseHanlder extends AsyncHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The answer is dropped when the fragment was detached while the request ran
            if (!isAdded()) {
                return;
            }
            // Hidden before parsing, so it also goes away when a parse failure jumps to onFailure.
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, "-" + new String(responseBody));
            // The raw body is saved under Theme before parsing, so it is stored even if parsing
            // then fails.
            Utils.saveToUserDefaults(getActivity(), "Theme", new String(responseBody));

            Theme data;
            try {
                data = Theme.fromAnswer(responseBody);
            } catch (JsonSyntaxException e) {
                // onFailure hides the progress bar and shows the no-themes message.
                onFailure(statusCode, headers, responseBody, e);
                return;
            }
            Themes defaultThemes = new Themes();
            defaultThemes.name = "defaultTheme";
            defaultThemes.packagename = "";
            defaultThemes.themeImage = "";
            defaultThemes.isNative = true;
            downLoadedThemeList.clear();
            featuredThemeList.clear();

            // The default entry goes only into the downloaded list, so it never appears in the
            // featured grid.
            downLoadedThemeList.add(defaultThemes);
            for (int i = 0; i < data.listThemes.size(); i++) {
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

            Log.e(TAG, "Total Theme==>" + data.listThemes.size());
            Log.e(TAG, "Downloaded Theme==>" + downLoadedThemeList.size());
            Log.e(TAG, "Featured Theme===>" + featuredThemeList.size());

            Gson gson = new Gson();
            String json = gson.toJson(downLoadedThemeList);
            // Saved under the same keys DownloadedFragment uses, so whichever fragment's response
            // is handled last decides the stored lists.
            Utils.saveDownLoadedTheme(getActivity(), "DownLoadedTheme", json);

            String json1 = gson.toJson(featuredThemeList);
            Utils.saveFeaturedTheme(getActivity(), "FeaturedTheme", json1);

            // The grid is built from the featured JSON just saved, not from featuredThemeList
            // directly.
            String data1 = Utils.getFeaturedTheme(getActivity(), "FeaturedTheme");
            Log.e(TAG, "Data==>" + data);

            if (data1 != null) {
                if (!data1.isEmpty()) {
                    Type type = new TypeToken<ArrayList<Themes>>() {
                    }.getType();
                    arrayList = gson.fromJson(data1, type);

                    // Three cases lead to the same message: no stored string, an empty string, or
                    // a decoded list that is null or empty. For example, when every catalogue
                    // theme is installed the featured list saves as [] and the message shows.
                    if (arrayList != null && arrayList.size()>0) {
                        Log.e(TAG, "JSON Array Size==>>" + arrayList.size());
                        // A new adapter replaces any earlier one on each successful response.
                        FeaturedThemeAdapter adapter = new FeaturedThemeAdapter(getActivity(), arrayList);
                        backgrid.setAdapter(adapter);
                    } else {

                        tvNoTheme.setVisibility(View.VISIBLE);
                        tvNoTheme.setText("No themes available.");
                    }
                } else {

                    tvNoTheme.setVisibility(View.VISIBLE);
                    tvNoTheme.setText("No themes available.");
                }
            } else {

                tvNoTheme.setVisibility(View.VISIBLE);
                tvNoTheme.setText("No themes available.");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Runs for network errors and also for bodies that fail to parse, when onSuccess
            // passes them here.
            error.printStackTrace();
            Log.e(TAG, "Status Code-" + statusCode);
            progressBar.setVisibility(View.GONE);
            tvNoTheme.setVisibility(View.VISIBLE);
            tvNoTheme.setText("No themes available.");
        }
    }

    /**
     * The same installed check as in DownloadedFragment: a NameNotFoundException from
     * getPackageInfo means the package is not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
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
