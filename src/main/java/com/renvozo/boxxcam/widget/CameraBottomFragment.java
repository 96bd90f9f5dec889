package com.renvozo.boxxcam.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.library.camera.MTCamera;
import com.tencent.mmkv.MMKV;

import java.util.Locale;

/**
 * Bottom camera bar: the shutter (a tap captures, a long press records until the finger is
 * lifted), the buttons that open the filter and beauty panels, and the recording time. Registered
 * in ActionRegistry as "FUNCTION_IN_BOTTOM_FRAGMENT" from onCreate until onDestroy.
 */
public class CameraBottomFragment extends BaseFragment implements Action {
    /**
     * This is the class's simple name, used as its tag.
     */
    public static final String TAG = CameraBottomFragment.class.getSimpleName();
    private View rootView;
    private ImageView shutterButton;
    private TextView filterButton;
    private TextView beautyButton;
    private TextView recordTimeText;
    /**
     * Set from the start of a recording until it is stopped; the camera's own start and stop
     * notes arrive here too and are then ignored.
     */
    private boolean recording;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registers before any view exists. call() ignores commands until onViewCreated sets
        // rootView.
        ActionRegistry.getInstance().register("FUNCTION_IN_BOTTOM_FRAGMENT", this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_operate_bottom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        shutterButton = view.findViewById(R.id.btn_shutter);
        filterButton = view.findViewById(R.id.tv_filter);
        beautyButton = view.findViewById(R.id.tv_beauty);
        recordTimeText = view.findViewById(R.id.tv_record_time);
        bindListeners();
        // 4:3 is used when no ratio is stored. The ratio is stored as the aspect ratio's
        // toString() and parsed back here.
        String ratio = MMKV.defaultMMKV().decodeString("key_preview_ratio", MTCamera.AspectRatios.RATIO_4_3.toString());
        applyPreviewRatio(CameraModeParser.parseCameraMode(ratio));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionRegistry.getInstance().unregister(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that the rate limiter throttles for 500 ms are dropped, so quick repeats
                // capture once.
                if (RateLimiter.isThrottled(500L)) {
                    return;
                }
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
            }
        });
        shutterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The main activity is told first; startRecording then also tells the camera
                // fragment.
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_START_RECORDING");
                startRecording();
                // True consumes the long press, so the click listener does not also capture.
                return true;
            }
        });
        shutterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting the finger ends a recording; false lets the click and long-click
                // listeners see the events.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // False keeps the clip. Without a running recording this returns at once, so
                    // plain taps are unaffected.
                    stopRecording(false);
                }
                return false;
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "FILTER_PANEL_VISIABLE", true);
            }
        });
        beautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "BEAUTY_PANEL_VISIABLE", true);
            }
        });
    }

    /**
     * Starts recording once: the panels' long press and the camera's start note both come here.
     */
    private void startRecording() {
        if (recording) {
            return;
        }
        recording = true;
        showRecording(true);
        // The timer shows 00:00 until the first progress update arrives.
        updateRecordTime(0);
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "START_RECORD_VIDEO");
    }

    /**
     * Stops a running recording; byUser true drops the clip, false keeps it for the result page.
     */
    private void stopRecording(boolean byUser) {
        if (!recording) {
            return;
        }
        // The flag is cleared before the camera is told, so a stop note that comes back here is
        // ignored.
        recording = false;
        showRecording(false);
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "STOP_RECORD_VIDEO", byUser);
    }

    private void showRecording(boolean show) {
        shutterButton.setSelected(show);
        recordTimeText.setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the space of these buttons, so the layout does not shift while
        // recording.
        filterButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        beautyButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateRecordTime(long ms) {
        long seconds = ms / 1000L;
        // Example: 75500 ms gives 75 s, shown as "01:15". Locale.US keeps ASCII digits. From 100
        // minutes on, the minutes field widens, so 6000 s shows "100:00".
        recordTimeText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    /**
     * 16:9 shows the preview under the bar, so the bar is translucent black with white text; 4:3
     * and 1:1 leave white space below the preview, so the bar is white with black text.
     */
    private void applyPreviewRatio(MTCamera.AspectRatio ratio) {
        // Full screen also shows the preview under the bar, so it is dark as well.
        boolean dark = ratio == MTCamera.AspectRatios.RATIO_16_9 || ratio == MTCamera.AspectRatios.FULL_SCREEN;
        int textColor = getResources().getColor(dark ? R.color.white : R.color.black);
        rootView.setBackgroundResource(dark ? R.color.black_30 : R.color.white);
        filterButton.setTextColor(textColor);
        beautyButton.setTextColor(textColor);
    }

    /**
     * Commands: "METHODNAME_START_RECORDING", "METHODNAME_STOP_RECORDING" (Boolean byUser),
     * "METHODNAME_UPDATE_RECORDING_PROGRESS" (Long ms) and "METHODNAME_UPDATE_PREVIEW_RATIO"
     * (MTCamera.AspectRatio). They may come from the recorder's thread, so the views are changed on
     * the main thread. Every call returns null.
     */
    @Override
    public Object call(final Object[] args) {
        // Commands that arrive before the view exists are dropped, not queued.
        if (args == null || rootView == null) {
            return null;
        }
        // The switch runs on the main thread, right away when called there and later otherwise.
        // The return value never depends on it.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (StringArgReader.firstString(args)) {
                    case "METHODNAME_START_RECORDING":
                        startRecording();
                        break;
                    case "METHODNAME_STOP_RECORDING":
                        // Slot 1 must hold a Boolean. Another type throws ClassCastException, and
                        // null throws NullPointerException.
                        stopRecording((boolean) args[1]);
                        break;
                    case "METHODNAME_UPDATE_RECORDING_PROGRESS":
                        // Slot 1 must hold a Long. An Integer throws ClassCastException.
                        updateRecordTime((long) args[1]);
                        break;
                    case "METHODNAME_UPDATE_PREVIEW_RATIO":
                        applyPreviewRatio((MTCamera.AspectRatio) args[1]);
                        break;
                    default:
                        break;
                }
            }
        });
        return null;
    }
}
