/*
 * Drives the launcher activity in Robolectric through the photo page, the video page and the share
 * sheet. Each test gets a result onto the screen in one of three ways: a shutter tap with one fed
 * frame, a long press over five frames, or an album result. It then taps page buttons and checks
 * the files in DCIM/Camera, the media scans, toasts, fragment visibility and the renderer. setUp
 * must run before launch, because the activity reads the storage, FileProvider roots and action
 * registry it prepares. Saving and sharing finish off the main thread, so the tests poll through
 * waitFor rather than idling once.
 */
package com.renvozo.boxxcam.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.boxxcam.MainActivity;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.StartProgram;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.share.ShareInstagram;
import com.renvozo.boxxcam.share.ShareManager;
import com.renvozo.boxxcam.share.ShareMoments;
import com.renvozo.boxxcam.share.ShareMore;
import com.renvozo.boxxcam.share.ShareQQ;
import com.renvozo.boxxcam.share.ShareQzone;
import com.renvozo.boxxcam.share.ShareWeChat;
import com.renvozo.boxxcam.share.ShareWeibo;
import com.renvozo.boxxcam.utils.DeviceUtil;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.StoragePaths;
import com.renvozo.boxxcam.widget.view.GestureImageView;
import com.renvozo.library.camera.component.videorecorder.InputSurfaceMediaCodec;
import com.renvozo.library.camera.component.videorecorder.TimedSurfaceTexture;
import com.renvozo.mtplayer.widget.MTVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo and video result pages and their share sheet on the launcher activity: opened by a
 * shutter tap or a long press on the camera screen, whose render engine captures or records the
 * camera's frames (GL reads them back green), and by the top bar's gallery button for an album pick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraDevice.GreenPixels.class, InputSurfaceMediaCodec.class, TimedSurfaceTexture.class})
public class ResultPagesTest {

    // DCIM/Camera under the test's own external storage; set in setUp after the storage root is
    // moved, and listed by saved().
    private File cameraDir;

