/*
 * Shows the videos of one media-store bucket, named by the "name" intent extra, in a grid and
 * moves the ones the user ticks into a hidden folder on external storage. The grid adapter keeps
 * the tick state by position in a SparseBooleanArray. The activity's select flag decides whether
 * the next select-all sets or clears every tick. handleToolBar swaps the options toolbar in and
 * out as a selection starts or ends. Locking first creates the target folder, then runs LockAsync,
 * which renames each file, records it through VideoManager, removes its media-store row, asks for
 * a rescan and finishes with RESULT_OK.
 */
package com.renvotia.applock100.ui;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.renvotia.applock100.DataBaseManager.VideoManager;
import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class VidiosSelectionActivity extends BaseActivity {

    GridView gridView;
    VideoThumbAdapter imageAdapter;
    /**
     * Filled once by initPhoneVideos; the adapter is given this same list object, so both read the
     * same paths by position.
     */
    ArrayList<String> videosPaths = new ArrayList<>();
    /**
     * Built once when the class loads, from the external storage root; every hidden file is
     * renamed into this folder.
     */
    public static final String hideVideo = Environment.getExternalStorageDirectory() + "/.SecretData/.Videos/";
    /**
     * True means the next selectAll ticks every item; selectAll flips it, and the home action
     * forces it to false first.
     */
    boolean select = true;

    Toolbar toolbar,toolbarOptions;
    private ImageView tbBack;

    /**
     * Created in onPreExecute, updated in onProgressUpdate and dismissed in onPostExecute of
     * LockAsync.
     */
    ProgressDialog loading = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vidios_selection);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        loadBannerAds(mAdView);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarOptions = (Toolbar) findViewById(R.id.toolbar_options);
        tbBack = (ImageView) findViewById(R.id.tbBack);
        tbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The options toolbar becomes the action bar, so the menu items and the home arrow handled
        // in onOptionsItemSelected live on it.
        setSupportActionBar(toolbarOptions);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        gridView = (GridView) findViewById(R.id.gridview);

        // When the extra is absent, String.valueOf turns the null into the text "null", and the
        // query looks for a bucket with that literal name.
        initPhoneVideos(getIntent().getStringExtra("name"));
    }


    private void initPhoneVideos(String name) {
        try {
            String bucketName = name;
            String searchParams = null;

            searchParams = "bucket_display_name = ?";

            String[] projection = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.Media._ID};
            // Matches rows in the external video collection whose bucket display name equals the
            // argument, newest first by date taken; only the DATA path column is read below.
            Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, searchParams, new String[]{String.valueOf(bucketName)}, "datetaken DESC");
            // A null cursor leaves the grid with no adapter, so onLockClicked then does nothing;
            // any exception is printed and swallowed, with the same result.
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String photosPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                    try {
                        videosPaths.add(photosPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                cursor.close();

                // Created only after the loop, so the adapter starts with every path and no ticks.
                imageAdapter = new VideoThumbAdapter(VidiosSelectionActivity.this, R.layout.imagegrid, videosPaths);
                gridView.setAdapter(imageAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects the ticked paths and starts the move, or shows a toast when none is ticked.
     */
    public void onLockClicked() {
        ArrayList<String> mTempArry;
        if (imageAdapter != null) {
            mTempArry = imageAdapter.getCheckedItems();
            if (mTempArry.size() > 0) {
                // The folder must exist before LockAsync renames into it.
                createImageDir();
                new LockAsync(mTempArry).execute();

            } else {
                Toast.makeText(VidiosSelectionActivity.this, "Select at least one file", Toast.LENGTH_LONG).show();
            }
        }
    }

    public Bitmap generateThum(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 80, 80, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * The result of mkdirs is not checked; if the folder cannot be made, each later renameTo
     * returns false and that file is skipped.
     */
    public void createImageDir() {
        File direct = new File(hideVideo);
        if (!(direct.exists() && direct.isDirectory())) {
            try {
                direct.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Directory exist");
        }
    }


    /**
     * Binds each path to a grid cell and tracks ticks in booleanArray keyed by position. A
     * position that was never touched reads as false.
     */
    public class VideoThumbAdapter extends ArrayAdapter<String> {
        Context mContext;
        LayoutInflater mInflater;
        SparseBooleanArray booleanArray;
        ArrayList<String> mList = new ArrayList<String>();

        public VideoThumbAdapter(Context context, int resoureid, ArrayList<String> _images) {
            super(context, resoureid, _images);
            this.mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mList = _images;
            booleanArray = new SparseBooleanArray();

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Walks positions in list order, e.g. paths [a, b, c] with positions 0 and 2 ticked gives
         * [a, c].
         */
        public ArrayList<String> getCheckedItems() {
            ArrayList<String> mTempArry = new ArrayList<String>();

            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i) == true) {
                    mTempArry.add(mList.get(i));
                }
            }

            return mTempArry;
        }

        /**
         * Toggles between ticking every position and clearing every position. Only the clearing
         * branch touches the toolbar, hiding the options toolbar; ticking all leaves it as it is.
         */
        public void selectAll() {
            if (select) {
                for (int i = 0; i < mList.size(); i++) {
                    booleanArray.put(i, true);
                }
                notifyDataSetChanged();
                select = false;
            } else {
                for (int i = 0; i < mList.size(); i++) {
                    booleanArray.put(i, false);
                }
                notifyDataSetChanged();
                select = true;
                handleToolBar(mContext, toolbarOptions, toolbar, false);
            }

        }

        public Integer getCheckedcounts() {
            Integer in = 1;
            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i) == true) {
                    in = in + 1;
                }
            }
            return in;
        }

        /**
         * Counts ticked positions from zero; the click listener uses it to tell when the last tick
         * was removed.
         */
        public Integer getCheckedCountForTextView() {
            Integer in = 0;
            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i) == true) {
                    in = in + 1;
                }
            }
            return in;
        }

        /**
         * Reuses recycled cells through the ViewHolder tag and sets both tick views on every bind,
         * since a recycled cell can still show the state of its previous position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.imagegrid, null);
                holder = new ViewHolder();
                holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
                holder.mCheckBox = (ImageButton) convertView.findViewById(R.id.rememberMeCheckBox);
                holder.videoIndicator = (ImageView) convertView.findViewById(R.id.videoIndicator);
                holder.selectedVideo = (ImageView) convertView.findViewById(R.id.rl_selected_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String path = mList.get(position);

            // Glide loads a frame of the video file by its file path and shows the placeholder
            // drawable until it arrives.
            Glide.with(mContext).load("file://" + path).placeholder(R.drawable.background_drawable).fitCenter().into(holder.thumbnailImageView);
            holder.videoIndicator.setVisibility(View.VISIBLE);


            // Read from the map on every bind, so ticks survive scrolling and
            // notifyDataSetChanged.
            boolean checkState = booleanArray.get(position);


            if (checkState) {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.selectedVideo.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckBox.setVisibility(View.GONE);
                holder.selectedVideo.setVisibility(View.GONE);
            }

            // A new listener is attached on every bind and captures this bind's position,
            // replacing the one left on a recycled cell.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean value = booleanArray.get(position);
                    // Looks the views up in the clicked cell itself rather than through the
                    // holder; both give the same children of the cell.
                    final ImageView selectedView = (ImageView)v.findViewById(R.id.rl_selected_image);
                    final ImageButton btn = (ImageButton) v.findViewById(R.id.rememberMeCheckBox);

                    if (value) {
                        btn.setVisibility(View.GONE);
                        selectedView.setVisibility(View.GONE);

                    }

                    if (!value) {
                        btn.setVisibility(View.VISIBLE);
                        selectedView.setVisibility(View.VISIBLE);
                        // Showing the toolbar on every new tick is harmless, because handleToolBar
                        // does nothing when the options toolbar is already visible.
                        handleToolBar(mContext, toolbarOptions, toolbar, true);
                    }
                    // Stores the flipped state only after the views are updated; the count below
                    // therefore already includes this click.
                    booleanArray.put(position, value ? false : true);
                    int count = getCheckedCountForTextView();
                    // hide the selection toolbar once nothing is selected
                    if (count == 0) {
                        handleToolBar(mContext, toolbarOptions, toolbar, false);
                    }
                }
            });

            return convertView;
        }
    }

    static class ViewHolder {
        ImageView thumbnailImageView;
        ImageButton mCheckBox;
        ImageView videoIndicator;
        ImageView selectedVideo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_video_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Forcing select to false makes the following selectAll take its clearing branch, so
            // the home arrow always removes every tick.
            case android.R.id.home:
                handleToolBar(getApplicationContext(), toolbarOptions, toolbar, false);
                select = false;
                imageAdapter.selectAll();
                return true;
            case R.id.lock:
                onLockClicked();
                return true;

            case R.id.select_all:
                imageAdapter.selectAll();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 56 dp at 320 dpi gives 56 × 2 = 112 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Static, so the caller passes the context and both toolbars. With isShow true it reveals
     * otherToolbar only if it is not yet visible. With isShow false it hides otherToolbar only if
     * it is visible, so repeated calls in either direction have no effect.
     */
    public static void handleToolBar(Context context,final Toolbar otherToolbar,final Toolbar toolbarMain,boolean isShow){
        final Animation fade_in = AnimationUtils.loadAnimation(context.getApplicationContext(), android.R.anim.fade_in);
        final Animation fade_out = AnimationUtils.loadAnimation(context.getApplicationContext(), android.R.anim.fade_out);
        if(isShow){
            if(otherToolbar.getVisibility() != View.VISIBLE){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The circle is centred 56 dp in from the right edge and 23 dp down, and grows
                    // from radius 0 to the diagonal so it covers the whole bar. For example, a
                    // 1080 px wide bar at 480 dpi gives a centre of (1080 − 168, 69) = (912, 69).
                    Animator anim = ViewAnimationUtils.createCircularReveal(otherToolbar, otherToolbar.getWidth() - (int)convertDpToPixel(56, context), (int)convertDpToPixel(23, context), 0, (float) Math.hypot(otherToolbar.getWidth(), otherToolbar.getHeight()));
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The main toolbar is made visible and faded in only after the reveal
                            // has finished.
                            toolbarMain.setVisibility(View.VISIBLE);
                            toolbarMain.startAnimation(fade_in);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // The view must be visible while the reveal animator runs, or the reveal would
                    // not be drawn.
                    otherToolbar.setVisibility(View.VISIBLE);
                    anim.setDuration(300);
                    anim.start();
                    otherToolbar.setEnabled(true);
                    fade_in.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });


                } else {
                    // Below Lollipop there is no circular reveal, so the bar simply appears.
                    otherToolbar.setVisibility(View.VISIBLE);
                    otherToolbar.setEnabled(true);

                }
            }
        }else {
            if(otherToolbar.getVisibility() == View.VISIBLE){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The shrinking circle runs on toolbarMain, from the diagonal down to 0, using
                    // the same centre as the reveal.
                    Animator anim = ViewAnimationUtils.createCircularReveal(toolbarMain, toolbarMain.getWidth() - (int) convertDpToPixel(56, context), (int) convertDpToPixel(23, context), (float) Math.hypot(toolbarMain.getWidth(), toolbarMain.getHeight()), 0);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // otherToolbar is faded out and made invisible only when the shrink
                            // ends.
                            otherToolbar.startAnimation(fade_out);
                            otherToolbar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    anim.setDuration(300);
                    anim.start();


                } else {
                    otherToolbar.startAnimation(fade_out);
                    otherToolbar.setVisibility(View.INVISIBLE);

                }

                // These two steps run at once and do not wait for the animation to end.
                toolbarMain.getMenu().clear();
                otherToolbar.setEnabled(false);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Moves the given paths off the UI thread, reporting "moved/total" text as it goes.
     */
    public class LockAsync extends AsyncTask<Void, String, Void> {
        ArrayList<String> mTempArry;

        public LockAsync(ArrayList<String> mTempArry) {
            this.mTempArry = mTempArry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                loading = new ProgressDialog(VidiosSelectionActivity.this);
                loading.setMessage("Hiding photos... ");
                loading.show();
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The total is fixed at the start; files that fail to move still count in it, so the
            // progress can end below the total, e.g. "4/5".
            int totalFilesToMove = mTempArry.size();
            int filesmoved = 0;

            VideoManager videoManager = new VideoManager(VidiosSelectionActivity.this);
            for (int i = 0; i < mTempArry.size(); i++) {
                File fileinDirectory = new File(mTempArry.get(i));
                // A video of the same name hidden earlier is kept: this one takes a free name
                // beside it.
                File newfilee = Utils.freeFile(hideVideo, fileinDirectory.getName());

                // renameTo moves the file without copying it; when it returns false, the file is
                // not counted, not recorded and its media-store row is kept.
                boolean renamed = fileinDirectory.renameTo(newfilee);
                if (renamed) {
                    Log.d("file moved", "true " + newfilee.getPath());

                    try {
                        // Records the name in the vault and the original path of each moved file,
                        // first, so a failing media store delete cannot leave it unrecorded.
                        videoManager.insertVideo(newfilee.getName(), fileinDirectory.getPath());

                        // Removes the media-store row whose data column equals the old path, so
                        // the gallery no longer lists the moved file.
                        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.DATA + "=?", new String[]{fileinDirectory.getPath()});

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    filesmoved = filesmoved + 1;
                    // Publishes text such as "3/5", which onProgressUpdate shows on the UI thread.
                    publishProgress(filesmoved + "/" + totalFilesToMove);

                }
            }

            // Closed once, after every file has been handled, because the same VideoManager is
            // used for all inserts.
            videoManager.closeDB();
            // ask the system to rescan external storage so the moved videos leave the gallery
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // Points the scan at the whole external storage root rather than at each moved
                // file.
                Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }


            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Produces a message such as "3/5  Hiding videos... ".
            loading.setMessage(values[0] + "  Hiding videos... ");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            } catch (Exception e) {

            }
            // RESULT_OK is returned even when some renames failed; the caller learns nothing about
            // which files moved.
            setResult(RESULT_OK);
            finish();
        }

    }
}
