/*
 * Robolectric tests that launch the camera screen through StartProgram, tap its bar views, drag
 * its seek bars and send named commands through the process-wide ActionRegistry. They then check
 * what MMKV stored, which commands reached the camera fragment, and internal camera, layout and
 * renderer fields read through ReflectionHelpers. Tests that only check the bars put a recorder in
 * the camera fragment's place, which logs into cameraCommands. The other tests run the real
 * fragment and call CameraDevice.settle and CameraDevice.frame so the camera's work finishes
 * before anything is read. setUp and tearDown give each test a fresh registry, and unthrottle
 * clears the tap limiter between taps.
 */
package com.renvozo.boxxcam.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import com.renvozo.boxxcam.effect.EF.FilterEntity;
import com.renvozo.boxxcam.effect.datasource.EffectDataCache;
import com.renvozo.boxxcam.widget.bubbleseekbar.TwoDirSeekBar;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;
import org.robolectric.shadows.ShadowAlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.SettingActivity;
import com.renvozo.boxxcam.album.AlbumActivity;
import com.renvozo.boxxcam.StartProgram;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen from the launcher, on a device with a back (0) and a front (1) camera and the
 * permissions granted. Where a test looks only at what the bars send, the camera fragment's
 * registration is replaced by a recorder of the commands sent to "FUNCTION_IN_CAMERA_FRAGMENT".
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    /**
     * Commands the recorder received, in arrival order, each as "NAME" or "NAME:firstArg". JUnit
     * makes a new test instance per test, so each test starts with an empty list. It stays empty
     * unless launchWithCameraRecorder was used.
     */
    private final List<String> cameraCommands = new ArrayList<>();

    /**
     * The registry is replaced before anything launches, so the new screen registers its actions
     * into an empty registry. CameraDevice.install runs last, before any test launches the screen.
     */
    @Before
    public void setUp() {
        // The registry is process-wide: screens of earlier tests must not answer here.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
        // Clears the limiter's time so the test's first tap counts even if an earlier test tapped
        // less than 500 ms ago.
        unthrottle();
        CameraDevice.install();
    }

    @After
    public void tearDown() {
        // The command recorder must not answer the screens of later tests.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
    }

    /**
     * Launches the program and puts the command recorder in the camera fragment's place.
     */
    private Activity launchWithCameraRecorder() throws Exception {
        // The screen must be fully launched here, because the camera fragment has to exist before
        // it can be looked up and unregistered.
        Activity activity = StartProgram.launch();
        // The cast shows the fragment itself is the registered Action. Unregistering it before
        // registering the recorder means commands sent under that name reach the recorder and not
        // the camera.
        ActionRegistry.getInstance().unregister((Action) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG));
        // Until this registration, nothing answers "FUNCTION_IN_CAMERA_FRAGMENT", so the order of
        // these two steps matters.
        ActionRegistry.getInstance().register("FUNCTION_IN_CAMERA_FRAGMENT", new Action() {
            @Override
            public Object call(Object[] args) {
                // Only the first argument after the command name is kept: invoke(..., "GRID_LINE",
                // true) is logged as "GRID_LINE:true", and a bare "SWITCH_FLASH" is logged as
                // "SWITCH_FLASH".
                cameraCommands.add(args.length > 1 ? args[0] + ":" + args[1] : String.valueOf(args[0]));
                // The camera is open and ready.
                return "CAMERA_STATE_REQUEST".equals(args[0]) ? Boolean.TRUE : null;
            }
        });
        // Returned only after the recorder is in place, so every tap the caller makes is logged.
        return activity;
    }

    /**
     * The bars ignore a second tap within 500 ms of any other; the test taps faster than a user.
     */
    private static void unthrottle() {
        // With the last check time at 0, the time since the last tap is always far above 500 ms.
        // Call this before each tap on a limited view that follows another tap in the same test,
        // as with the two "more" taps below.
        ReflectionHelpers.setStaticField(RateLimiter.class, "lastCheckTime", 0L);
    }

    @Test
    public void topBarMorePanelTogglesAreStored() throws Exception {
        Activity activity = launchWithCameraRecorder();
        // Opens the more panel that holds the five toggles tapped next.
        activity.findViewById(R.id.iv_more).performClick();

        // These taps follow one another with no unthrottle, and the asserts below expect each of
        // them to take effect.
        activity.findViewById(R.id.tv_flash).performClick();
        activity.findViewById(R.id.tv_delay_take_picture).performClick();
        activity.findViewById(R.id.tv_gride_line).performClick();
        activity.findViewById(R.id.tv_touch_take_picture).performClick();
        ((CompoundButton) activity.findViewById(R.id.sbtn_selfie_polaroid_on_off)).setChecked(true);

        MMKV mmkv = MMKV.defaultMMKV();
        // One tap on the delay toggle from its default stores 3.
        assertEquals(3, mmkv.decodeInt("key_delay_take_picture", 0));
        assertTrue(mmkv.decodeBool("key_show_grid_line", false));
        assertTrue(mmkv.decodeBool("key_touch_take_picture", false));
        assertTrue(mmkv.decodeBool("key_auto_save_picture", false));
        // Only three of the five toggles send a command, in tap order. Delay and auto-save only
        // store their values. The touch-capture toggle stores true yet sends
        // TOUCH_FOCUS_ENABLE:false.
        assertEquals(Arrays.asList("SWITCH_FLASH", "GRID_LINE:true", "TOUCH_FOCUS_ENABLE:false"), cameraCommands);
        // A second tap on "more" hides the panel, and Back closes it when shown again.
        unthrottle();
        // Without the unthrottle just above, this tap would fall within 500 ms of the panel taps
        // and be ignored.
        activity.findViewById(R.id.iv_more).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_camera_top_more_parent).getVisibility());
        unthrottle();
        activity.findViewById(R.id.iv_more).performClick();
        // The panel is open again here, so Back must close it rather than finish the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_camera_top_more_parent).getVisibility());
        // The activity stays alive, so Back was used up by the panel.
        assertTrue(!activity.isFinishing());
    }

    /**
     * Taps the ratio button three times from 4:3 on the back camera and returns, per tap, the
     * stored ratio, the camera's preview size, the preview rect and the effect renderer's scale.
     */
    private List<String> cycleRatio(FragmentActivity activity) throws Exception {
        // Lets the camera open first, so the fields read below belong to a running camera.
        settle();
        // mtCamera, its layout and the filter renderer are read once. Each tap changes their state
        // in place, not the objects themselves.
        MTCamera mtCamera = ReflectionHelpers.getField(CameraDevice.cameraFragment(activity), "mtCamera");
        MTCameraLayout layout = ReflectionHelpers.getField(mtCamera, "cameraLayout");
        MTRtEffectRender filterRender = ReflectionHelpers.getField(ReflectionHelpers.getField(
                CameraDevice.cameraFragment(activity), "filterEffect"), "filterRender");
        // Precondition: the caller stored BACK_FACING before launch. The expected lists hold for
        // the back camera only.
        assertEquals("0", mtCamera.getCameraInfo().getCameraId());
        List<String> taps = new ArrayList<>();
        // Starting from 4:3, the three taps step to 1:1, then 16:9, then back to 4:3.
        for (int i = 0; i < 3; i++) {
            unthrottle();
            activity.findViewById(R.id.iv_ratio).performClick();
            settle();
            // One string per tap, such as "RATIO_1_1 640x480 [0,56][320,376] Filter_Scale_1_1".
            // Rect.toShortString prints [left,top][right,bottom].
            taps.add(MMKV.defaultMMKV().decodeString("key_preview_ratio", null) + " "
                    + mtCamera.getCameraInfo().getCurrentPreviewSize() + " " + layout.getPreviewRect().toShortString()
                    + " " + filterRender.getRtEffectConfig().previewRatioType);
        }
        // 4:3 leaves white space below the preview, which the bottom bar and the host follow.
        assertEquals(R.drawable.ic_ratio_43_light,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_ratio)).getDrawable()).getCreatedFromResId());
        // After the third tap the ratio is 4:3 again, so the light icon and the white backgrounds
        // describe that state.
        assertEquals(activity.getResources().getColor(R.color.white),
                ((ColorDrawable) activity.findViewById(R.id.layout_camera_bottom).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((ColorDrawable) activity.findViewById(R.id.main_root).getBackground()).getColor());
        return taps;
    }

    @Test
    public void ratioTapsResizeTheBackCameraPreviewAndAreStored() throws Exception {
        // The back camera offers 4:3 and 16:9 previews and pictures.
        Camera device = Camera.open(0);
        // Writes the supported preview and picture size lists into the back camera's parameters
        // before the screen opens that camera.
        Camera.Parameters parameters = device.getParameters();
        parameters.set("preview-size-values", "1280x720,640x480");
        parameters.set("picture-size-values", "4000x3000,4000x2250");
        device.setParameters(parameters);
        device.release();
        // Stores the back camera as the one to open, as cycleRatio requires. On the 320-wide
        // screen, 1:1 is 320x320 from y 56 to 376. 4:3 is 320 * 4 / 3 = 426 px high from the top,
        // and 16:9 takes the whole 320x470. The 4:3 ratios use the 640x480 preview and 16:9 uses
        // 1280x720.
        MMKV.defaultMMKV().encode("KEY_SWITCH_CAMERA", "BACK_FACING");

        // The screen is 320x470: 1:1 stands below the 56 px top bar, 16:9 fills the screen.
        assertEquals(Arrays.asList("RATIO_1_1 640x480 [0,56][320,376] Filter_Scale_1_1",
                "RATIO_16_9 1280x720 [0,0][320,470] Filter_Scale_16_9",
                "RATIO_4_3 640x480 [0,0][320,426] Filter_Scale_4_3"),
                cycleRatio((FragmentActivity) StartProgram.launch()));
    }

    @Test
    public void ratioTapsResizeTheCamera2Preview() throws Exception {
        // Uses the Camera2 setup from CameraDevice. Here the 4:3 previews are 960x720, while the
        // rects and filter scales match the camera API test above.
        CameraDevice.installCamera2();
        MMKV.defaultMMKV().encode("KEY_SWITCH_CAMERA", "BACK_FACING");

        assertEquals(Arrays.asList("RATIO_1_1 960x720 [0,56][320,376] Filter_Scale_1_1",
                "RATIO_16_9 1280x720 [0,0][320,470] Filter_Scale_16_9",
                "RATIO_4_3 960x720 [0,0][320,426] Filter_Scale_4_3"),
                cycleRatio((FragmentActivity) StartProgram.launch()));
    }

    @Test
    public void galleryAndSettingsOpenTheirScreens() throws Exception {
        Activity activity = launchWithCameraRecorder();
        // The gallery button shows before any picture's thumbnail is on it.
        assertNotNull(activity.findViewById(R.id.iv_gallary).getBackground());
        // getNextStartedActivity removes the intent it returns, so the second call below gets the
        // settings intent and not the album one.
        activity.findViewById(R.id.iv_gallary).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        // The "more" tap follows the gallery tap, so the limiter is cleared first.
        unthrottle();
        activity.findViewById(R.id.iv_more).performClick();
        activity.findViewById(R.id.tv_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();

        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // The default given is true, so this passes only if the extra is present and false.
        assertFalse(album.getBooleanExtra("isMultiSelected", true));
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    }

    /**
     * Used after launch and after taps that reach the camera, before any camera state is read.
     */
    private static void settle() throws InterruptedException {
        CameraDevice.settle();
    }

    /**
     * Sends a command with no arguments to whatever is registered for the camera fragment and
     * returns its answer. With the recorder in place, only CAMERA_STATE_REQUEST gets a non-null
     * answer.
     */
    private static Object camera(String request) {
        return ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", request);
    }

    /**
     * A finger put down and lifted on the bar at the given part of its width.
     */
    private static void drag(View bar, float part) {
        // Both events use the same x and y = 10, 50 ms apart, with no move in between. The bar is
        // set by where the finger lands: on a 200 px bar, part 0.3 gives x = 60.
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * part;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void aStoredRatioOpensTheCameraInItWithItsLook() throws Exception {
        // Stored before launch, so the camera opens directly in 1:1.
        MMKV.defaultMMKV().encode("key_preview_ratio", "RATIO_1_1");
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        MTCamera mtCamera = ReflectionHelpers.getField(CameraDevice.cameraFragment(activity), "mtCamera");

        assertEquals(Boolean.TRUE, camera("CAMERA_STATE_REQUEST"));
        MTCamera.CameraInfo info = mtCamera.getCameraInfo();
        // The front camera by default, in 1:1 below the top bar, on the 4:3 sizes this camera has.
        assertEquals("1", info.getCameraId());
        assertEquals(MTCamera.AspectRatios.RATIO_1_1, info.getCurrentAspectRatio());
        // Even in 1:1, the preview uses a 4:3 size (640x480). The layout shows it in the 320x320
        // rect below the 56 px bar.
        assertEquals(new MTCamera.PreviewSize(640, 480), info.getCurrentPreviewSize());
        assertEquals(new Rect(0, 56, 320, 376), ReflectionHelpers.<MTCameraLayout>getField(mtCamera, "cameraLayout")
                .getPreviewRect());
        // The dark top-bar icons on white.
        assertEquals(R.drawable.ic_ratio_11_dark,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_ratio)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((ColorDrawable) activity.findViewById(R.id.main_root).getBackground()).getColor());
    }

    @Test
    public void thePreviewRunsOnTheEngineTextureAndEachFrameGoesThroughFaceDetection() throws Exception {
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        // The fragment's camera input, whose texture and frame record are compared below.
        CameraInput cameraInput = CameraDevice.cameraInput(activity);
        Object cameraImpl = ReflectionHelpers.getField(ReflectionHelpers.getField(CameraDevice.cameraFragment(activity),
                "mtCamera"), "cameraImpl");

        // The shadow camera reports a running preview, so the camera was opened and started.
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(cameraImpl, "camera")).isPreviewing());
        // The same SurfaceTexture object belongs to both, so camera frames go straight to the
        // engine's input texture.
        assertSame(ReflectionHelpers.getField(cameraInput, "surfaceTexture"),
                ReflectionHelpers.getField(cameraImpl, "surfaceTexture"));
        // Detection takes each frame's NV21 preview bytes; the render thread draws the next frame too.
        byte[] preview = CameraDevice.frame(activity);
        FrameRecord detected = ReflectionHelpers.getField(cameraInput, "record");
        // Detection holds the very array of this frame, not a copy.
        assertSame(preview, detected.byteFrame.data);
        // When frame returns, the record is not yet marked ready.
        assertFalse(detected.ready);
        CameraDevice.frame(activity);
        // After two frames, frameId is 2.
        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(cameraInput, "frameId"));
    }

    @Test
    public void topBarSwitchOpensTheOtherCameraAndStoresIt() throws Exception {
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        // The default camera is the front one, so one switch tap leads to the back camera.
        activity.findViewById(R.id.iv_switch).performClick();
        settle();

        MTCamera mtCamera = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG), "mtCamera");
        assertEquals("0", mtCamera.getCameraInfo().getCameraId());
        // The shadow's last opened id shows the back camera was really opened, not just
        // relabelled.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("BACK_FACING", MMKV.defaultMMKV().decodeString("KEY_SWITCH_CAMERA", null));
    }

    @Test
    public void autoSaveCaptureSavesAndScansStraightAway() throws Exception {
        // Set before launch so the screen reads it when it starts; with it, no confirm page is
        // shown.
        MMKV.defaultMMKV().encode("key_auto_save_picture", true);
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();

        activity.findViewById(R.id.btn_shutter).performClick();
        // The engine reads the next frame back and hands it to the screen.
        CameraDevice.frame(activity);
        // The public DCIM/Camera folder, where the saved picture is expected.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        Intent scan = null;
        // Polls for up to 5 s in 50 ms steps, because the file and its broadcast may come after
        // frame returns. The last scan intent seen is kept.
        for (long end = System.currentTimeMillis() + 5000; scan == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                scan = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) ? intent : scan;
            }
        }

        // Exactly one file, and the scan broadcast names that same file.
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), scan.getData().getPath());
        // The front camera's 640x480 preview, upright.
        assertEquals(480, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The capture waited for the face result of its frame.
        assertFalse(ReflectionHelpers.<Boolean>getField(CameraDevice.cameraFragment(activity), "awaitingFaceResult"));
        // No confirm page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(PictureResultFragment.TAG));
        // The preview goes on as video frames.
        CameraDevice.frame(activity);
        assertFalse(ReflectionHelpers.<Boolean>getField(CameraDevice.cameraInput(activity), "captureMode"));
        MTRtEffectRender filterRender = ReflectionHelpers.getField(ReflectionHelpers.getField(
                CameraDevice.cameraFragment(activity), "filterEffect"), "filterRender");
        assertEquals(MTRtEffectRender.MLabRtEffectFrameType.MLabRtEffectFrameType_VideoFrame,
                filterRender.getRtEffectConfig().frameType);
    }

    @Test
    public void topBarFlashAndGridReachTheCameraScreen() throws Exception {
        // The real camera fragment answers here, so the effects show in stored values and views,
        // not in a command log.
        Activity activity = StartProgram.launch();
        settle();

        activity.findViewById(R.id.iv_more).performClick();
        activity.findViewById(R.id.tv_flash).performClick();
        activity.findViewById(R.id.tv_gride_line).performClick();

        // One flash tap from the default stores "torch".
        assertEquals("torch", MMKV.defaultMMKV().decodeString("key_flash_mode", null));
        // The grid tap reached the camera fragment, which shows its grid view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_line).getVisibility());
    }

    @Test
    public void deniedCameraPermissionLeadsToSettingsOrCloses() throws Exception {
        // Denied before launch, so the screen's start-up check sees the permission missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        Fragment cameraFragment = activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        // Sends a denied result for request code 1 to the fragment directly, as the system would
        // after the prompt.
        cameraFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The screen asked for its permissions on start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // A denial brings up a dialog whose title is checked below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_banned_dialog_title), shadowOf(dialog).getTitle().toString());

        // The positive button leads to the app's details page in system settings. Idling lets the
        // click's queued work run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A second denial shows the dialog again, and its negative button finishes the activity.
        cameraFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterPanelAppliesATappedFilterAndItsStrengthThenDrops() throws Exception {
        Activity activity = StartProgram.launch();
        settle();
        // Opens the filter panel, which takes the bottom bar's place.
        activity.findViewById(R.id.tv_filter).performClick();
        settle();
        View panel = activity.findViewById(R.id.layout_filter_pannel);
        assertTrue(panel.isShown());
        assertFalse(activity.findViewById(R.id.layout_camera_bottom).isShown());

        RecyclerView filters = activity.findViewById(R.id.rv_filter);
        // Child 2 matches item 2 of the cached filter list only while the list is unscrolled.
        filters.getChildAt(2).performClick();
        settle();
        // The camera reports the filter it now has, compared with the tapped item by id.
        FilterEntity applied = (FilterEntity) camera("GET_CURR_EFFECT_FILTER");
        assertEquals(EffectDataCache.getFilters().get(2).getId(), applied.getId());
        assertEquals(activity.getString(applied.getNameResId()),
                ((TextView) activity.findViewById(R.id.tv_selfie_filter_name)).getText().toString());
        TwoDirSeekBar strength = activity.findViewById(R.id.sb_filter);
        drag(strength, 0.3f);
        // Asked with the filter's id, the camera returns the strength it holds for that filter,
        // which must equal the bar.
        assertEquals(strength.getProgress(), ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FILTER_PROGRESS_REQUEST", applied.getId()));
        // The filter renderer has the filter's config (the front camera's) and its strength.
        MTRtEffectRender filterRender = ReflectionHelpers.getField(ReflectionHelpers.getField(
                CameraDevice.cameraFragment((FragmentActivity) activity), "filterEffect"), "filterRender");
        assertEquals(applied.getConfigPath(), ReflectionHelpers.getField(filterRender, "filterConfigPath"));
        // Strength runs from 0 to 100 and becomes an alpha of progress / 100, so 30 gives 0.30.
        assertEquals(strength.getProgress() / 100f, filterRender.getRtEffectConfig().filterAlpha, 0.001f);

        // The drop tap comes after the earlier panel taps, so the limiter is cleared first.
        unthrottle();
        activity.findViewById(R.id.iv_drop).performClick();
        settle();
        assertFalse(panel.isShown());
        assertTrue(activity.findViewById(R.id.layout_camera_bottom).isShown());
    }

    @Test
    public void beautyTabsReadAndSetTheirValuesWhichPersist() throws Exception {
        Activity activity = StartProgram.launch();
        settle();
        // Opens the beauty panel. Its single bar shows and sets the value of whichever tab is
        // selected.
        activity.findViewById(R.id.tv_beauty).performClick();
        settle();
        TwoDirSeekBar bar = activity.findViewById(R.id.sb_beauty);

        activity.findViewById(R.id.tv_beauty_eye).performClick();
        // On selecting the eye tab, the bar shows the camera's eye value, or 0 if that value is
        // negative.
        assertEquals(Math.max(0, (int) camera("EFFECT_FACE_EYE_REQUEST")), bar.getProgress());
        drag(bar, 0.3f);
        int eye = bar.getProgress();
        activity.findViewById(R.id.tv_beauty_blur).performClick();
        // The blur tab is selected before this drag, so only blur changes. A drag at 0.8 of the
        // width lands above the eye's 0.3.
        drag(bar, 0.8f);
        int blur = bar.getProgress();

        assertTrue(blur > eye);
        assertEquals(blur, camera("EFFECT_FACE_BLUR_REQUEST"));
        assertEquals(eye, camera("EFFECT_FACE_EYE_REQUEST"));
        // The end of a drag saves the values.
        assertEquals(blur, MMKV.defaultMMKV().decodeInt("MMKV_KEY_FACE_BLUR", -1));
        assertEquals(eye, MMKV.defaultMMKV().decodeInt("MMKV_KEY_EYE_LARGE", -1));
        // The blur reaches the beauty renderer; the eye size, the AR kernel's face-lift part on the
        // next frame.
        Fragment cameraFragment = CameraDevice.cameraFragment((FragmentActivity) activity);
        MTRtEffectRender beautyRender = ReflectionHelpers.getField(ReflectionHelpers.getField(cameraFragment,
                "filterEffect"), "beautyRender");
        // Blur goes straight to the beauty renderer as blur / 100.
        assertEquals(blur / 100f, beautyRender.getAnattaParameter().blurAlpha, 0.001f);
        // The eye value reaches the kernel only when a frame is drawn.
        CameraDevice.frame((FragmentActivity) activity);
        Float eyeInKernel = null;
        // Scans every part's parameters for flag 4097. If there are several matches, the last one
        // wins, and the test fails on null if there are none.
        for (ARKernelPartControlInterfaceJNI part : ReflectionHelpers.<ARKernelPartControlInterfaceJNI[]>getField(
                ReflectionHelpers.getField(cameraFragment, "arEffect"), "partControls")) {
            for (ARKernelParamControlJNI param : part.getParamControl()) {
                if (param.getParamFlag() == 4097) {
                    eyeInKernel = ReflectionHelpers.getField(param, "value");
                }
            }
        }
        // The kernel holds eye / 100, the same scale as the renderer's alpha.
        assertEquals(eye / 100f, eyeInKernel, 0.001f);
    }

    @Test
    public void shutterTapCapturesAndLongPressRecordsUntilRelease() throws Exception {
        Activity activity = launchWithCameraRecorder();
        ImageView shutter = activity.findViewById(R.id.btn_shutter);
        TextView recordTime = activity.findViewById(R.id.tv_record_time);

        // A tap sends CAPTURE_FRAME. The long press after it sends START_RECORD_VIDEO and marks
        // the shutter as recording.
        shutter.performClick();
        shutter.performLongClick();
        assertTrue(shutter.isSelected());
        assertEquals(View.VISIBLE, recordTime.getVisibility());
        // The camera's own notes of the start and of the progress.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_START_RECORDING");
        // 5300 ms shows as "00:05": whole seconds, the 0.3 s dropped.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_UPDATE_RECORDING_PROGRESS", 5300L);
        assertEquals("00:05", recordTime.getText().toString());
        long now = SystemClock.uptimeMillis();
        // Lifting the finger ends the long press and sends STOP_RECORD_VIDEO with false as its
        // argument.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The camera's note that the recorder stopped.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_STOP_RECORDING", false);

        assertEquals(Arrays.asList("CAPTURE_FRAME", "START_RECORD_VIDEO", "STOP_RECORD_VIDEO:false"), cameraCommands);
        // The stop note hides the time again.
        assertEquals(View.GONE, recordTime.getVisibility());
    }

    @Test
    public void delayedCaptureCountsDownThenCaptures() throws Exception {
        // Stored before launch, so the capture request below waits for the countdown.
        MMKV.defaultMMKV().encode("key_delay_take_picture", 3);
        Activity activity = launchWithCameraRecorder();
        View countdown = activity.findViewById(R.id.layout_count_down);
        ImageView digit = activity.findViewById(R.id.iv_count_down);

        // Asks the main activity for a capture as the camera would, so the countdown starts there.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
        // Polls for up to 5 s. While a digit shows and no capture has been sent, the countdown
        // layout must be visible.
        long deadline = System.currentTimeMillis() + 5000;
        while (cameraCommands.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (digit.getDrawable() != null && cameraCommands.isEmpty()) {
                assertEquals(View.VISIBLE, countdown.getVisibility());
            }
            Thread.sleep(50);
        }

        // Exactly one capture, sent after the countdown ended.
        assertEquals(Arrays.asList("CAPTURE_FRAME"), cameraCommands);
        // The last digit shown before the capture is 1.
        assertEquals(R.drawable.ic_num_1, shadowOf(digit.getDrawable()).getCreatedFromResId());
        // Hiding the countdown is a separate command. The capture alone leaves the layout shown.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_UPDATE_COUNT_DOWN_TEXT_VISIBILITY", View.GONE);
        assertEquals(View.GONE, countdown.getVisibility());
    }
}
