/*
 * Focuses and meters on face areas, then hands control back to the earlier focus mode. Face
 * callbacks run on the camera handler, turning view points into camera areas. Through focusAt and
 * triggerAutoFocus the camera switches to auto focus, and the prior mode is kept in lastFocusMode.
 * After a successful focus, any of three events posts resumeFocusMode, which restores that mode
 * and clears the areas: a strong shake from the motion detector, a motion report two seconds or
 * more after the focus, or a face-move notification. autoFocusing, focusReady and resetting make a
 * reset skip while a focus is running or another reset is pending.
 */
package com.renvozo.library.camera.focus;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.component.focusmanager.sensor.MotionDetector;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.camera.util.CameraUtils;

import java.util.List;

/**
 * 对焦失败、手机晃动或人脸移动时，回切到原对焦模式并清空对焦和测光区域
 */
public class ShakenClearFocusExposureOne extends BaseFocusExposure
        implements FaceFocusExposure.FaceMoveListener {
    /**
     * Follows preview start and stop; focusAt refuses to focus while it is false.
     */
    private boolean previewing = false;
    /**
     * Mode in use before switching to auto, restored by resets; null until the first focus request
     * after the camera opens.
     */
    private String lastFocusMode;
    private MotionDetector motionDetector;
    /**
     * True from posting a reset until that task ends, so motion and face moves don't post a second
     * one.
     */
    private volatile boolean resetting;
    /**
     * True after a successful focus, false again after resumeFocusMode or camera close; resets
     * only start while it is true.
     */
    private volatile boolean focusReady;
    /**
     * Time of the last successful focus in milliseconds, -1 after camera close; a motion report
     * two seconds or more later forces a reset.
     */
    private long lastFocusTime = -1;
    /**
     * True between startFocus and the handled focus result; resets are skipped meanwhile.
     */
    private boolean autoFocusing;
    private boolean hasMeteringArea;
    private NodesServer nodesServer;

    public ShakenClearFocusExposureOne(Context context) {
        context = context.getApplicationContext();
        // The detector gets the application context, and each onMotion report goes to
        // checkFocusOnMotion while preview runs.
        motionDetector = new MotionDetector(context, new MotionDetector.MotionListener() {
            @Override
            public void onStill() {
            }

            @Override
            public void onMotion(float distance) {
                checkFocusOnMotion(distance);
            }
        });
        motionDetector.setThreshold(0.299f);
    }

    @Override
    protected String getTag() {
        return "ShakenClearFocusExposureOne";
    }

    /**
     * 根据摇晃的距离和阈值判断是否回切到原对焦模式。
     *
     * @param distance 摇晃距离
     */
    private void checkFocusOnMotion(float distance) {
        if (autoFocusing) {
            return;
        }
        if (focusReady && !resetting) {
            final long uaTime = lastFocusTime;
            final float UA_THRESHOLD_MOMENT = 0.799f;
            // Example: distance 0.5 one second after focus does nothing, while the same distance
            // 2.5 seconds after, or any distance of 0.799 or more, resets.
            if (distance >= UA_THRESHOLD_MOMENT
                    || System.currentTimeMillis() - uaTime >= 2_000) {
                if (distance > UA_THRESHOLD_MOMENT) {
                    DebugLog.logDebug("ShakenClearFocusExposureOne", "onPhoneShakeCheckFocusState move threshold hard");
                }
                DebugLog.logDebug("ShakenClearFocusExposureOne", "onPhoneShakeCheckFocusState reset " + distance);
                // Set before posting so further motion reports are ignored until the posted task
                // finishes.
                resetting = true;
                camera.getCameraHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again on the handler since a focus may have started after
                            // posting; the finally block clears resetting even on this early
                            // return.
                            if (autoFocusing) {
                                return;
                            }
                            resumeFocusMode(lastFocusMode);
                        } finally {
                            resetting = false;
                        }
                    }
                }, 0);
            }
        }
    }

    /**
     * A metering-only request passes no areas. Otherwise, unless a metering area is already
     * recorded, the point relative to windowRect becomes a metering area using half the reported
     * size.
     */
    @Override
    public void onFaceFocusArea(final int viewX, final int viewY, final Rect windowRect,
                                final int realWidth, final int realHeight, final boolean meteringOnly) {
        if (camera == null) {
            return;
        }
        camera.getCameraHandler().post(new Runnable() {
            @Override
            public void run() {
                if (meteringOnly) {
                    triggerMetering(cameraInfo, null);
                } else if (!hasMeteringArea) {
                    int x = viewX - windowRect.left;
                    int y = viewY - windowRect.top;
                    List<MTCamera.Area> areas = calculateAreas(x, y, windowRect,
                            realWidth / 2, realHeight / 2, 1, cameraInfo);
                    triggerMetering(cameraInfo, areas);
                }
            }
        });
    }

    /**
     * Focus and metering areas are built around the same window-relative point; either list stays
     * null when its flag is false. Example: realWidth 200 gives a focus half width of 100 and a
     * metering width of 150, and 201 gives the same because integer division and the cast drop
     * fractions.
     */
    @Override
    public void onFaceFocusAreaWithMetering(final int viewX, final int viewY, final Rect windowRect,
                                            final int realWidth, final int realHeight,
                                            final boolean focus, final boolean metering) {
        if (cameraInfo == null || camera == null) {
            return;
        }
        camera.getCameraHandler().post(new Runnable() {
            @Override
            public void run() {
                int x = viewX - windowRect.left;
                int y = viewY - windowRect.top;
                int halfWidth = realWidth / 2;
                int halfHeight = realHeight / 2;
                List<MTCamera.Area> focusAreas = null;
                if (focus) {
                    focusAreas = calculateAreas(x, y, windowRect, halfWidth, halfHeight,
                            1, cameraInfo);
                }
                List<MTCamera.Area> meteringAreas = null;
                if (metering) {
                    final float METERING_SCALE_FACTOR = 1.5f;
                    int w = (int) (halfWidth * METERING_SCALE_FACTOR);
                    int h = (int) (halfHeight * METERING_SCALE_FACTOR);
                    meteringAreas = calculateAreas(x, y, windowRect, w, h,
                            1, cameraInfo);
                }
                focusAt(focusAreas, meteringAreas);
            }
        });
    }

    @Override
    public void setNodesServer(NodesServer server) {
        nodesServer = server;
    }

    /**
     * Same reset as for motion, without a distance or time check, under the same three guards.
     */
    @Override
    public void onFaceMoved() {
        if (autoFocusing) {
            return;
        }
        if (!focusReady) {
            return;
        }
        if (resetting) {
            return;
        }
        DebugLog.logDebug("ShakenClearFocusExposureOne", "reset auto focus on face move");
        resetting = true;
        camera.getCameraHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (autoFocusing) {
                        return;
                    }
                    resumeFocusMode(lastFocusMode);
                } finally {
                    resetting = false;
                }
            }
        }, 0);
    }

    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
        // With no stored mode and focus not ready, no reset can fire until a new focus succeeds,
        // and the next request records the mode afresh.
        lastFocusMode = null;
        focusReady = false;
        lastFocusTime = -1;
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        previewing = true;
        // Motion is only watched while preview runs.
        startMotionDetection();
    }

    @Override
    public void onPreviewStopped() {
        super.onPreviewStopped();
        previewing = false;
        stopMotionDetection();
    }

    @Override
    protected void startFocus() {
        // Set before the base call so resets are blocked from the start of the focus.
        autoFocusing = true;
        super.startFocus();
    }

    @Override
    protected void stopFocus() {
        autoFocusing = false;
        super.stopFocus();
    }

    @Override
    protected void onFocusSucceeded() {
        super.onFocusSucceeded();
        // Enables motion and face-move resets.
        focusReady = true;
    }

    /**
     * Success, or a camera without focus support, records the time and marks focus ready; a real
     * failure rolls back. autoFocusing is cleared even if this handling throws. On a real failure
     * the finally block returns to currentFocusMode, the mode read before switching to auto.
     */
    private void onAutoFocusResult(MTCamera.CameraInfo info,
                                   String currentFocusMode, boolean success) {
        DebugLog.logDebug("ShakenClearFocusExposureOne", "onAutoFocus callback " + success);
        try {
            try {
                if (success || !info.isFocusSupported()) {
                    lastFocusTime = System.currentTimeMillis();
                    onFocusSucceeded();
                } else {
                    rollbackFocus();
                }
                autoFocusing = false;
            } catch (Exception e) {
                autoFocusing = false;
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorWithThrowable("ShakenClearFocusExposureOne", e);
                }
            }
        } finally {
            if (!success && info.isFocusSupported()) {
                resumeFocusMode(currentFocusMode);
            }
        }
    }

    /**
     * Does nothing when metering is unsupported or the list is null. Otherwise the list goes in
     * the metering slot of applyAreas with every other flag false. Failures are printed and
     * swallowed.
     */
    private void triggerMetering(MTCamera.CameraInfo info, @Nullable List<MTCamera.Area> areas) {
        List<MTCamera.Area> meteringAreas = null;
        if (info.isMeteringSupported()) {
            meteringAreas = areas;
        }
        if (meteringAreas == null) {
            return;
        }
        try {
            boolean succeed = applyAreas(false, false, null, true,
                    meteringAreas, false, null);
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("ShakenClearFocusExposureOne", "trigger auto metering is " + succeed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each list is kept only if the camera supports it; metering also needs hasMeteringArea to be
     * false.
     */
    private void triggerAutoFocus(MTCamera.CameraInfo info, List<MTCamera.Area> focus,
                                  @Nullable List<MTCamera.Area> metering) {
        List<MTCamera.Area> focusAreas = null;
        if (info.isFocusSupported()) {
            focusAreas = focus;
        }
        List<MTCamera.Area> meteringAreas = null;
        if (!hasMeteringArea && info.isMeteringSupported()) {
            meteringAreas = metering;
        }
        String mode = info.getCurrentFocusMode();
        // An auto mode never replaces a stored one. So after a non-auto mode is switched to auto,
        // later requests still remember the non-auto mode, and auto is stored only when nothing
        // was stored yet.
        if (lastFocusMode == null || !"auto".equals(mode)) {
            lastFocusMode = mode;
        }
        List<String> modes = info.getSupportedFocusModes();
        boolean focusModeChanged = false;
        // The switch is requested only when the camera isn't in auto already and lists auto as
        // supported.
        if (!"auto".equals(mode) && CameraUtils.containsItem("auto", modes)) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ShakenClearFocusExposureOne", "Switch to AUTO mode to trigger focus.");
            }
            focusModeChanged = true;
        }
        try {
            // A focus still running is cancelled and stopped before new areas are applied.
            resetFocusIfNeeded();
            if (applyAreas(true, focusAreas != null, focusAreas,
                    meteringAreas != null, meteringAreas, focusModeChanged, "auto")) {
                // autoFocusing is set before the callback is registered. The callback receives the
                // mode read before the switch, which onAutoFocusResult restores on failure.
                startFocus();
                setResultCallback(new CameraDelegate.ResultCallback() {
                    @Override
                    public void onResult(boolean isOnFocused) {
                        onAutoFocusResult(info, mode, isOnFocused);
                    }
                });
            } else {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ShakenClearFocusExposureOne", "Failed to trigger auto focus" +
                            " for unable to apply camera parameters.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ShakenClearFocusExposureOne", "Failed to trigger auto focus: " + e.getMessage());
                }
                // Parameters are reset. If startFocus had already run, the focus is also rolled
                // back and cancelled.
                resetCameraParameters();
                if (autoFocusing) {
                    rollbackFocus();
                    autoFocusing = false;
                    cancelFocus();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Logs and returns when preview isn't running, camera info is missing, neither focus nor
     * metering is supported, or the current focus mode is unknown.
     */
    private void focusAt(List<MTCamera.Area> focusAreas, @Nullable List<MTCamera.Area> meteringAreas) {
        if (!previewing) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("ShakenClearFocusExposureOne", "You must start preview before trigger focus.");
            }
            return;
        }
        if (cameraInfo == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("ShakenClearFocusExposureOne", "Opened camera info must not be null on auto focus.");
            }
            return;
        }
        if (!cameraInfo.isFocusSupported() && !cameraInfo.isMeteringSupported()) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("ShakenClearFocusExposureOne", "Camera device don't support focus or metering.");
            }
            return;
        }
        if (cameraInfo.getCurrentFocusMode() == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("ShakenClearFocusExposureOne", "Failed to auto focus for current focus mode is null.");
            }
            return;
        }
        triggerAutoFocus(cameraInfo, focusAreas, meteringAreas);
    }

    /**
     * Errors from cancelFocus are logged and the restore goes on. For a non-auto mode, the camera
     * switches back to it and both area lists are cleared as far as supported. A null mode does
     * nothing, and null camera info leaves focusReady unchanged. For auto no parameter changes,
     * but focusReady is still cleared, stopping resets until a new focus succeeds.
     */
    private void resumeFocusMode(String focusMode) {
        if (focusMode == null) {
            return;
        }
        try {
            cancelFocus();
        } catch (Exception e) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorWithThrowable("ShakenClearFocusExposureOne", e);
            }
        }
        MTCamera.CameraInfo info = cameraInfo;
        if (info == null) {
            return;
        }
        if (!"auto".equals(focusMode)) {
            boolean focus = info.isFocusSupported();
            boolean metering = info.isMeteringSupported();
            boolean ret = applyAreas(false,
                    focus, null, metering, null, true, focusMode);
            if (ret) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("ShakenClearFocusExposureOne", "Resume to " + focusMode + " mode and clear areas," +
                            " focus and metering support : " + focus + " " + metering);
                }
            } else {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ShakenClearFocusExposureOne", "Failed to resume to " + focusMode + " mode," +
                            " focus and metering support : " + focus + " " + metering);
                }
            }
        }
        focusReady = false;
    }

    private void startMotionDetection() {
        motionDetector.start();
    }

    private void stopMotionDetection() {
        motionDetector.stop();
    }

    /**
     * Acts only while a focus is running; stopFocus also clears autoFocusing.
     */
    private void resetFocusIfNeeded() {
        if (autoFocusing) {
            cancelFocus();
            stopFocus();
        }
    }
}
