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
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.BaseCameraImpl;
import com.renvozo.library.renderarch.arch.input.capture.CaptureCallback;
import org.robolectric.shadows.ShadowAlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.ConditionVariable;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen from the launcher, on a device with a back (0) and a front (1) camera and the
 * permissions granted. Where a test looks only at what the bars send, the camera fragment's
 * registration is replaced by a recorder of the commands sent to "FUNCTION_IN_CAMERA_FRAGMENT".
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private final List<String> cameraCommands = new ArrayList<>();

    @Before
    public void setUp() {
        // The registry is process-wide: screens of earlier tests must not answer here.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
        // Earlier tests' screens are never paused, so their cameras are never closed; on a device
        // each test's launch would find the camera free.
        ReflectionHelpers.<ConditionVariable>getStaticField(BaseCameraImpl.class, "cameraCloseSignal").open();
        unthrottle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        // The command recorder must not answer the screens of later tests.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Launches the program and puts the command recorder in the camera fragment's place.
     */
    private Activity launchWithCameraRecorder() throws Exception {
        Activity activity = StartProgram.launch();
        ActionRegistry.getInstance().unregister((Action) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG));
        ActionRegistry.getInstance().register("FUNCTION_IN_CAMERA_FRAGMENT", new Action() {
            @Override
            public Object call(Object[] args) {
                cameraCommands.add(args.length > 1 ? args[0] + ":" + args[1] : String.valueOf(args[0]));
                // The camera is open and ready.
                return "CAMERA_STATE_REQUEST".equals(args[0]) ? Boolean.TRUE : null;
            }
        });
        return activity;
    }

    /**
     * The bars ignore a second tap within 500 ms of any other; the test taps faster than a user.
     */
    private static void unthrottle() {
        ReflectionHelpers.setStaticField(RateLimiter.class, "lastCheckTime", 0L);
    }

    @Test
    public void topBarMorePanelTogglesAreStored() throws Exception {
        Activity activity = launchWithCameraRecorder();
        activity.findViewById(R.id.iv_more).performClick();

        activity.findViewById(R.id.tv_flash).performClick();
        activity.findViewById(R.id.tv_delay_take_picture).performClick();
        activity.findViewById(R.id.tv_gride_line).performClick();
        activity.findViewById(R.id.tv_touch_take_picture).performClick();
        ((CompoundButton) activity.findViewById(R.id.sbtn_selfie_polaroid_on_off)).setChecked(true);

        MMKV mmkv = MMKV.defaultMMKV();
        assertEquals(3, mmkv.decodeInt("key_delay_take_picture", 0));
        assertTrue(mmkv.decodeBool("key_show_grid_line", false));
        assertTrue(mmkv.decodeBool("key_touch_take_picture", false));
        assertTrue(mmkv.decodeBool("key_auto_save_picture", false));
        assertEquals(Arrays.asList("SWITCH_FLASH", "GRID_LINE:true", "TOUCH_FOCUS_ENABLE:false"), cameraCommands);
        // A second tap on "more" hides the panel, and Back closes it when shown again.
        unthrottle();
        activity.findViewById(R.id.iv_more).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_camera_top_more_parent).getVisibility());
        unthrottle();
        activity.findViewById(R.id.iv_more).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_camera_top_more_parent).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void ratioCyclesFromFourThreeAndIsStored() throws Exception {
        Activity activity = launchWithCameraRecorder();
        View ratio = activity.findViewById(R.id.iv_ratio);
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            unthrottle();
            ratio.performClick();
            stored.add(MMKV.defaultMMKV().decodeString("key_preview_ratio", null));
        }

        assertEquals(Arrays.asList("RATIO_1_1", "RATIO_16_9", "RATIO_4_3"), stored);
        assertTrue(cameraCommands.containsAll(Arrays.asList("SWITCH_RATIO:RATIO_1_1", "SWITCH_RATIO:RATIO_16_9",
                "SWITCH_RATIO:RATIO_4_3")));
        // 4:3 leaves white space below the preview, which the bottom bar and the host follow.
        assertEquals(R.drawable.ic_ratio_43_light, shadowOf(((ImageView) ratio).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((ColorDrawable) activity.findViewById(R.id.layout_camera_bottom).getBackground()).getColor());
    }

    @Test
    public void galleryAndSettingsOpenTheirScreens() throws Exception {
        Activity activity = launchWithCameraRecorder();
        activity.findViewById(R.id.iv_gallary).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        unthrottle();
        activity.findViewById(R.id.iv_more).performClick();
        activity.findViewById(R.id.tv_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();

        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertFalse(album.getBooleanExtra("isMultiSelected", true));
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    }

    /**
     * Lets the camera thread open the camera and start the preview.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("MTCameraThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Thread.sleep(50);
        }
    }

    private static Object camera(String request) {
        return ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", request);
    }

    /**
     * A finger put down and lifted on the bar at the given part of its width.
     */
    private static void drag(View bar, float part) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() * part;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void cameraOpensWithThePreviewSizeForTheStoredRatio() throws Exception {
        MMKV.defaultMMKV().encode("key_preview_ratio", "RATIO_16_9");
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        MTCamera mtCamera = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG), "mtCamera");

        assertEquals(Boolean.TRUE, camera("CAMERA_STATE_REQUEST"));
        MTCamera.CameraInfo info = mtCamera.getCameraInfo();
        // The front camera by default; 16:9 is shown full screen, on the 4:3 sizes this camera has.
        assertEquals("1", info.getCameraId());
        assertEquals(MTCamera.AspectRatios.FULL_SCREEN, info.getCurrentAspectRatio());
        assertEquals(new MTCamera.PreviewSize(640, 480), info.getCurrentPreviewSize());
    }

    @Test
    public void topBarSwitchOpensTheOtherCameraAndStoresIt() throws Exception {
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        activity.findViewById(R.id.iv_switch).performClick();
        settle();

        MTCamera mtCamera = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG), "mtCamera");
        assertEquals("0", mtCamera.getCameraInfo().getCameraId());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("BACK_FACING", MMKV.defaultMMKV().decodeString("KEY_SWITCH_CAMERA", null));
    }

    @Test
    public void autoSaveCaptureSavesAndScansStraightAway() throws Exception {
        MMKV.defaultMMKV().encode("key_auto_save_picture", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        settle();
        Fragment cameraFragment = activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        // The texture the render engine makes on its EGL core (no GL here); the preview starts on it.
        ReflectionHelpers.<MTCamera>getField(cameraFragment, "mtCamera").setPreviewTexture(new SurfaceTexture(0));
        settle();

        activity.findViewById(R.id.btn_shutter).performClick();
        Object cameraInput = ReflectionHelpers.getField(cameraFragment, "cameraInput");
        assertTrue(ReflectionHelpers.<Boolean>getField(cameraInput, "captureRequested"));
        // The next frame read back from GL, as the render engine hands it on.
        ReflectionHelpers.<CaptureCallback>getField(cameraInput, "captureCallback")
                .onEffectCaptured(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 0, null);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        Intent scan = null;
        for (long end = System.currentTimeMillis() + 5000; scan == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                scan = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) ? intent : scan;
            }
        }

        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getPath(), scan.getData().getPath());
        assertEquals(40, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // No confirm page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(PictureResultFragment.TAG));
    }

    @Test
    public void topBarFlashAndGridReachTheCameraScreen() throws Exception {
        Activity activity = StartProgram.launch();
        settle();

        activity.findViewById(R.id.iv_more).performClick();
        activity.findViewById(R.id.tv_flash).performClick();
        activity.findViewById(R.id.tv_gride_line).performClick();

        assertEquals("torch", MMKV.defaultMMKV().decodeString("key_flash_mode", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_line).getVisibility());
    }

    @Test
    public void deniedCameraPermissionLeadsToSettingsOrCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = (FragmentActivity) StartProgram.launch();
        Fragment cameraFragment = activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        cameraFragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The screen asked for its permissions on start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_banned_dialog_title), shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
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
        activity.findViewById(R.id.tv_filter).performClick();
        settle();
        View panel = activity.findViewById(R.id.layout_filter_pannel);
        assertTrue(panel.isShown());
        assertFalse(activity.findViewById(R.id.layout_camera_bottom).isShown());

        RecyclerView filters = activity.findViewById(R.id.rv_filter);
        filters.getChildAt(2).performClick();
        settle();
        FilterEntity applied = (FilterEntity) camera("GET_CURR_EFFECT_FILTER");
        assertEquals(EffectDataCache.getFilters().get(2).getId(), applied.getId());
        assertEquals(activity.getString(applied.getNameResId()),
                ((TextView) activity.findViewById(R.id.tv_selfie_filter_name)).getText().toString());
        TwoDirSeekBar strength = activity.findViewById(R.id.sb_filter);
        drag(strength, 0.3f);
        assertEquals(strength.getProgress(), ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FILTER_PROGRESS_REQUEST", applied.getId()));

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
        activity.findViewById(R.id.tv_beauty).performClick();
        settle();
        TwoDirSeekBar bar = activity.findViewById(R.id.sb_beauty);

        activity.findViewById(R.id.tv_beauty_eye).performClick();
        assertEquals(Math.max(0, (int) camera("EFFECT_FACE_EYE_REQUEST")), bar.getProgress());
        drag(bar, 0.3f);
        int eye = bar.getProgress();
        activity.findViewById(R.id.tv_beauty_blur).performClick();
        drag(bar, 0.8f);
        int blur = bar.getProgress();

        assertTrue(blur > eye);
        assertEquals(blur, camera("EFFECT_FACE_BLUR_REQUEST"));
        assertEquals(eye, camera("EFFECT_FACE_EYE_REQUEST"));
        // The end of a drag saves the values.
        assertEquals(blur, MMKV.defaultMMKV().decodeInt("MMKV_KEY_FACE_BLUR", -1));
        assertEquals(eye, MMKV.defaultMMKV().decodeInt("MMKV_KEY_EYE_LARGE", -1));
    }

    @Test
    public void shutterTapCapturesAndLongPressRecordsUntilRelease() throws Exception {
        Activity activity = launchWithCameraRecorder();
        ImageView shutter = activity.findViewById(R.id.btn_shutter);
        TextView recordTime = activity.findViewById(R.id.tv_record_time);

        shutter.performClick();
        shutter.performLongClick();
        assertTrue(shutter.isSelected());
        assertEquals(View.VISIBLE, recordTime.getVisibility());
        // The camera's own notes of the start and of the progress.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_START_RECORDING");
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_UPDATE_RECORDING_PROGRESS", 5300L);
        assertEquals("00:05", recordTime.getText().toString());
        long now = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // The camera's note that the recorder stopped.
        ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_STOP_RECORDING", false);

        assertEquals(Arrays.asList("CAPTURE_FRAME", "START_RECORD_VIDEO", "STOP_RECORD_VIDEO:false"), cameraCommands);
        assertEquals(View.GONE, recordTime.getVisibility());
    }

    @Test
    public void delayedCaptureCountsDownThenCaptures() throws Exception {
        MMKV.defaultMMKV().encode("key_delay_take_picture", 3);
        Activity activity = launchWithCameraRecorder();
        View countdown = activity.findViewById(R.id.layout_count_down);
        ImageView digit = activity.findViewById(R.id.iv_count_down);

        ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
        long deadline = System.currentTimeMillis() + 5000;
        while (cameraCommands.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (digit.getDrawable() != null && cameraCommands.isEmpty()) {
                assertEquals(View.VISIBLE, countdown.getVisibility());
            }
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList("CAPTURE_FRAME"), cameraCommands);
        assertEquals(R.drawable.ic_num_1, shadowOf(digit.getDrawable()).getCreatedFromResId());
        ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_UPDATE_COUNT_DOWN_TEXT_VISIBILITY", View.GONE);
        assertEquals(View.GONE, countdown.getVisibility());
    }
}
