/*
 * Drives AlbumActivity against TestMediaStore, registered at the media store authority. The tests
 * cover the bucket list, the empty view, single pick returning a path, and multi pick's five-image
 * strip. Loading happens off the main thread, so each step polls with waitUntil, which idles the
 * main looper between checks. Taps are dispatched as real touch events, so the grid's own touch
 * and click handling runs.
 */
package com.renvozo.boxxcam.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.boxxcam.StartProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * A new provider is made in setUp for every test, so images added in one test never show in
     * another.
     */
    private TestMediaStore store;

    @Before
    public void setUp() {
        // Marks external storage as mounted before any activity or provider is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setupContentProvider creates the provider, calls its onCreate and registers it for
        // MediaStore.AUTHORITY, so the album's queries on the external images Uri reach it.
        store = Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void bucketListShowsTheFoldersInTheCodesOrderWithTheirCovers() throws Exception {
        store.addImage("DCIM/Camera", "a.jpg");
        // Added last, so the query (newest first) gives it first; the code puts Camera first.
        store.addImage("Pictures/Trip", "b.jpg");
        final ListView list = openAlbum(false).findViewById(R.id.album_list);

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both rows and also for both covers to be decoded into BitmapDrawables,
                // because the covers can arrive after the rows appear.
                return list.getChildCount() == 2 && cover(list, 0) && cover(list, 1);
            }
        });
        assertEquals("Camera", name(list, 0));
        assertEquals("Trip", name(list, 1));
    }

    @Test
    public void emptyMediaStoreShowsTheEmptyView() throws Exception {
        final Activity album = openAlbum(false);

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isShown also requires every ancestor to be visible, so this waits until the
                // empty view is really on screen.
                return album.findViewById(R.id.iv_album_no_thumb).isShown();
            }
        });
        assertEquals(View.GONE, album.findViewById(R.id.album_list).getVisibility());
    }

    @Test
    public void tappingAnImageReturnsItsPathToTheCameraScreen() throws Exception {
        store.addImage("DCIM/Camera", "a.jpg");
        // The later of the two Camera images. Tapping the first grid cell is expected to return
        // this path.
        String path = store.addImage("DCIM/Camera", "b.jpg");
        store.addImage("Pictures/Trip", "c.jpg");
        Activity main = StartProgram.launch();
        // As CameraTopFragment's gallery button starts it.
        Intent intent = new Intent(main, AlbumActivity.class);
        intent.putExtra("isMultiSelected", false);
        // The request code 1 is asserted on the captured IntentForResult. Its intent is handed to
        // the album, so the album gets the isMultiSelected extra exactly as sent.
        main.startActivityForResult(intent, 1);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Activity album = Robolectric.buildActivity(AlbumActivity.class, started.intent).setup().get();

        // Bucket 0 is Camera with its two images; c.jpg sits in the Trip bucket.
        GridView grid = openBucket(album, 0, 2);
        tap(grid.getChildAt(0));

        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertEquals(path, shadowOf(album).getResultIntent().getStringExtra("result:single_selected"));
    }

    @Test
    public void tappingAnImageWhoseFileIsGoneShowsTheRetryMessage() throws Exception {
        String path = store.addImage("DCIM/Camera", "a.jpg");
        Activity album = openAlbum(false);
        GridView grid = openBucket(album, 0, 1);
        // The file is deleted after the grid has loaded, so the store still lists it and only the
        // tap finds it gone.
        new File(path).delete();

        tap(grid.getChildAt(0));

        assertFalse(album.isFinishing());
        assertEquals("图片已被删除，请重新选择", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectorStripTakesUpToFiveAndTheSixthShowsTheLimit() throws Exception {
        // Seven images are added, so cell 6 is still unselected after six taps and can be used for
        // the re-add after a removal.
        for (int i = 0; i < 7; i++) {
            store.addImage("DCIM/Camera", i + ".jpg");
        }
        Activity album = openAlbum(true);
        GridView grid = openBucket(album, 0, 7);
        LinearLayout strip = (LinearLayout) album.findViewById(R.id.album_scroll).findViewById(R.id.album_selector);

        for (int i = 0; i < 6; i++) {
            tap(grid.getChildAt(i));
        }
        // The sixth tap is refused: the strip stays at five and the limit toast is shown.
        assertEquals(5, strip.getChildCount());
        assertEquals("最多只能选择5张图片", ShadowToast.getTextOfLatestToast());

        // Removing the first strip entry with its cancel view drops the count to 4, shown in
        // txt_pintu_num, and frees one slot for cell 6.
        strip.getChildAt(0).findViewById(R.id.imgv_cancle).performClick();
        assertEquals(4, strip.getChildCount());
        assertEquals("4", ((TextView) album.findViewById(R.id.txt_pintu_num)).getText().toString());
        tap(grid.getChildAt(6));
        assertEquals(5, strip.getChildCount());
    }

    /**
     * Opens AlbumActivity with only the isMultiSelected extra. False picks one image and finishes,
     * while true fills the selector strip.
     */
    private static Activity openAlbum(boolean multiSelected) {
        Intent intent = new Intent().putExtra("isMultiSelected", multiSelected);
        return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
    }

    /** Taps the bucket at the position and waits for its grid to show the number of images. */
    private static GridView openBucket(final Activity album, int position, final int images) throws Exception {
        final ListView list = album.findViewById(R.id.album_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // performItemClick calls the list's item click listener as a tap on that row would,
        // passing the position as the id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                GridView grid = album.findViewById(R.id.album_grid);
                // The grid may not exist until a bucket opens, hence the null check. Matching the
                // exact child count waits until every image cell is bound.
                return grid != null && grid.isShown() && grid.getChildCount() == images;
            }
        });
        return album.findViewById(R.id.album_grid);
    }

    private static void tap(View view) {
        // A DOWN then UP at (1,1) with the same timestamps forms a click for the view's touch
        // handling. The idle then runs any click work posted to the main looper.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.album_dir_name)).getText().toString();
    }

    /**
     * True once the cover has been set as a bitmap drawable; before that the ImageView holds no
     * drawable or a different kind.
     */
    private static boolean cover(ListView list, int position) {
        return ((ImageView) list.getChildAt(position).findViewById(R.id.album_dir_thumb)).getDrawable()
                instanceof BitmapDrawable;
    }

    /** Runs the main looper until the condition holds; the loads run on background threads. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 400 times with 25 ms sleeps, about 10 s plus the checks themselves. The
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }
}
