/*
 * Holds what is known about one camera1 camera: its id, facing and sensor orientation, fixed when
 * it is built from Camera.CameraInfo; what its parameters support, filled by the first
 * updateParameters call and kept for the object's life; and the current preview size, flash,
 * focus, zoom, exposure and fps. The setters and later updateParameters calls overwrite these
 * current values, and reset clears them. The supported sizes and modes are filtered through the
 * quirks checks, except picture sizes, so the getters report only preview sizes and modes those
 * checks accept.
 */
package com.renvozo.library.camera.basecamera;

import android.hardware.Camera;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.quirks.FlashQuirks;
import com.renvozo.library.camera.quirks.FocusQuirks;
import com.renvozo.library.camera.quirks.PreviewSizeQuirks;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera1 camera: its fixed facts from Camera.CameraInfo, what its parameters support, read
 * once on the first open, and the values set on it since it was opened.
 */
public class CameraInfoImpl implements MTCamera.CameraInfo {

    private final String cameraId;
    private final String facing;
    private final int sensorOrientation;

    /**
     * Guards the one-time read. The supported lists are only appended to, so reading them a second
     * time would list every size and mode twice.
     */
    private boolean parametersRead;
    private boolean focusSupported;
    private boolean flashSupported;
    private boolean meteringSupported;
    private boolean zoomSupported;
    private int maxZoom;
    private int minExposure;
    private int maxExposure;
    private final List<MTCamera.PreviewSize> previewSizes = new ArrayList<>();
    private final List<MTCamera.PictureSize> pictureSizes = new ArrayList<>();
    private final List<String> flashModes = new ArrayList<>();
    private final List<String> focusModes = new ArrayList<>();

    private int displayOrientation;
    private int displayRotation;
    private MTCamera.PreviewSize previewSize;
    private MTCamera.PictureSize pictureSize;
    private String flashMode;
    private String focusMode;
    private float zoom;
    private int exposure;
    private int[] previewFps;
    /**
     * Starts as 4:3 and is not touched by reset, so it survives closing and reopening the camera.
     */
    private MTCamera.AspectRatio aspectRatio = MTCamera.AspectRatios.RATIO_4_3;

    public CameraInfoImpl(int index, Camera.CameraInfo info) {
        // The id is the camera1 index written as decimal text, which getCameraIndex in
        // AbstractBaseCamera turns back into the index.
        cameraId = String.valueOf(index);
        // Any facing value other than front is reported as BACK_FACING. The recorder compares
        // against these exact strings.
        facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "FRONT_FACING" : "BACK_FACING";
        sensorOrientation = info.orientation;
    }

    /**
     * Reads the supported values on the first call, and the current ones on every call.
     */
    void updateParameters(Camera.Parameters parameters) {
        if (!parametersRead) {
            parametersRead = true;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                MTCamera.PreviewSize previewSize = new MTCamera.PreviewSize(size.width, size.height);
                if (PreviewSizeQuirks.isPreviewSizeSupported(previewSize)) {
                    previewSizes.add(previewSize);
                }
            }
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                pictureSizes.add(new MTCamera.PictureSize(size.width, size.height));
            }
            List<String> flash = parameters.getSupportedFlashModes();
            if (flash != null) {
                for (String mode : flash) {
                    if (FlashQuirks.isExtraFlashModeSupported(mode)) {
                        flashModes.add(mode);
                    }
                }
            }
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null) {
                for (String mode : focus) {
                    if (FocusQuirks.isFocusModeSupported(mode)) {
                        focusModes.add(mode);
                    }
                }
            }
            // Flash counts as supported only with at least two usable modes. A single mode, such
            // as off alone, leaves nothing to switch to, while [off, on] gives true.
            flashSupported = flashModes.size() > 1;
            // Focus needs both at least one focus area and the auto mode among the modes kept
            // after filtering. A camera that reports focus areas but no auto mode counts as
            // unsupported.
            focusSupported = parameters.getMaxNumFocusAreas() > 0 && focusModes.contains("auto");
            meteringSupported = parameters.getMaxNumMeteringAreas() > 0;
            zoomSupported = parameters.isZoomSupported();
            maxZoom = parameters.getMaxZoom();
            minExposure = parameters.getMinExposureCompensation();
            maxExposure = parameters.getMaxExposureCompensation();
        }
        // These current values are read on every call, so calling again after the parameters
        // change brings them up to date.
        flashMode = parameters.getFlashMode();
        focusMode = parameters.getFocusMode();
        zoom = parameters.getZoom();
        exposure = parameters.getExposureCompensation();
    }

    /**
     * Forgets the values set while the camera was open.
     */
    void reset() {
        // Only per-open values go back to null or zero. Display orientation and rotation, the
        // aspect ratio and the supported lists are kept.
        previewSize = null;
        pictureSize = null;
        flashMode = null;
        focusMode = null;
        zoom = 0;
        exposure = 0;
        previewFps = null;
    }

    void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    void setPreviewSize(MTCamera.PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    void setPictureSize(MTCamera.PictureSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }

    void setPreviewFps(int[] previewFps) {
        this.previewFps = previewFps;
    }

    void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public void setAspectRatio(MTCamera.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    boolean isExposureSupported() {
        // Exposure compensation counts as supported when its range is anything other than 0..0. A
        // range of -12..12 gives true.
        return minExposure != 0 || maxExposure != 0;
    }

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    public String getFacing() {
        return facing;
    }

    @Override
    public int getSensorOrientation() {
        return sensorOrientation;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public boolean isFocusSupported() {
        return focusSupported;
    }

    @Override
    public boolean isFlashSupported() {
        return flashSupported;
    }

    @Override
    public boolean isMeteringSupported() {
        return meteringSupported;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    @Override
    public float getMinZoom() {
        // Camera1 zoom is an index from 0 up to getMaxZoom, so the minimum is always 0 and maxZoom
        // is the highest index, not a ratio.
        return 0;
    }

    @Override
    public float getCurrentZoom() {
        return zoom;
    }

    @Override
    public int getMaxExposureCompensation() {
        return maxExposure;
    }

    @Override
    public int getMinExposureCompensation() {
        return minExposure;
    }

    @Override
    public int getExposureValue() {
        return exposure;
    }

    @Override
    public List<MTCamera.PreviewSize> getSupportedPreviewSizes() {
        // Returns the held list itself rather than a copy, so any change a caller makes shows up
        // here.
        return previewSizes;
    }

    @Override
    public List<MTCamera.PictureSize> getSupportedPictureSizes() {
        return pictureSizes;
    }

    @Override
    public List<String> getSupportedFlashModes() {
        return flashModes;
    }

    @Override
    public List<String> getSupportedFocusModes() {
        return focusModes;
    }

    @Override
    public MTCamera.PreviewSize getCurrentPreviewSize() {
        return previewSize;
    }

    @Override
    public MTCamera.PictureSize getCurrentPictureSize() {
        return pictureSize;
    }

    @Override
    public String getCurrentFlashMode() {
        return flashMode;
    }

    @Override
    public String getCurrentFocusMode() {
        return focusMode;
    }

    @Override
    public MTCamera.AspectRatio getCurrentAspectRatio() {
        return aspectRatio;
    }
}