    /**
     * The launcher activity with its camera previewing.
     */
    private MainActivity launch() throws Exception {
        MainActivity activity = (MainActivity) StartProgram.launch();
        CameraDevice.settle();
        return activity;
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric reuses one class loader across tests, so the static singleton would
        // otherwise keep actions registered by an earlier test's activity.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
        CameraDevice.install();
        // Saves check this state, so it must read as mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one external storage holding DCIM and the app's files, as on a device
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // FileProvider keeps its roots per process; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Only a path: the folder does not exist until something is saved, which saved() allows
        // for.
        cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    @Test
    public void photoPageShowsTheCaptureAndSavesAWatermarkedJpeg() throws Exception {
        MainActivity activity = showCapture();
        GestureImageView image = activity.findViewById(R.id.iv_capture_result);
        // the screen's width at the capture's 4:3
        int width = DeviceUtil.getShortSide(activity);
        // For example, a short side of 1080 px gives a 1080 x 1440 view, whatever the bitmap's own
        // size.
        assertEquals(width, image.getLayoutParams().width);
        assertEquals((int) (width * 4f / 3), image.getLayoutParams().height);

        // Save finishes off the main thread and hides the page when done, so the test polls for
        // the hidden state instead of checking right away.
        click(activity, R.id.btn_save);
        final Fragment page = page(activity, PictureResultFragment.TAG);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isHidden();
            }
        });

        File[] saved = saved();
        // Exactly one file shows that the save neither failed nor wrote twice.
        assertEquals(1, saved.length);
        Bitmap jpeg;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            jpeg = BitmapFactory.decodeStream(in);
        }
        // the front camera's 640x480 preview, upright, as GL read it back
        assertEquals(480, jpeg.getWidth());
        // The centre pixel is checked with loose thresholds rather than exact values, leaving room
        // for JPEG compression error.
        assertTrue(Color.green(jpeg.getPixel(240, 200)) > 200);
        assertTrue(Color.red(jpeg.getPixel(240, 200)) < 60);
        // the white mark in the bottom-left corner
        assertTrue(Color.red(jpeg.getPixel(4, 636)) > 120);
        // Photo saves announce themselves with the scan-file broadcast; comparing paths avoids
        // differences between the file URI forms.
        assertEquals(Uri.fromFile(saved[0]).getPath(), scannedImage(activity).getPath());
        // the camera renders again
        assertFalse(CameraDevice.cameraInput(activity).getRenderer().isStopped());
    }

    @Test
    public void doubleTapZoomsToMaxAndBackAndPinchZooms() throws Exception {
        MainActivity activity = showCapture();
        GestureImageView image = activity.findViewById(R.id.iv_capture_result);
        // The matrix scale right after the page opens, i.e. the fit-to-view scale the zoom steps
        // are measured from.
        float fitted = scale(image);
        long t = SystemClock.uptimeMillis();

        doubleTap(image, t);
        assertEquals(fitted * 3, scale(image), 0.01f);
        // The second double tap starts a second after the first, well past the double-tap timeout,
        // so its first tap is not paired with the earlier gesture's last tap.
        doubleTap(image, t + 1000);
        assertEquals(fitted, scale(image), 0.01f);

        image.onTouchEvent(MotionEvent.obtain(t + 2000, t + 2000, MotionEvent.ACTION_DOWN, 60, 100, 0));
        // A second finger goes down as pointer index 1, placed 200 px right and below the first;
        // the span is about 283 px.
        image.onTouchEvent(twoFingers(t + 2000, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 300));
        image.onTouchEvent(twoFingers(t + 2020, MotionEvent.ACTION_MOVE, 10, 50, 310, 350));
        // The span grows to about 424 px, then to sqrt(320² + 420²) ≈ 528 px, a ratio near 1.87,
        // so the scale must land between 1.1x and the 3x double-tap maximum.
        image.onTouchEvent(twoFingers(t + 2040, MotionEvent.ACTION_MOVE, 0, 0, 320, 420));
        assertTrue(scale(image) > fitted * 1.1f);
        assertTrue(scale(image) < fitted * 3);
    }

    @Test
    public void backClosesThePageWithoutSaving() throws Exception {
        MainActivity activity = showCapture();
        click(activity, R.id.btn_back);
        // Idling runs the hide transaction the back button posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity, PictureResultFragment.TAG).isHidden());

        // the camera renders again and captures the next tap
        showCapture(activity);
        assertFalse(page(activity, PictureResultFragment.TAG).isHidden());
        // The system back key must close the page the same way, rather than finish the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(page(activity, PictureResultFragment.TAG).isHidden());
        assertFalse(activity.isFinishing());
        // Neither closing path may write a file.
        assertEquals(0, saved().length);
        assertFalse(CameraDevice.cameraInput(activity).getRenderer().isStopped());
    }

    @Test
    public void lowStorageRefusesTheSave() throws Exception {
        MainActivity activity = showCapture();
        // 4 KB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        click(activity, R.id.btn_save);

        assertEquals(activity.getString(R.string.storage_insufficient), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the page open and writes nothing.
        assertFalse(page(activity, PictureResultFragment.TAG).isHidden());
        assertEquals(0, saved().length);
    }

    @Test
    public void videoPageLoopsTheClipAndSaveCopiesAndScansIt() throws Exception {
        final MainActivity activity = showRecording();
        MTVideoView video = activity.findViewById(R.id.video_player);
        assertTrue(video.isPlaying());
        // past the end of the 1 s clip
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Still playing after 2.5 s of a 1000 ms clip means playback restarted at the end instead
        // of stopping.
        assertTrue(video.isPlaying());

        click(activity, R.id.btn_save);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(activity, CameraResultFragment.TAG).isHidden();
            }
        });

        File[] saved = saved();
        assertEquals(1, saved.length);
        // Byte-for-byte equal to the recorder's temp file, so the save copies the clip rather than
        // re-encoding it.
        assertArrayEquals(Files.readAllBytes(new File(StoragePaths.getTempVideoPath()).toPath()), Files.readAllBytes(saved[0].toPath()));
        // Unlike the photo path, videos are scanned through MediaScannerConnection, which the
        // shadow records by path.
        assertEquals(saved[0].getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(activity.getString(R.string.video_edit_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoShareSavesThenEachPlatformGetsTheFile() throws Exception {
        final MainActivity activity = showCapture();
        // The share tap saves before the sheet appears, so the gallery already holds the file when
        // the sheet is returned.
        ShareFragment sheet = openShareSheet(activity, PictureResultFragment.TAG);
        String path = saved()[0].getPath();
        assertEquals(path, sheet.getArguments().getString("key_picture_path"));
        // 4/3 ≈ 1.3333, checked to within 0.001.
        assertEquals(4f / 3, sheet.getArguments().getFloat("key_aspect_ratio"), 0.001f);
        // Save is hidden while the sheet is shown and comes back when it closes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_save).getVisibility());

        int[] buttons = {R.id.tvShareWechat, R.id.tvShareWechatMoment, R.id.tvShareWeibo, R.id.tvShareQQ,
                R.id.tvShareQzone, R.id.tvShareIns, R.id.tvShareMore};
        // Paired with buttons by index; both arrays must keep the same length and order.
        Class<?>[] targets = {ShareWeChat.class, ShareMoments.class, ShareWeibo.class, ShareQQ.class,
                ShareQzone.class, ShareInstagram.class, ShareMore.class};
        for (int i = 0; i < buttons.length; i++) {
            click(sheet.getView(), buttons[i]);
            // Read again after each tap, so each button's strategy and parameters are checked on
            // their own.
            ShareManager manager = ReflectionHelpers.getField(sheet, "shareManager");
            assertEquals(targets[i], manager.getStrategy().getClass());
            assertEquals(path, manager.getParams().getImagePath());
        }

        click(sheet.getView(), R.id.ivHideFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sheet.isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
        // Sharing to all seven targets still leaves a single saved file.
        assertEquals(1, saved().length);
    }

    @Test
    public void videoShareOpensTheSheetWithTheSavedClip() throws Exception {
        final MainActivity activity = showRecording();
        ShareFragment sheet = openShareSheet(activity, CameraResultFragment.TAG);
        String path = saved()[0].getPath();
        assertEquals(path, sheet.getArguments().getString("key_video_path"));

        click(sheet.getView(), R.id.tvShareMore);
        ShareManager manager = ReflectionHelpers.getField(sheet, "shareManager");
        assertEquals(path, manager.getParams().getVideoPath());
        // A video share carries the clip path only, with no image path.
        assertNull(manager.getParams().getImagePath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void pictureFromTheAlbumOpensOnThePhotoPage() throws Exception {
        MainActivity activity = launch();
        // A 300 x 400 portrait JPEG in the cache directory, which the album result points to by
        // path.
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the top bar's gallery button, and the album's answer
        click(activity, R.id.iv_gallary);
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The album's reply names the chosen file under the result:single_selected extra.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK,
                new Intent().putExtra("result:single_selected", picture.getPath()));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(page(activity, PictureResultFragment.TAG).isHidden());
        GestureImageView image = activity.findViewById(R.id.iv_capture_result);
        // The drawable's width equals the picked bitmap's 300 px; the view height still follows
        // the 4:3 rule, and 400/300 is 4:3 as well.
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        assertEquals((int) (DeviceUtil.getShortSide(activity) * 4f / 3), image.getLayoutParams().height);
    }

    private MainActivity showCapture() throws Exception {
        MainActivity activity = launch();
        // Launch and capture are split so backClosesThePageWithoutSaving can capture a second time
        // on the same activity.
        showCapture(activity);
        return activity;
    }

    /**
     * A shutter tap and the camera's next frame, then waits for the watermarked display.
     */
    private void showCapture(final MainActivity activity) throws Exception {
        click(activity, R.id.btn_shutter);
        // One frame is fed after the tap so that a rendered frame exists for the capture.
        CameraDevice.frame(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = page(activity, PictureResultFragment.TAG);
                GestureImageView image = activity.findViewById(R.id.iv_capture_result);
                // The page may not be added yet, so null is checked first; the bitmap is compared
                // by reference, not by content.
                return page != null && !page.isHidden() && image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap() != ReflectionHelpers.getField(page, "bitmap");
            }
        });
    }

    /**
     * A long press on the shutter over a few of the camera's frames, then the release: the video
     * page opens on the clip the recorder wrote to its temp path, which the player knows 1 s long.
     */
    private MainActivity showRecording() throws Exception {
        InputSurfaceMediaCodec.addCopyEncoders();
        // MediaInfo(1000 ms duration, 0 ms preparation delay); the shadow player needs info for a
        // data source before it opens it, so this is registered before launch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StoragePaths.getTempVideoPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final MainActivity activity = launch();
        View shutter = activity.findViewById(R.id.btn_shutter);
        shutter.performLongClick();
        // Five frames about 100 ms apart in real time, giving the recorder several frames before
        // the release.
        for (int i = 0; i < 5; i++) {
            CameraDevice.frame(activity);
            Thread.sleep(100);
        }
        long now = SystemClock.uptimeMillis();
        // performLongClick sends no touch events, so the release is dispatched by hand to end the
        // recording.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = page(activity, CameraResultFragment.TAG);
                return page != null && !page.isHidden();
            }
        });
        return activity;
    }

    /** The files saved to the gallery folder. */
    private File[] saved() {
        File[] files = cameraDir.listFiles();
        // listFiles returns null while the folder is missing, i.e. before any save; an empty array
        // lets the tests assert a length of 0.
        return files == null ? new File[0] : files;
    }

    private static Fragment page(MainActivity activity, String tag) {
        // May return null before the page's fragment is added; showCapture and showRecording check
        // for that.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Taps the result page's share button; returns the share sheet once the page shows it.
     */
    private static ShareFragment openShareSheet(MainActivity activity, String pageTag) throws Exception {
        click(activity, R.id.btn_share);
        final Fragment page = page(activity, pageTag);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sheet is a child fragment of the page, tagged "ShareFragment", and is added
                // only after the share tap's work finishes.
                return page.getChildFragmentManager().findFragmentByTag("ShareFragment") != null;
            }
        });
        return (ShareFragment) page.getChildFragmentManager().findFragmentByTag("ShareFragment");
    }

    private static void click(MainActivity activity, int id) {
        // Starts from the decor view, so buttons inside fragment pages are found by id as well.
        click(activity.getWindow().getDecorView(), id);
    }

    /** A tap apart from the last one, which the pages' shared throttle would drop. */
    private static void click(View root, int id) {
        // Zeroing the last check time makes every tap look long after the previous one.
        ReflectionHelpers.setStaticField(RateLimiter.class, "lastCheckTime", 0L);
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(root.findViewById(id).performClick());
    }

    /** The gallery scan the save asks for. */
    private static Uri scannedImage(MainActivity activity) {
        // Returns the data of the first scan-file broadcast sent through the application, or null
        // if there was none.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) {
                return intent.getData();
            }
        }
        return null;
    }

    private static float scale(GestureImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // Only the X scale is read; the zoom tests treat it as the whole zoom level.
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view, long t) {
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 200, 0));
        // Each tap lasts 50 ms and the second starts 150 ms after the first, within the double-tap
        // window.
        view.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 150, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 150, 200, 0));
    }

    private static MotionEvent twoFingers(long time, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their indexes, so the POINTER_DOWN action's index 1 refers to the
            // second finger.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time is 40 ms before the event time; the arguments after the coords are meta
        // state 0, button state 0, x and y precision 1, then device, edge flags, source and flags
        // all 0.
        return MotionEvent.obtain(time - 40, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Lets the save threads finish and runs what they post to the main thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // One idle runs first, so a condition already met after posted work returns without
        // sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            // Fails after 10 s of wall-clock time instead of hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
