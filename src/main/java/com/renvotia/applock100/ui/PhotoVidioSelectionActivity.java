/*
 * Lists the device's photo and video folders in a grid and lets the user pick one. A background
 * task queries MediaStore for images and then videos, newest first, and builds a list of
 * BucketEntry objects flagged as image or video. Picking a folder opens PhotosSelectionActivity or
 * VidiosSelectionActivity with the folder name. An OK result from that screen is passed back, and
 * this screen closes.
 */
package com.renvotia.applock100.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.renvotia.applock100.R;
import com.renvotia.applock100.adapter.BucketGridAdapter;
import com.renvotia.applock100.model.BucketEntry;

import java.util.ArrayList;

public class PhotoVidioSelectionActivity extends AppCompatActivity {
    private static String TAG = "PhotoVideoSelectionActivity";

    GridView gridView;
    Cursor mCursor;
    /**
     * Column order must match the INDEX_ constants: bucket id, bucket name, file path. Both
     * projections use the same order so one loop body reads either cursor.
     */
    private final String[] PROJECTION_BUCKET_VIDEOS = {
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATA};

    private final String[] PROJECTION_BUCKET_IMAGES = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA};

    /**
     * Positions into the projections above; reordering a projection requires changing these too.
     */
    private final int INDEX_BUCKET_ID = 0;
    private final int INDEX_BUCKET_NAME = 1;
    private final int INDEX_BUCKET_URL = 2;
    private ProgressBar progressBar;

    /**
     * Filled on the background thread and handed to the adapter in onPostExecute. The grid has no
     * items to click before then, so the click handler reads a finished list.
     */
    ArrayList<BucketEntry> buffer = new ArrayList<>();

    private boolean isPhoto = false;

    @Override
    public void startLockTask() {
        super.startLockTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vidio_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        actionBar.setTitle("Gallery");

        gridView = (GridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        new GetData().execute();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                // position indexes buffer directly, which matches because the adapter was built
                // from the same list. Request code 101 lets onActivityResult recognise this
                // launch.
                if (buffer.get(position).isImage){
                    i = new Intent(getApplicationContext(), PhotosSelectionActivity.class);
                }else {
                    i = new Intent(getApplicationContext(), VidiosSelectionActivity.class);
                }
                i.putExtra("name", buffer.get(position).bucketName);
                startActivityForResult(i, 101);
            }
        });
    }

    /**
     * An instance field set at construction, so it is ready before onCreate starts GetData even
     * though it appears after onCreate. The same column name also sorts the video query.
     */
    final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish is called and then onBackPressed, and the item is reported as handled.
                finish();
                onBackPressed();
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }


    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The queries run here, on the background thread. The grid is given its adapter in
            // onPostExecute, on the UI thread, which then hides the progress bar.
            mCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET_IMAGES,
                    null, null, orderBy + " DESC");
            try {

                while (mCursor.moveToNext()) {

                    Log.e(TAG, "INDEX_BUCKET_ID:"+mCursor.getInt(INDEX_BUCKET_ID));
                    Log.e(TAG, "INDEX_BUCKET_NAME:"+mCursor.getString(INDEX_BUCKET_NAME));
                    Log.e(TAG, "INDEX_BUCKET_URL:"+mCursor.getString(INDEX_BUCKET_URL));

                    BucketEntry entry = new BucketEntry(mCursor.getInt(INDEX_BUCKET_ID),
                            mCursor.getString(INDEX_BUCKET_NAME),
                            mCursor.getString(INDEX_BUCKET_URL), true);
                    // contains relies on BucketEntry.equals, so that method decides which rows
                    // collapse into one entry. Because of the DESC order, the first row kept for
                    // an entry is its newest.
                    if (!buffer.contains(entry)) {
                        buffer.add(entry);
                    }
                }


            } finally {
                mCursor.close();
            }

            mCursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET_VIDEOS,
                    null, null, orderBy + " DESC");
            try {
                while (mCursor.moveToNext()) {
                    Log.e(TAG, "INDEX_BUCKET_ID:"+mCursor.getInt(INDEX_BUCKET_ID));
                    Log.e(TAG, "INDEX_BUCKET_NAME:"+mCursor.getString(INDEX_BUCKET_NAME));
                    Log.e(TAG, "INDEX_BUCKET_URL:"+mCursor.getString(INDEX_BUCKET_URL));

                    // The last argument, false, marks video entries, which open the video picker
                    // when clicked.
                    BucketEntry entry = new BucketEntry(mCursor.getInt(INDEX_BUCKET_ID),
                            mCursor.getString(INDEX_BUCKET_NAME),
                            mCursor.getString(INDEX_BUCKET_URL), false);
                    if (!buffer.contains(entry)) {
                        buffer.add(entry);
                    }
                }

            } finally {
                mCursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            BucketGridAdapter adapter = new BucketGridAdapter(getApplicationContext(), buffer,
                    false);

            gridView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 matches the folder launch; success closes this screen with RESULT_OK for its own
        // caller.
        if (resultCode == RESULT_OK && requestCode == 101) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
