/*
 * Runs the vault screens end to end under Robolectric. Tests write real files, and media-store
 * rows where needed, into external storage. They start each screen from the intent the previous
 * one produced, tap views and menu items, and idle the main looper so task results arrive. They
 * then check the files on disk, the media-store rows and the name-to-original-path records kept by
 * ImageManager and VideoManager. The helpers chain as openGallery, then pickFolder, then
 * openPicker, and each one asserts the intent it received, so a wrong screen fails at once.
 */
package com.renvotia.applock100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.renvotia.applock100.DataBaseManager.ImageManager;
import com.renvotia.applock100.DataBaseManager.VideoManager;
import com.renvotia.applock100.model.BucketEntry;
import com.renvotia.applock100.ui.DashboardActivity;
import com.renvotia.applock100.ui.FullScreenViewActivity;
import com.renvotia.applock100.ui.PhotoVidioSelectionActivity;
import com.renvotia.applock100.ui.PhotosSelectionActivity;
import com.renvotia.applock100.ui.VidiosSelectionActivity;

import mediastore.LegacyMediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The vault. The device's media store is the legacy one (LegacyMediaProvider); its files
 * are real files under external storage. AsyncTasks run their work at once, their results when the
 * main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    /**
     * The two media-store tables that media() writes rows into and rows() reads from.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Root of external storage for the current test, as given by setUp; every file path in the
     * tests is built from it.
     */
    private File storage;

    @Before
    public void setUp() {
        // Registers the media provider under the authority of the MediaStore URIs. A test that
        // needs other provider behaviour registers a subclass again after this, and that subclass
        // then answers instead.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The hidden folders are fixed when the pickers are first loaded, maybe in an earlier
        // test: the device's storage is put back there, empty.
        storage = Device.freshStorage(PhotosSelectionActivity.hideImage);
        // The video folder must sit under the same root, slash-terminated, so paths built as
        // storage plus ".SecretData/.Videos/v.mp4" name the files the picker writes. For a root of
        // /sd this is /sd/.SecretData/.Videos/.
        assertEquals(storage + "/.SecretData/.Videos/", VidiosSelectionActivity.hideVideo);
    }

    private static void idle() {
        // Runs only the main-looper tasks due now; delayed ones, such as a wait for a double tap,
        // need idleFor as in tap().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real file in folder under external storage. */
    private File file(String folder, String name) throws IOException {
        // Parent folders are created first, so any depth such as DCIM/Camera works on an empty
        // storage.
        File file = new File(new File(storage, folder), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The content is the name's bytes, so every file is non-empty and files with different
        // names differ.
        out.write(name.getBytes());
        out.close();
        return file;
    }

    /** A real file in folder under external storage, with its row in the media store table. */
    private File media(Uri table, String folder, String name) throws IOException {
        File file = file(folder, name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_TAKEN takes the file's modification time in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        // Only DATA and DATE_TAKEN are given; callers of rows() expect the provider to report the
        // last folder of the path as the bucket, so DCIM/Camera/b.jpg reads back as Camera.
        resolver.insert(table, values);
        return file;
    }

    /** Rows of the table with this path, "" when none, else their folder names. */
    private String rows(Uri table, String path) {
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns.BUCKET_DISPLAY_NAME},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        // Names are joined with no separator, so an expected "Camera" also proves there is exactly
        // one row: two rows would give "CameraCamera", and none gives "".
        String names = "";
        while (cursor.moveToNext()) {
            names += cursor.getString(0);
        }
        cursor.close();
        return names;
    }

    /** Dashboard menu, Hide photos and videos: the gallery screen, loaded. */
    private PhotoVidioSelectionActivity openGallery() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard only records the activity it starts; the next lines pop that intent and
        // build the gallery from it, as the system would.
        shadowOf(dashboard).clickMenuItem(R.id.action_hide);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PhotoVidioSelectionActivity.class.getName(), intent.getComponent().getClassName());
        PhotoVidioSelectionActivity gallery = Robolectric.buildActivity(PhotoVidioSelectionActivity.class, intent)
                .setup().get();
        // The gallery loads its folders in an AsyncTask, whose result is only delivered here; a
        // hidden progress bar shows the load has finished.
        idle();
        assertEquals(View.GONE, gallery.findViewById(R.id.progressbar).getVisibility());
        return gallery;
    }

    /** Taps the gallery's folder; returns the picker it asks for (request 101). */
    private Intent pickFolder(PhotoVidioSelectionActivity gallery, String folder) {
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        // Items are matched by bucket name, not position, since the grid order is not asserted. If
        // no folder matches, nothing is started and reading the request code below fails with a
        // null pointer.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((BucketEntry) grid.getAdapter().getItem(i)).bucketName.equals(folder)) {
                // No view is passed, only position and id, which is enough for the gallery's item
                // listener.
                grid.performItemClick(null, i, i);
            }
        }
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        // The picker receives the folder's bucket name in the "name" extra.
        assertEquals(folder, started.intent.getStringExtra("name"));
        return started.intent;
    }

    /**
     * Asserts the intent targets the expected picker, builds it through setup, and idles so the
     * picker's load task has filled its grid before the caller reads it.
     */
    private static <T extends Activity> T openPicker(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T picker = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return picker;
    }

    /** The media store, noting whether it was queried on the main thread. */
    public static class QueryThreadMediaProvider extends LegacyMediaProvider {
        /**
         * Static because Robolectric creates the provider instance; it outlives a test, so the
         * test resets it before use.
         */
        static boolean onMain;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The or-assign keeps the flag true once any single query ran on the main thread.
            onMain |= Looper.myLooper() == Looper.getMainLooper();
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void galleryQueriesTheMediaStoreInTheBackground() throws IOException {
        // Replaces the provider registered in setUp for this test only.
        Robolectric.setupContentProvider(QueryThreadMediaProvider.class, "media");
        QueryThreadMediaProvider.onMain = false;
        media(IMAGES, "DCIM/Camera", "a.jpg");
        media(VIDEO, "Movies/Clips", "v.mp4");
        // as on a device, doInBackground runs on a thread of its own
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting fails the test rather than letting it continue with
                // the work unfinished.
                throw new AssertionError(e);
            }
        });
        PhotoVidioSelectionActivity gallery = openGallery();
        assertFalse(QueryThreadMediaProvider.onMain);
        // One grid entry per folder: Camera and Clips.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    private static boolean marked(View cell) {
        // The check mark and the selection overlay must always change together; the assert fails
        // as soon as they disagree, and the return value says whether the cell is marked.
        int mark = cell.findViewById(R.id.rememberMeCheckBox).getVisibility();
        assertEquals(mark, cell.findViewById(R.id.rl_selected_image).getVisibility());
        return mark == View.VISIBLE;
    }

    @Test
    public void galleryListsEachFolderOnceAndOpensItsPicker() throws IOException {
        // Six files in three folders: Camera has two photos and a video, Shots one photo, Clips
        // two videos. A folder with several files or mixed kinds must still give one entry, so the
        // grid has exactly three.
        media(IMAGES, "DCIM/Camera", "a.jpg");
        media(IMAGES, "DCIM/Camera", "b.jpg");
        media(VIDEO, "DCIM/Camera", "c.mp4");
        media(IMAGES, "Pictures/Shots", "d.png");
        media(VIDEO, "Movies/Clips", "e.mp4");
        media(VIDEO, "Movies/Clips", "f.mp4");

        PhotoVidioSelectionActivity gallery = openGallery();
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        HashSet<String> folders = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            folders.add(((BucketEntry) grid.getAdapter().getItem(i)).bucketName);
        }
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList("Camera", "Shots", "Clips")), folders);

        assertEquals(VidiosSelectionActivity.class.getName(),
                pickFolder(gallery, "Clips").getComponent().getClassName());
        // A folder with photos and videos is a photo folder.
        assertEquals(PhotosSelectionActivity.class.getName(),
                pickFolder(gallery, "Camera").getComponent().getClassName());
    }

    @Test
    public void pickerTapSelectsAndSelectAllToggles() throws IOException {
        media(IMAGES, "DCIM/Camera", "a.jpg");
        media(IMAGES, "DCIM/Camera", "b.jpg");
        media(IMAGES, "DCIM/Camera", "c.jpg");
        PhotosSelectionActivity picker = openPicker(PhotosSelectionActivity.class,
                pickFolder(openGallery(), "Camera"));
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        View options = picker.findViewById(R.id.toolbar_options);
        // All three cells are laid out by setup, so child views can be used as cells by index.
        assertEquals(3, grid.getChildCount());
        assertFalse(marked(grid.getChildAt(0)));

        // Locking with nothing selected only shows a toast; the picker stays open.
        shadowOf(picker).clickMenuItem(R.id.lock);
        assertEquals("Select at least one file", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // A tap toggles only the tapped cell, and the options toolbar appears once something is
        // selected.
        grid.getChildAt(1).performClick();
        assertTrue(marked(grid.getChildAt(1)));
        assertFalse(marked(grid.getChildAt(0)));
        assertEquals(View.VISIBLE, options.getVisibility());
        grid.getChildAt(1).performClick();
        assertFalse(marked(grid.getChildAt(1)));

        // Select all marks every cell, and a second press clears them all; the idle lets any work
        // the menu posts finish before the cells are checked.
        shadowOf(picker).clickMenuItem(R.id.select_all);
        idle();
        for (int i = 0; i < 3; i++) {
            assertTrue(marked(grid.getChildAt(i)));
        }
        shadowOf(picker).clickMenuItem(R.id.select_all);
        idle();
        for (int i = 0; i < 3; i++) {
            assertFalse(marked(grid.getChildAt(i)));
        }
    }

    @Test
    public void lockMovesSelectedFilesIntoTheVault() throws IOException {
        File photo = media(IMAGES, "DCIM/Camera", "a.jpg");
        File kept = media(IMAGES, "DCIM/Camera", "b.jpg");
        File video = media(VIDEO, "Movies/Clips", "v.mp4");

        PhotoVidioSelectionActivity gallery = openGallery();
        Intent photos = pickFolder(gallery, "Camera");
        PhotosSelectionActivity photoPicker = openPicker(PhotosSelectionActivity.class, photos);
        GridView grid = (GridView) photoPicker.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Adapter items are file paths; comparing with a.jpg's path selects it whatever the
            // grid order.
            if (photo.getPath().equals(grid.getAdapter().getItem(i))) {
                grid.getChildAt(i).performClick();
            }
        }
        shadowOf(photoPicker).clickMenuItem(R.id.lock);
        idle();
        assertTrue(photoPicker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photoPicker).getResultCode());
        // Locking moves the file into .SecretData/.Photos under the same name, deletes the
        // original and its media row, and leaves the row of the unselected b.jpg. ImageManager
        // maps the hidden name back to where the file came from.
        assertTrue(new File(storage, ".SecretData/.Photos/a.jpg").exists());
        assertFalse(photo.exists());
        assertEquals("", rows(IMAGES, photo.getPath()));
        assertEquals("Camera", rows(IMAGES, kept.getPath()));
        assertEquals(photo.getPath(), new ImageManager(app).originalPath("a.jpg"));

        // The gallery hands the picker's RESULT_OK on and closes.
        shadowOf(gallery).receiveResult(photos, Activity.RESULT_OK, null);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

        // A fresh gallery is opened because the first one has finished.
        VidiosSelectionActivity videoPicker = openPicker(VidiosSelectionActivity.class,
                pickFolder(openGallery(), "Clips"));
        ((GridView) videoPicker.findViewById(R.id.gridview)).getChildAt(0).performClick();
        shadowOf(videoPicker).clickMenuItem(R.id.lock);
        idle();
        assertTrue(videoPicker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(videoPicker).getResultCode());
        assertTrue(new File(storage, ".SecretData/.Videos/v.mp4").exists());
        assertFalse(video.exists());
        assertEquals("", rows(VIDEO, video.getPath()));
        assertEquals(video.getPath(), new VideoManager(app).originalPath("v.mp4"));
    }

    /** A media store that refuses to delete the row, as a scoped-storage device can. */
    public static class RefusingMediaProvider extends LegacyMediaProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Every row delete fails, so locking must carry on without removing the media row.
            throw new SecurityException("not the app's own file");
        }
    }

    @Test
    public void lockRecordsEveryMovedFileAndReplacesNoHiddenOne() throws IOException {
        // With deletes refused, the file is still moved and its original path recorded.
        Robolectric.setupContentProvider(RefusingMediaProvider.class, "media");
        File photo = media(IMAGES, "DCIM/Camera", "a.jpg");
        PhotosSelectionActivity photoPicker = openPicker(PhotosSelectionActivity.class,
                pickFolder(openGallery(), "Camera"));
        ((GridView) photoPicker.findViewById(R.id.gridview)).getChildAt(0).performClick();
        shadowOf(photoPicker).clickMenuItem(R.id.lock);
        idle();
        assertTrue(new File(storage, ".SecretData/.Photos/a.jpg").exists());
        assertEquals(photo.getPath(), new ImageManager(app).originalPath("a.jpg"));

        // a video of the same name was hidden earlier, from another folder
        file(".SecretData/.Videos", "v.mp4");
        VideoManager videos = new VideoManager(app);
        videos.insertVideo("v.mp4", storage + "/Movies/Old/v.mp4");
        videos.closeDB();
        File video = media(VIDEO, "Movies/Clips", "v.mp4");
        VidiosSelectionActivity videoPicker = openPicker(VidiosSelectionActivity.class,
                pickFolder(openGallery(), "Clips"));
        ((GridView) videoPicker.findViewById(R.id.gridview)).getChildAt(0).performClick();
        shadowOf(videoPicker).clickMenuItem(R.id.lock);
        idle();
        assertFalse(video.exists());
        HashSet<String> origins = new HashSet<>();
        // Collects the original path recorded for every file now in the video folder. The set only
        // equals both paths if the new video was stored under a second name, leaving the earlier
        // hidden file and its record in place.
        for (String name : new File(VidiosSelectionActivity.hideVideo).list()) {
            origins.add(new VideoManager(app).originalPath(name));
        }
        assertEquals(new HashSet<>(Arrays.asList(storage + "/Movies/Old/v.mp4", video.getPath())), origins);
    }

    private static void answer(FullScreenViewActivity viewer, int button) {
        // Each action button opens a confirmation dialog; pressing ok performs the action and must
        // dismiss the dialog.
        viewer.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the clock past the double-tap timeout lets a tap that waits to rule out a
        // second tap be delivered before the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void vaultViewerDeletesUnhidesAndClosesWhenEmpty() throws IOException {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // With nothing hidden, the vault menu only shows a toast and starts no screen.
        shadowOf(dashboard).clickMenuItem(R.id.action_vault);
        assertEquals("No hidden photos or videos", ShadowToast.getTextOfLatestToast());

        // Two hidden photos and one hidden video, each recorded with the folder it came from.
        ImageManager images = new ImageManager(app);
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            file(".SecretData/.Photos", name);
            images.insertImage(name, storage + "/DCIM/Camera/" + name);
        }
        images.closeDB();
        file(".SecretData/.Videos", "v.mp4");
        VideoManager videos = new VideoManager(app);
        videos.insertVideo("v.mp4", storage + "/Movies/Clips/v.mp4");
        videos.closeDB();

        shadowOf(dashboard).clickMenuItem(R.id.action_vault);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer receives the hidden paths in the "MediaObjects" extra. There are three,
        // photos first and the video last, so the steps below remove the photos and then the
        // video.
        List<String> paths = new ArrayList<>((ArrayList<String>) intent.getSerializableExtra("MediaObjects"));
        assertEquals(3, paths.size());
        assertTrue(paths.get(2).endsWith("/.SecretData/.Videos/v.mp4"));
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup().get();
        idle();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        // A single tap on the photo hides the bars, another shows them.
        View photo = pager.getChildAt(0).findViewById(R.id.fullScreenImageView);
        assertEquals(View.VISIBLE, photo.getVisibility());
        tap(photo);
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_top_back).getVisibility());
        tap(photo);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_bottom_options).getVisibility());

        File deleted = new File(paths.get(0));
        // Deleting the first page removes the file and its record and shrinks the pager to two;
        // the viewer stays open.
        answer(viewer, R.id.removeImagebutton);
        assertFalse(deleted.exists());
        assertEquals("", new ImageManager(app).originalPath(deleted.getName()));
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(viewer.isFinishing());

        // After the delete, the current page shows what was the second path.
        File unhidden = new File(paths.get(1));
        // Unhiding moves the photo back to DCIM/Camera, where it gets a media row with bucket
        // Camera again, and clears its record.
        answer(viewer, R.id.unlockImagebutton);
        assertFalse(unhidden.exists());
        File back = new File(storage, "DCIM/Camera/" + unhidden.getName());
        assertTrue(back.exists());
        assertEquals("Camera", rows(IMAGES, back.getPath()));
        assertEquals("", new ImageManager(app).originalPath(unhidden.getName()));
        assertFalse(viewer.isFinishing());

        // The last item left is the video; unhiding it empties the viewer, which then finishes
        // with RESULT_OK.
        answer(viewer, R.id.unlockImagebutton);
        File clip = new File(storage, "Movies/Clips/v.mp4");
        assertTrue(clip.exists());
        assertEquals("Clips", rows(VIDEO, clip.getPath()));
        assertEquals("", new VideoManager(app).originalPath("v.mp4"));
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void viewerStaysOnItsPageKeepsTheFoldersFileAndPlaysAVideo() throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        ImageManager images = new ImageManager(app);
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            paths.add(file(".SecretData/.Photos", name).getPath());
            images.insertImage(name, storage + "/DCIM/Camera/" + name);
        }
        images.closeDB();
        File video = file(".SecretData/.Videos", "v.mp4");
        paths.add(video.getPath());
        // the folder has a c.jpg of its own again
        file("DCIM/Camera", "c.jpg");
        // Built directly from a path list, without the dashboard; no media rows are involved.
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class,
                new Intent(app, FullScreenViewActivity.class).putExtra("MediaObjects", paths)).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Start on b.jpg, the second of a, b, c, v.
        pager.setCurrentItem(1);

        answer(viewer, R.id.removeImagebutton);
        // After b.jpg is deleted, the viewer stays at index 1, which now shows c.jpg.
        assertEquals(1, pager.getCurrentItem());
        answer(viewer, R.id.unlockImagebutton);
        // DCIM/Camera already held a c.jpg, so two entries afterwards mean the existing file was
        // kept and the unhidden copy got another name.
        assertEquals(2, new File(storage, "DCIM/Camera").list().length);
        // The list is now a.jpg and v.mp4, so index 1 is the video page.
        assertEquals(1, pager.getCurrentItem());

        // Idling lets the pages finish loading before the thumbnails are checked.
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View thumbnail = pager.getChildAt(i).findViewById(R.id.videoImageView);
            // Only the video page shows its thumbnail, so only that one is clicked.
            if (thumbnail.getVisibility() == View.VISIBLE) {
                thumbnail.performClick();
            }
        }
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The video is handed to a player as a content URI, not a file path, together with a read
        // grant on it.
        assertEquals("content", play.getData().getScheme());
        assertTrue(play.getData().getPath().endsWith("/.SecretData/.Videos/v.mp4"));
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
