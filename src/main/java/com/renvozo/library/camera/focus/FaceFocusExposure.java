/*
 * Decides when to meter exposure on a face automatically. Face detections arrive through
 * onFaceDetected. The latest rendered frame comes from onRenderResult, and the preview geometry
 * comes from onCropChanged. When exactly one face stays nearly still for six comparisons, no
 * metering area is set, and its brightness falls outside 70 to 180, the face rect is mapped onto
 * the preview and handed to the focus manager while a camera is open. A registered
 * FaceMoveListener is told when such a face later moves far away, until onMeteringAreasChanged
 * reports that the metering areas are empty.
 */
package com.renvozo.library.camera.focus;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.component.focusmanager.FocusManager;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.RenderCallback;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.camera.util.RectRotationUtils;
import com.renvozo.library.renderarch.arch.frame.snapshot.ByteArrayFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameSlot;

import java.util.List;

public class FaceFocusExposure implements BaseFocusExposure.AreaListener, FaceFocusListener,
        CameraListener, CropRegionChangeListener, RenderCallback {

    /**
     * Display crop from onCropChanged; face handling stops early while it is empty.
     */
    private Rect cropRect = new Rect();
    /**
     * Preview area that mapToPreview scales and offsets face rects into.
     */
    private Rect previewRect = new Rect();
    private RectF sensorRect = new RectF();
    private final RectF transformedRect = new RectF();
    private FocusManager focusManager;
    private MTCamera camera;
    private BrightnessCalculator brightnessCalculator;
    private FaceMoveListener moveListener;
    /**
     * Face rect of the previous detection, the baseline for the small per-frame shake check.
     */
    private RectF previousFaceRect;
    /**
     * Reference rect for the coarse movement check in updateFaceStability; cleared whenever there
     * isn't exactly one face.
     */
    private RectF stableFaceRect;
    /**
     * Number of consecutive detections whose face moved no more than 0.02 from the previous one.
     */
    private int stableFrames = 0;
    private boolean paused;
    private int orientation;
    /**
     * Latest rendered frame, read when measuring face brightness.
     */
    private ByteArrayFrame frame;
    private Matrix matrix;
    /**
     * True while the camera reports a non-empty metering area list; auto metering is suppressed
     * then.
     */
    private boolean hasMeteringArea = false;
    /**
     * Acceptable brightness range; a face measuring below 70 or above 180 triggers metering.
     */
    private int minBrightness = 70;
    private int maxBrightness = 180;
    /**
     * Set when auto metering fires and cleared only when metering areas become empty; it gates
     * onFaceMoved notifications.
     */
    private boolean meteringTriggered = false;

    public FaceFocusExposure(FocusManager focusManager,
                             BrightnessCalculator calculator) {
        this.focusManager = focusManager;
        this.brightnessCalculator = calculator;
    }

    @Override
    public void onFaceFocusArea(int x, int y, Rect faceRect, int width,
                                int height, boolean meteringOnly) {
    }

    @Override
    public void onFaceFocusAreaWithMetering(int x1, int y1, Rect faceRect,
                                            int x2, int y2, boolean focus, boolean metering) {
    }

    /**
     * A null rect, zero or several faces, or a paused state clears all tracking. Example: six
     * consecutive comparisons within 0.02 (seven detections) bring stableFrames to 6 and
     * brightness is measured once. A seventh still comparison gives 7 and does not measure again,
     * and a jump of 0.05 restarts the count at 0.
     */
    public void onFaceDetected(int count, RectF faceRect, RectF innerRect) {
        if (faceRect == null || count == 0 || count > 1 || paused) {
            stableFrames = 0;
            previousFaceRect = null;
            stableFaceRect = null;
            return;
        }
        // Without a display crop the tracking state is kept and the previous rect isn't updated.
        if (cropRect == null || cropRect.isEmpty()) {
            return;
        }
        // Runs before the shake check, so movement notifications also happen on frames that reset
        // the stable count.
        updateFaceStability(faceRect);
        if (previousFaceRect != null) {
            float xDiff = faceRect.left - previousFaceRect.left;
            float yDiff = faceRect.top - previousFaceRect.top;
            final float SHAKE_DISTANCE = 0.02f;
            if (Math.abs(xDiff) > SHAKE_DISTANCE || Math.abs(yDiff) > SHAKE_DISTANCE) {
                stableFrames = 0;
            } else {
                stableFrames++;
                final int STABILITY_THRESHOLD = 6;
                if (!hasMeteringArea && stableFrames == STABILITY_THRESHOLD) {
                    // innerRect rather than faceRect is measured. With no frame stored yet the
                    // result is 0, which is below 70, so metering still triggers.
                    int brightness = calculateBrightness(innerRect);
                    if (brightness < minBrightness || brightness > maxBrightness) {
                        DebugLog.logDebug("FaceFocusExposure",
                                "auto face metering " + brightness + " " +
                                        minBrightness + " " + maxBrightness);
                        meteringTriggered = true;
                        triggerAutoMetering(faceRect);
                    }
                }
            }
        }
        // The current rect becomes the baseline for the next frame's 0.02 comparison.
        previousFaceRect = faceRect;
    }

    @Override
    public void attach(int apiVersion, CameraDelegate delegate) {
    }

    /**
     * Returns what the external calculator reports for the latest frame, passing the frame width
     * both as width and as stride. The result is 0 when the frame, the rect or the calculator is
     * missing.
     */
    private int calculateBrightness(RectF faceRect) {
        int brightness = 0;
        if (frame != null && faceRect != null && brightnessCalculator != null) {
            byte[] b = frame.data;
            int w = frame.width;
            int h = frame.height;
            int r = frame.width;
            brightness = brightnessCalculator.calculate(b, w, h, r, faceRect);
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("FaceFocusExposure", "calculate brightness " + brightness);
        }
        return brightness;
    }

    @Override
    public void onCropChanged(RectF sensorRect, boolean isSensorRectChanged, Rect previewRect,
                              boolean isPreviewRectChanged, Rect displayRect) {
        // Sensor and preview rects are updated together when the sensor rect changes. The
        // preview rect and display crop also follow preview changes independently.
        if (isSensorRectChanged) {
            this.sensorRect.set(sensorRect);
            this.previewRect.set(previewRect);
        }
        if (isPreviewRectChanged) {
            this.previewRect.set(previewRect);
            cropRect.set(displayRect);
        }
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before,
                                     @NonNull MTCamera.AspectRatio after) {
    }

    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo cameraInfo) {
    }

    @Override
    public void onCameraOpened(MTCamera camera, MTCamera.CameraInfo cameraInfo) {
        // triggerAutoMetering needs this camera; onCameraError and onCameraClosed clear it again.
        this.camera = camera;
    }

    public void onFaceMoveListenerSet(FaceMoveListener listener) {
        moveListener = listener;
    }

    /**
     * Only runs once a listener is set. The first face sets a reference rect. A later face more
     * than 0.2 away in x or y clears it and, if metering was auto-triggered, notifies the
     * listener. Example: reference left 0.3 and new left 0.55 differ by 0.25, so the next face
     * becomes the new reference.
     */
    private void updateFaceStability(RectF faceRect) {
        if (moveListener == null) {
            return;
        }
        if (stableFaceRect == null) {
            stableFaceRect = faceRect;
        } else {
            float xDiff = faceRect.left - stableFaceRect.left;
            float yDiff = faceRect.top - stableFaceRect.top;
            final float STABLE_DISTANCE = 0.2f;
            if (Math.abs(xDiff) > STABLE_DISTANCE || Math.abs(yDiff) > STABLE_DISTANCE) {
                stableFaceRect = null;
                if (meteringTriggered && moveListener != null) {
                    moveListener.onFaceMoved();
                }
            }
        }
    }

    @Override
    public void setNodesServer(NodesServer server) {
    }

    @Override
    public void onRenderStart() {
    }

    @Override
    public void onRenderResult(FrameSlot slot) {
        // Frame orientation used when rotating face rects in triggerAutoMetering.
        orientation = slot.byteFrame.orientation;
        frame = slot.byteFrame;
    }

    @Override
    public void onRenderStop() {
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void onCameraError(String error) {
        camera = null;
    }

    @Override
    public void onFocusAreasChanged(List<MTCamera.Area> areas) {

    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onPreviewStopping() {
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onCameraSwitching() {
    }

    @Override
    public void onCameraSwitched() {
    }

    @Override
    public void onCameraOpenFailed(String error) {
    }

    @Override
    public void onMeteringAreasChanged(List<MTCamera.Area> areas) {
        // Null and empty lists both count as having no metering area.
        hasMeteringArea = areas != null && !areas.isEmpty();
        if (!hasMeteringArea) {
            // Clearing this stops onFaceMoved notifications until metering fires again.
            meteringTriggered = false;
        }
        DebugLog.logDebug("FaceFocusExposure", "onMeteringAreaSet " + hasMeteringArea);
    }

    @Override
    public void onCameraClosing() {
    }

    @Override
    public void onCameraClosed() {
        camera = null;
    }

    /**
     * With a null rect, focusOnArea is called on the camera with zeros and no rect. Otherwise the
     * rect is mapped onto the preview, and its center and size go to the focus manager. The frame
     * orientation is first shifted back by 90 degrees: 0 becomes 270 and 90 becomes 0.
     */
    private void triggerAutoMetering(RectF faceRect) {
        if (camera == null) {
            return;
        }
        if (faceRect == null) {
            camera.focusOnArea(0, 0, null, 0, 0, true);
        } else {

            int orientation = (this.orientation - 90 + 360) % 360;
            RectF rect = mapToPreview(faceRect, 1, 1, orientation);
            // Integer casts truncate the mapped center and size.
            int x = (int) rect.centerX();
            int y = (int) rect.centerY();
            int width = (int) rect.width();
            int height = (int) rect.height();
            focusManager.autoFocus2(4
                    , x, y, width, height, true, true, true);
        }
    }

    /**
     * Treats the face rect as fractions of a frameWidth by frameHeight frame, here 1 by 1. The
     * rotation by -orientation is followed by a translate back into positive coordinates, then a
     * scale to the preview size and an offset by its corner. Example at 90 degrees with a preview
     * of 0,0,1000,2000: point (0.25, 0.5) rotates to (0.5, -0.25), shifts to (0.5, 0.75) and lands
     * at (500, 1500). Returns null for a null rect.
     */
    @WorkerThread
    private RectF mapToPreview(RectF faceRect, int frameWidth,
                               int frameHeight, int orientation) {
        RectF rect = null;
        if (faceRect != null) {
            // The matrix is created once and reset on each call.
            if (matrix == null) {
                matrix = new Matrix();
            }
            RectRotationUtils.rotateRect(orientation, sensorRect, transformedRect);
            // 按方向旋转后，缩放并平移到预览区域
            Matrix matrix = this.matrix;
            matrix.reset();
            matrix.setRotate(-orientation);
            switch (orientation) {
                case 90:
                    matrix.postTranslate(0, frameWidth);
                    break;
                case 180:
                    matrix.postTranslate(frameHeight, frameWidth);
                    break;
                case 270:
                    matrix.postTranslate(frameHeight, 0);
                    break;
            }
            float scaleX = (float) (previewRect.width()) / frameWidth;
            float scaleY = (float) (previewRect.height()) / frameHeight;
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(previewRect.left, previewRect.top);
            if (faceRect != null) {
                rect = new RectF();
                rect.set(faceRect);
                matrix.mapRect(rect);

            }
        }
        return rect;
    }

    /**
     * Called when a face that triggered auto metering moves far from its reference position.
     */
    public interface FaceMoveListener {
        void onFaceMoved();
    }

    /**
     * 自动在人脸范围内测光的实现依赖外部获取亮度
     */
    public interface BrightnessCalculator {
        /**
         * The returned value is compared directly with the 70 to 180 range; data is the frame
         * buffer, with the row stride passed separately.
         */
        int calculate(byte[] data, int width, int height, int stride, RectF faceRect);
    }
}
