/*
 * Full-screen pager over a list of media file paths from the intent, with actions to delete the
 * current item or move it back out of the vault. Each page is treated as an image or a video by
 * its file extension: images go to a zoomable view, videos to a thumbnail that opens an outside
 * player. Delete removes the file and its row in ImageManager or VideoManager. Unhide looks up the
 * stored original location, renames the file there, registers it with MediaStore and drops its
 * row. Both actions remove the path from the shared list, rebuild the adapter, and finish with
 * RESULT_OK once the list is empty.
 */
package com.renvotia.applock100.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvotia.applock100.DataBaseManager.ImageManager;
import com.renvotia.applock100.DataBaseManager.VideoManager;
import com.renvotia.applock100.R;
import com.renvotia.applock100.utils.TouchImageView;
import com.renvotia.applock100.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class FullScreenViewActivity extends Activity {
    /**
     * Last parsed file extension. The pager adapter and both dialog handlers share it, and each of
     * them recomputes it right before testing it.
     */
    String extension="";
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    ImageButton backButton, removeImagebutton, unlockImagebutton;
    /**
     * Media paths from the MediaObjects extra. The adapter holds this same list, and every removal
     * uses the current pager index, so page positions and list indices stay aligned.
     */
    ArrayList<String> objects;
    private LinearLayout llBottomOptions;
    private LinearLayout llTopBack;
    /**
     * True while the top and bottom bars are hidden. Each confirmed single tap on an image page
     * flips it.
     */
    public boolean touch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_pager);
        viewPager = (ViewPager) findViewById(R.id.pager);
        unlockImagebutton = (ImageButton) findViewById(R.id.unlockImagebutton);
        removeImagebutton = (ImageButton) findViewById(R.id.removeImagebutton);
        llBottomOptions = (LinearLayout) findViewById(R.id.ll_bottom_options);
        llTopBack = (LinearLayout) findViewById(R.id.ll_top_back);

        // Needs the caller to supply extras holding an ArrayList of path strings under
        // MediaObjects.
        objects = (ArrayList<String>) getIntent().getExtras().getSerializable("MediaObjects");

        // Errors while setting up the adapter are only printed. The activity stays open with
        // whatever state was reached.
        try {
            pagerAdapter = new ImagePagerAdapter(this, objects);
                viewPager.setAdapter(pagerAdapter);
            if (getIntent().hasExtra("Position")) {
                // Opens at the requested index when one is given. Otherwise the pager stays on its
                // first page.
                viewPager.setCurrentItem(getIntent().getExtras().getInt("Position"));
            }
            // Keeps one page alive on each side, so at most three inflated pages exist at once.
            viewPager.setOffscreenPageLimit(1);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        removeImagebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(FullScreenViewActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.alert_layout);
                TextView ok = (TextView) dialog.findViewById(R.id.ok);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Takes the path of the page that is showing when OK is tapped.
                        final String imageUrl = objects.get(viewPager.getCurrentItem());
                        File filemove=new File(imageUrl);
                        // The extension is the text after the last dot. For example "IMG_1.JPG"
                        // gives "JPG", which matches case-insensitively. A name with no dot gives
                        // lastIndexOf -1, so the whole name is used and the video branch is taken.
                        extension=filemove.getName().substring(filemove.getName().lastIndexOf(".")+1);
                        if(extension.equalsIgnoreCase("jpg") ||extension.equalsIgnoreCase("png")
                                ||extension.equalsIgnoreCase("bmp") ||extension.equalsIgnoreCase("gif")
                                ||extension.equalsIgnoreCase("webp") ||extension.equalsIgnoreCase("jpeg")){
                            ImageManager imgDb=new ImageManager(FullScreenViewActivity.this);
                            // The database call gets only the bare file name, not the full path.
                            imgDb.deletePath(filemove.getName());
                            imgDb.closeDB();
                        }else{
                            VideoManager vidDb=new VideoManager(FullScreenViewActivity.this);
                            vidDb.deletePath(filemove.getName());
                            vidDb.closeDB();
                        }


                        // The row is removed first, then the file. The path is then dropped from
                        // the list at the current index, so the rebuilt adapter no longer shows
                        // it.
                        filemove.delete();
                        setResult(Activity.RESULT_OK);
                        objects.remove(viewPager.getCurrentItem());
                        // An empty list leaves nothing to page, so the result is set and the
                        // activity finishes.
                        if(objects.size() == 0)
                        {
                            setResult(Activity.RESULT_OK);
                            FullScreenViewActivity.this.finish();
                        }
                        // A fresh adapter over the shortened list makes the pager inflate its
                        // pages again. A new adapter puts the pager back on page 0, so the page
                        // is read first: the next item takes the deleted one's place.
                        int position = viewPager.getCurrentItem();
                        pagerAdapter = new ImagePagerAdapter(FullScreenViewActivity.this, objects);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(position);


                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Touches outside the dialog do not dismiss it, leaving OK and cancel as the way
                // to close it.
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        unlockImagebutton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(FullScreenViewActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.alert_layout);
                TextView ok = (TextView) dialog.findViewById(R.id.ok);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);


                TextView message=(TextView)dialog.findViewById(R.id.message);
                // Same layout as the delete dialog, with the message and OK label replaced for the
                // unhide action.
                message.setText("Are you sure you want to move your photos out side of the Photo Vault?");
                ok.setText("ok");


                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only one of these is created, picked by the extension test below. The
                        // later test repeats the same check on the same extension, so it always
                        // uses the manager that is non-null.
                        ImageManager imgDb = null;
                        VideoManager vidDb = null;

                        dialog.dismiss();
                        final String imageUrl = objects.get(viewPager.getCurrentItem());
                        // Shown while the move runs inside this click handler on the UI thread. It
                        // is dismissed at the end whether or not the rename worked.
                        final ProgressDialog loading = new ProgressDialog(FullScreenViewActivity.this);
                        loading.setMessage("Unhiding photos or Videos ... ");
                        loading.show();
                        File filemove = new File(imageUrl);


                        extension = filemove.getName().substring(filemove.getName().lastIndexOf(".") + 1);
                        String orgPath = "";
                        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")
                                || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                                || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("jpeg")) {
                            imgDb = new ImageManager(FullScreenViewActivity.this);
                            // originalPath is queried with the bare file name. Its result decides
                            // where the file goes back to.
                            orgPath = imgDb.originalPath(filemove.getName());
                        } else {
                            vidDb = new VideoManager(FullScreenViewActivity.this);
                            orgPath = vidDb.originalPath(filemove.getName());
                        }
                        String parentDir="";
                        // With a stored original path, the file returns to that path's parent
                        // folder: /sdcard/DCIM/a.jpg gives /sdcard/DCIM. With no stored path, it
                        // goes to the root of external storage.
                        if (!TextUtils.isEmpty(orgPath)) {
                            File temp = new File(orgPath);
                            parentDir = temp.getParent();
                        } else {
                            parentDir = Environment.getExternalStorageDirectory().getPath();
                        }


                        // The target folder may not exist, so it is created before the rename.
                        createdir(parentDir);
                        // A file of that name already in the folder is kept: the returning file
                        // takes a free name beside it.
                        File newfilee = Utils.freeFile(parentDir + "/", filemove.getName());
                        // renameTo returns false when the move fails. Then only the database
                        // manager is closed, and the item stays in the list and in the database.
                        boolean renamed = filemove.renameTo(newfilee);
                        if (renamed) {
                            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")
                                    || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                                    || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("jpeg")) {
                                // Adds the moved file to MediaStore with its path and
                                // last-modified time, sends a change notice for its file URI, and
                                // then drops the vault row.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, newfilee.getPath());
                                values.put(MediaStore.Images.Media.DATE_TAKEN, newfilee.lastModified());

                                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                getContentResolver().notifyChange(Uri.parse("file://" + newfilee.getPath()), null);
                                imgDb.deletePath(filemove.getName());
                                imgDb.closeDB();
                            } else {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Video.Media.DATA, newfilee.getPath());
                                values.put(MediaStore.Video.Media.DATE_TAKEN, newfilee.lastModified());

                                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                getContentResolver().notifyChange(Uri.parse("file://" + newfilee.getPath()), null);
                                vidDb.deletePath(filemove.getName());
                                vidDb.closeDB();
                            }
                            // Same list and adapter update as delete, applied only after a
                            // successful move.
                            objects.remove(viewPager.getCurrentItem());
                            if (objects.size() == 0) {
                                setResult(Activity.RESULT_OK);
                                FullScreenViewActivity.this.finish();
                            }
                            int position = viewPager.getCurrentItem();
                            pagerAdapter = new ImagePagerAdapter(FullScreenViewActivity.this, objects);
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.setCurrentItem(position);
                        } else if (imgDb != null) {
                            imgDb.closeDB();
                        } else {
                            vidDb.closeDB();
                        }
                        setResult(Activity.RESULT_OK);
                        if (loading.isShowing()) {
                            loading.dismiss();
                        }
                    }

                });

                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);

            }


        });

    }

    /**
     * Pages over the path list it is given. It shares the activity's list, and after each removal
     * the activity builds a new adapter over that same list.
     */
    @SuppressWarnings("deprecation")
    public class ImagePagerAdapter extends PagerAdapter {
        Context mContext = null;
        ArrayList<String> data = null;

        public ImagePagerAdapter(Context c, ArrayList<String> objects) {
            this.mContext = c;
            this.data = objects;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, because instantiateItem returns the view it
            // adds.
            return view == object;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page inflates a layout holding both a zoomable image view and a video
            // thumbnail. Only one of them is made visible, chosen by extension.
            final View convertView = LayoutInflater.from(mContext).inflate(R.layout.imagefull, null);
            final TouchImageView fullScreenImageView = (TouchImageView) convertView.findViewById(R.id.fullScreenImageView);
            final ImageView videoIndicator = (ImageView) convertView.findViewById(R.id.videoIndicator);
            final ImageView videoImageView = (ImageView) convertView.findViewById(R.id.videoImageView);
            fullScreenImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A single tap toggles the top and bottom bars with slide animations.
                    // Visibility is set directly, so the bars stay hidden or shown once the
                    // animation ends.
                    if (!touch) {
                        llTopBack.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_top_up));
                        llBottomOptions.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.bottom_down));
                        llBottomOptions.setVisibility(View.GONE);
                        llTopBack.setVisibility(View.GONE);
                        touch = true;

                    } else {
                        llTopBack.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_top_down));
                        llBottomOptions.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.bottom_up));
                        llBottomOptions.setVisibility(View.VISIBLE);
                        llTopBack.setVisibility(View.VISIBLE);
                        touch = false;
                    }

                    // Returning false leaves the tap unconsumed.
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }


                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }

            });

            final String imageUrl =data.get(position);
            // Writes the shared extension field. The dialog handlers recompute it before use, so
            // here it only decides this page's layout.
            extension = imageUrl.substring(imageUrl.lastIndexOf(".") + 1);

            if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png")
                    || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif")
                    || extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("jpeg")) {
                Glide.with(mContext).load("file://" + imageUrl).placeholder( R.drawable.background_drawable).fitCenter().into(fullScreenImageView);
                fullScreenImageView.setVisibility(View.VISIBLE);
                videoIndicator.setVisibility(View.GONE);
                videoImageView.setVisibility(View.GONE);
            } else {
                Glide.with(mContext).load("file://" + imageUrl).placeholder( R.drawable.background_drawable).fitCenter().into(videoImageView);
                fullScreenImageView.setVisibility(View.GONE);
                videoImageView.setVisibility(View.VISIBLE);
                videoIndicator.setVisibility(View.VISIBLE);
            }

            videoImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try
                    {
                        // The player gets the video through the app's file provider, with leave to
                        // read it: a bare path has no scheme, and a file uri may not leave the app.
                        Uri video = FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", new File(imageUrl));
                        Intent intent = new Intent(Intent.ACTION_VIEW, video);
                        intent.setDataAndType(video, "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            });
            container.addView(convertView);
            return convertView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the folder and any missing parents unless a directory is already there. The outcome
     * is only printed, so the caller goes on to the rename either way.
     */
    public void createdir(String dirpath) {
        File dir = new File(dirpath);
        if (!(dir.exists() && dir.isDirectory())) {
            try {
                if (dir.mkdirs()) {
                    System.out.println("Directory created");
                } else {
                    System.out.println("Directory is not created");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Home closes the activity and returns true, so super is not called for it.
            case android.R.id.home:
                finish();
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

}
