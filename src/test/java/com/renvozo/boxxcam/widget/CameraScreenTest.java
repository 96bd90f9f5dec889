package com.renvozo.boxxcam.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.StartProgram;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen from the launcher: the bottom bar's shutter and the host's commands. The
 * camera's side is a recorder of the commands sent to "FUNCTION_IN_CAMERA_FRAGMENT".
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private final List<String> cameraCommands = new ArrayList<>();

    @Before
    public void setUp() {
        // The registry is process-wide: screens of earlier tests must not answer here.
        ReflectionHelpers.setStaticField(ActionRegistry.class, "INSTANCE", new ActionRegistry());
        ActionRegistry.getInstance().register("FUNCTION_IN_CAMERA_FRAGMENT", new Action() {
            @Override
            public Object call(Object[] args) {
                cameraCommands.add(args.length > 1 ? args[0] + ":" + args[1] : String.valueOf(args[0]));
                return null;
            }
        });
    }

    @Test
    public void shutterTapCapturesAndLongPressRecordsUntilRelease() throws Exception {
        Activity activity = StartProgram.launch();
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
        Activity activity = StartProgram.launch();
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
