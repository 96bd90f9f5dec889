package com.renvozo.boxxcam.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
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
