/*
 * Sets up the toolbar, adds a new LockFragment to the container and forwards each change of the
 * search field to the fragment's searchApps. The options menu starts the theme, lock type, hide
 * and camera screens. The vault item instead collects the hidden files itself and hands their
 * paths to FullScreenViewActivity.
 */
package com.renvotia.applock100.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.renvotia.applock100.R;
import com.renvotia.applock100.fragment.LockFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen after unlocking: the app list of LockFragment with a search field, and a menu to
 * the other screens. Back closes it with RESULT_OK, so the lock screen that opened it closes too.
 */
public class DashboardActivity extends BaseActivity {

    private String TAG = "DashboardActivity";
    EditText etSearch;
    LockFragment lockFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("App Lock");
        }

        // lockFragment must be set before the search listener is attached, since every edit of the
        // field calls it.
        lockFragment = (LockFragment) LockFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, lockFragment).commit();

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit with the whole current text, so clearing the field searches
                // with an empty string.
                lockFragment.searchApps(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each handled item returns true so the event stops here, and any other id falls through
        // to the default handling.
        switch (item.getItemId()) {
            case R.id.action_theme:
                intent = new Intent(DashboardActivity.this, ThemeSelectorActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_locktype:
                intent = new Intent(DashboardActivity.this, LockTypeActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_hide:
                intent = new Intent(DashboardActivity.this, PhotoVidioSelectionActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_camera:
                intent = new Intent(DashboardActivity.this, CameraActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_vault:
                openVault();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the viewer on every file of the hidden photo and video folders.
     */
    private void openVault() {
        // Only files lying directly inside the two folders are collected; subfolders are not
        // entered.
        ArrayList<String> objects = new ArrayList<String>();
        // Both folders lie under the external storage root. For example, with root
        // /storage/emulated/0 the photos folder is /storage/emulated/0/.SecretData/.Photos/.
        String[] folders = {Environment.getExternalStorageDirectory() + "/.SecretData/.Photos/",
                Environment.getExternalStorageDirectory() + "/.SecretData/.Videos/"};
        for (int i = 0; i < folders.length; i++) {
            // listFiles gives null when a folder does not exist or cannot be read, and that folder
            // then adds nothing.
            File[] files = new File(folders[i]).listFiles();
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    if (files[j].isFile()) {
                        objects.add(files[j].getAbsolutePath());
                    }
                }
            }
        }
        Log.e(TAG, "Hidden files==>" + objects.size());
        // When nothing is found, a toast replaces opening an empty viewer. For example, two photos
        // and one video give a list of three paths, with the photos first.
        if (objects.size() == 0) {
            Toast.makeText(DashboardActivity.this, "No hidden photos or videos", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(DashboardActivity.this, FullScreenViewActivity.class);
            // The ArrayList is passed as a Serializable extra under the key MediaObjects.
            intent.putExtra("MediaObjects", objects);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
