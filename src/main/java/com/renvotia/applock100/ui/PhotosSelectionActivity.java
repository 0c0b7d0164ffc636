/*
 * Lists the images of one media store bucket, named by the "name" intent extra, in a grid where
 * taps toggle a selection per position, and moves the chosen files into a hidden folder on
 * external storage. initPhoneImages fills imagesPaths once and hands that same list to
 * ImageAdapter, whose SparseBooleanArray, keyed by position, holds the selection. The first
 * checked cell brings in the options toolbar through handleToolBar, and unchecking the last one
 * hides it. The lock menu item runs onLockClicked, which makes the target folder and starts
 * LockAsync. That task renames each file, records it through ImageManager, drops its media store
 * row, asks for a rescan and finishes with RESULT_OK.
 */
package com.renvotia.applock100.ui;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renvotia.applock100.DataBaseManager.ImageManager;
import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class PhotosSelectionActivity extends BaseActivity {

    ImageLoader imageLoader;

    /**
     * Absolute file paths from the media store query, newest first; the adapter keeps this same
     * list, so positions in its selection array index straight into it.
     */
    private ArrayList<String> imagesPaths = new ArrayList<>();

    private ImageAdapter imageAdapter;
    private DisplayImageOptions options;
    GridView gridView;
    FloatingActionButton fab;
    private String TAG = "PhotosSelectionActivity";

    /**
     * Holder of the most recently bound cell, shared by all getView calls; each call reassigns it
     * before use, so it says nothing about any other cell.
     */
    ViewHolder holder = null;

    /**
     * Destination folder for hidden photos, built once from the external storage root when the
     * class loads; both path parts start with a dot.
     */
    public static final String hideImage = Environment.getExternalStorageDirectory()
            + "/.SecretData/.Photos/";
    /**
     * True when the next selectAll call will check every item, false when it will clear them;
     * selectAll flips it after each run.
     */
    boolean select = true;
    /**
     * Created in LockAsync.onPreExecute, then updated and dismissed by the same task.
     */
    ProgressDialog loading = null;

    /**
     * toolbar is the normal bar and toolbarOptions the bar for selected items; handleToolBar
     * receives toolbarOptions as the bar it shows or hides and toolbar as toolbarMain.
     */
    Toolbar toolbar, toolbarOptions;
    private ImageView tbBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_photos);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarOptions = (Toolbar) findViewById(R.id.toolbar_options);

        tbBack = (ImageView) findViewById(R.id.tbBack);
        tbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

        /* Set Action Bar */

        setSupportActionBar(toolbarOptions);
        // The options toolbar hosts the menu, so its up button arrives in onOptionsItemSelected as
        // android.R.id.home and clears the selection there.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adView);
        loadBannerAds(mAdView);

        gridView = (GridView) findViewById(R.id.gridview);
        initPhoneImages(getIntent().getStringExtra("name"));
    }

    /**
     * Queries the external image table for rows whose bucket display name equals name, newest
     * DATE_TAKEN first, copies each DATA path into imagesPaths and installs the adapter. If the
     * query returns null, no adapter is set and imageAdapter stays null; any exception is printed
     * and stops the load.
     */
    private void initPhoneImages(String name) {
        try {
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" = ?";
            // String.valueOf turns a missing extra into the text "null", so the query then matches
            // a bucket of that name.
            String[] whereArgs = new String[]{String.valueOf(name)};
            String orderBy = MediaStore.Images.Media.DATE_TAKEN+" DESC";

            String[] projection = new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID};

            Cursor mediaCursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, whereArgs, orderBy);

            if (mediaCursor != null) {

                // Walks rows by index; getColumnIndexOrThrow runs for every row and would throw
                // for a missing DATA column, which the outer catch prints.
                for (int i = 0; i < mediaCursor.getCount(); i++) {
                    mediaCursor.moveToPosition(i);
                    String imagePath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    try {
                        imagesPaths.add(imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cursor is closed before the adapter is built, since only the copied path
                // strings are kept.
                mediaCursor.close();
                imageAdapter = new ImageAdapter(this, R.layout.imagegrid,
                        imagesPaths);
                gridView.setAdapter(imageAdapter);

                int index = gridView.getFirstVisiblePosition();
                gridView.smoothScrollToPosition(index);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the three child views of one grid cell, so getView looks them up once per inflated
     * view.
     */
    static class ViewHolder {
        ImageView thumbnailImageView;
        ImageButton mCheckBox;
        ImageView imgTransparent;
    }


    /**
     * Grid adapter over the image paths; the selection lives in booleanArray keyed by list
     * position, so it matches the paths only while mList keeps its order and length.
     */
    public class ImageAdapter extends ArrayAdapter<String> {
        Context mContext;
        LayoutInflater mInflater;
        ArrayList<String> mList = new ArrayList<String>();
        /**
         * Maps a position to its checked flag; missing keys read as false, so nothing is selected
         * until a tap or selectAll.
         */
        SparseBooleanArray booleanArray;


        public ImageAdapter(Context context, int resoureid,
                            ArrayList<String> imageList) {
            super(context, resoureid, imageList);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mList = imageList;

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
         * Collects the paths whose position is checked, in list order; it returns an empty list
         * when nothing is selected, which onLockClicked answers with a toast.
         */
        public ArrayList<String> getCheckedItems() {
            ArrayList<String> mTempArry = new ArrayList<String>();

            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i)) {
                    mTempArry.add(mList.get(i));
                }
            }

            return mTempArry;
        }

        /**
         * Checks every position when select is true; otherwise it clears every position and hides
         * the options toolbar. Either way it flips select, so repeated calls alternate. Only the
         * clearing branch calls handleToolBar.
         */
        public void selectAll(){

            if(select) {

                for (int i = 0; i < mList.size(); i++) {
                    booleanArray.put(i, true);
                }
                notifyDataSetChanged();
                select = false;
            }else {
                for (int i = 0; i < mList.size(); i++) {
                    booleanArray.put(i, false);
                }
                notifyDataSetChanged();
                select = true;

                handleToolBar(mContext,toolbarOptions,toolbar,false);
            }

            }

        public Integer getCheckedcounts() {
            Integer in = 1;

            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i)) {
                    in++;
                }
            }
            return in;
        }

        /**
         * Counts checked positions from zero; the click handler uses it to hide the options
         * toolbar when the count reaches zero.
         */
        public Integer getCheckedCountForTextView(){

            Integer in = 0;

            for (int i = 0; i < mList.size(); i++) {
                if (booleanArray.get(i)) {
                    in++;
                }
            }
            return in;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A null convert view means a new cell, which is inflated and given its holder as the
            // tag; a recycled cell reads its holder from the tag, so findViewById runs once per
            // cell.
            if (v == null) {
                v = mInflater.inflate(R.layout.imagegrid, null);

                holder = new ViewHolder();
                holder.thumbnailImageView = (ImageView) v
                        .findViewById(R.id.thumbnailImageView);

                holder.mCheckBox = (ImageButton) v
                        .findViewById(R.id.rememberMeCheckBox);

                holder.imgTransparent = (ImageView) v.findViewById(R.id.rl_selected_image);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            String filedirectorypath = mList.get(position);

            // Loads the local file through a file URI and shows the placeholder drawable until the
            // image is decoded.
            Glide.with(mContext).load("file://" + filedirectorypath).placeholder(R.drawable.background_drawable)
                    .fitCenter().into(holder.thumbnailImageView);

            // Visibility is set from the stored flag on every bind, because a recycled cell may
            // still show the check marks of the position it held before.
            boolean checkState = booleanArray.get(position);

            if (checkState) {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.imgTransparent.setVisibility(View.VISIBLE);
            }else {
                holder.mCheckBox.setVisibility(View.GONE);
                holder.imgTransparent.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind so it captures this position. A tap flips
            // the flag, shows or hides the check mark and tint, shows the options toolbar when a
            // cell becomes checked, and hides it once no cell remains checked.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onClick(View v) {

                    // Views are found from the clicked cell itself rather than from the shared
                    // holder, which may belong to another cell by now.
                    ImageView selectedView = (ImageView)v.findViewById(R.id.rl_selected_image);

                    // set click flag
                    boolean value = booleanArray.get(position);

                    ImageButton btn = (ImageButton) v
                                .findViewById(R.id.rememberMeCheckBox);

                    if (value) {
                        btn.setVisibility(View.GONE);
                        selectedView.setVisibility(View.GONE);
                    }

                    if (!(value)){
                        btn.setVisibility(View.VISIBLE);
                        selectedView.setVisibility(View.VISIBLE);

                        handleToolBar(mContext,toolbarOptions,toolbar,true);
                    }

                    // The flag flips before the count, so the count already includes this tap:
                    // unchecking the only checked cell gives 0 and hides the toolbar.
                    booleanArray.put(position, !value);

                    int count = getCheckedCountForTextView();

                    if (count == 0){
                        handleToolBar(mContext,toolbarOptions,toolbar,false);
                    }
                }
            });

            return v;
        }
    }

    /**
     * Does nothing when no adapter was built, as after a null query result. The folder is created
     * before the task starts, since every rename targets it.
     */
    public void onLockClicked() {
        if (imageAdapter != null) {
            ArrayList<String> mTempArry = imageAdapter.getCheckedItems();
            if (mTempArry.size() > 0) {
                createImageDir();
                new LockAsync(mTempArry).execute();
            } else {
                Toast.makeText(this, "Select at least one file",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the files off the main thread; progress strings reach onProgressUpdate on the main
     * thread, and onPostExecute closes the activity whether or not any file moved.
     */
    public class LockAsync extends AsyncTask<Void, String, Void> {
        ArrayList<String> mTempArry;

        public LockAsync(ArrayList<String> mArry) {
            mTempArry = mArry;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An exception while creating or showing the dialog is caught, and the move still
            // runs.
            try {
                loading = new ProgressDialog(PhotosSelectionActivity.this);
                loading.setMessage("Hiding photos... ");
                loading.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The total is fixed before the loop and filesmoved counts only successful renames;
            // with 5 selected and one failed rename, the last progress text is "4/5".
            int totalFilesToMove = mTempArry.size();
            int filesmoved = 0;
            // One ImageManager serves the whole batch and is closed after the loop.
            ImageManager imageManager = new ImageManager(PhotosSelectionActivity.this);
            for (int i = 0; i < mTempArry.size(); i++) {
                File fileinDirectory = new File(mTempArry.get(i));
                Log.e(TAG, "Selected Image===>" + fileinDirectory.getName());

                Log.e(TAG, "Selected Image Path===>" + fileinDirectory.getAbsolutePath());

                // A photo of the same name hidden earlier is kept: this one takes a free name
                // beside it.
                File newfilee = Utils.freeFile(hideImage, fileinDirectory.getName());

                Log.d(TAG, "New App Image===>" + newfilee.getAbsolutePath());

                // When renameTo returns false, the file stays where it was, gets no record or
                // media store delete and does not count toward progress.
                boolean renamed = fileinDirectory.renameTo(newfilee);

                // fileinDirectory still holds the old path after the rename, and that old path is
                // what the record and the media store delete below use.
                Log.e(TAG, "After Rename Absolute Path===>" + fileinDirectory.getAbsolutePath());

                Log.e(TAG, "After Rename Path===>" + fileinDirectory.getPath());

                Log.e(TAG, "is Renamed?===>" + renamed);

                if (renamed) {
                    try {
                        Log.e(TAG, "URI====>" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        Log.e(TAG, "Media Data===>" + MediaStore.Images.Media.DATA);
                        Log.e(TAG, "Delete File===>" + fileinDirectory.getPath());

                        // The record comes first: a media store delete that throws must not
                        // leave the moved file without it.
                        imageManager.insertImage(newfilee.getName(), fileinDirectory.getPath());

                        // Removes the media store row whose DATA equals the old path, so the image
                        // table no longer lists it. An exception here is printed, and the file
                        // still counts as moved.
                        getContentResolver()
                                .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.DATA
                                                + "=?",
                                        new String[]{fileinDirectory
                                                .getPath()});

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After the third successful move of ten, this publishes "3/10".
                    filesmoved++;
                    publishProgress(filesmoved + "/" + totalFilesToMove);
                }

            }

            imageManager.closeDB();

            // KitKat and later send a scan request for the external storage root; older versions
            // broadcast ACTION_MEDIA_MOUNTED for the same root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                mediaScanIntent.setData(contentUri);
                PhotosSelectionActivity.this.sendBroadcast(mediaScanIntent);
            } else {
                PhotosSelectionActivity.this.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory())));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Prefixes the count, giving for example "3/10  Hiding photos... ".
            loading.setMessage(values[0] + "  Hiding photos... ");
        }

        /**
         * Dismisses the dialog and ignores any failure, then returns RESULT_OK to the caller and
         * finishes the activity.
         */
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            try {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            } catch (Exception e) {
            }
            PhotosSelectionActivity.this.setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Creates the hidden folder and any missing parents when no directory exists at that path; if
     * it can't be made, the later renames return false and nothing counts as moved.
     */
    public void createImageDir() {
        File dir = new File(hideImage);
        if (dir.exists() && dir.isDirectory()) {
            System.out.println("Directory exist");
        } else {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Up from the options bar hides that bar, then sets select to false so selectAll takes
            // its clearing branch and unchecks everything; that call leaves select true for the
            // next select-all.
            case android.R.id.home:
                handleToolBar(getApplicationContext(),toolbarOptions,toolbar,false);
                select = false;
                imageAdapter.selectAll();
                break;
            case R.id.lock:
                onLockClicked();
                break;
            // Alternates between checking and clearing every item, driven by the select flag.
            case R.id.select_all:
                imageAdapter.selectAll();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scales dp by densityDpi / 160; for example, 56 dp at 480 dpi gives 56 × 3 = 168 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Shows or hides toolbar, the options bar, with a circular reveal on Lollipop and later or
     * with plain visibility changes before that; toolbarMain is the normal bar. A call that would
     * not change toolbar's visibility does nothing.
     */
    public static void handleToolBar(final Context mContext, final Toolbar toolbar, final Toolbar toolbarMain,boolean isShow){

        final Animation fade_in = AnimationUtils.loadAnimation(mContext.getApplicationContext(), android.R.anim.fade_in);
        final Animation fade_out = AnimationUtils.loadAnimation(mContext.getApplicationContext(), android.R.anim.fade_out);

        if (isShow){

            if (toolbar.getVisibility() != View.VISIBLE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // The reveal grows from a point 56 dp in from the right edge and 23 dp down,
                    // to a radius equal to the bar's diagonal, so the circle reaches every corner;
                    // a 1080 by 168 px bar gives about 1093 px.
                    Animator reveal = ViewAnimationUtils.createCircularReveal(toolbar,(toolbar.getWidth() - (int) convertDpToPixel(56, mContext)), (int) convertDpToPixel(23, mContext), 0, (float) Math.hypot(toolbar.getWidth(), toolbar.getHeight()));
                    reveal.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once the reveal ends, the normal bar is set visible and faded in.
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
                    // The bar is made visible before the reveal starts, so the animation has
                    // something to draw.
                    toolbar.setVisibility(View.VISIBLE);
                    reveal.setDuration(300);
                    reveal.start();
                    toolbar.setEnabled(true);
                    fade_in.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }else{
                    toolbar.setVisibility(View.VISIBLE);
                    toolbar.setEnabled(true);
                }
            }

        }else {

            if (toolbar.getVisibility() == View.VISIBLE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The shrinking reveal runs on toolbarMain, from its diagonal radius down to
                    // zero around the same point; toolbar is faded out and set INVISIBLE only in
                    // onAnimationEnd, 300 ms later.
                    Animator reveal = ViewAnimationUtils.createCircularReveal(
                            toolbarMain,
                            toolbarMain.getWidth()-(int) convertDpToPixel(56, mContext),
                            (int) convertDpToPixel(23, mContext),
                            (float) Math.hypot(toolbarMain.getWidth(), toolbarMain.getHeight()),
                            0);
                    reveal.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbar.startAnimation(fade_out);
                            toolbar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    reveal.setDuration(300);
                    reveal.start();
                }else {
                    toolbar.startAnimation(fade_out);
                    toolbar.setVisibility(View.INVISIBLE);
                }
                // Clears toolbarMain's menu and disables toolbar at once, without waiting for the
                // animation.
                toolbarMain.getMenu().clear();
                toolbar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
