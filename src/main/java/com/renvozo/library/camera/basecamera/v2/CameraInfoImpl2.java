/*
 * Holds the Camera2 capabilities of one camera, read from its CameraCharacteristics, together with
 * the settings currently chosen for it. applyCharacteristics runs a fixed sequence of read
 * helpers. They fill the size, focus, flash and fps lists and the scalar limits, and the support
 * flags are then derived from what was read. Each list fills only on a call that finds it empty,
 * while most scalars are overwritten on every call. Getters expose the values through
 * MTCamera.CameraInfo, and reset returns the chosen-setting fields to their defaults without
 * touching the capabilities.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Range;
import android.util.Size;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.quirks.CaptureSizeQuirks;
import com.renvozo.library.camera.quirks.FlashQuirks;
import com.renvozo.library.camera.quirks.FocusQuirks;
import com.renvozo.library.camera.quirks.PreviewSizeQuirks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fields have no access modifier, so classes in this package may write them directly; within this
 * class the chosen-setting fields change only through the two setters and reset.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraInfoImpl2 implements MTCamera.CameraInfo {
    /**
     * 相机是否支持 AF Region设置。
     * 摄像头最大 focus 坐标/区域的限制。
     */
    int     afMaxRegions;
    /**
     * Camera 是否支持 AF。
     */
    boolean afSupported;
    /**
     * 相机是否支持Ae Region设置。
     * 摄像头最大 exposure 坐标/区域的限制。
     */
    int     aeMaxRegions;
    /**
     * 相机是否支持AE Region设置。
     */
    boolean aeRegionsSupported;
    /**
     * 相机是否支持 Ae Lock。
     */
    boolean aeLockSupported;
    /**
     * 相机是否支持曝光调整。
     */
    boolean exposureCompensationSupported;

    /**
     * 相机能力。
     */
    CameraCharacteristics characteristics;
    /**
     * camera id。
     */
    String                cameraId;
    /**
     * sensor 顺时针旋转角度。
     */
    int                   sensorOrientation;
    /**
     * 捕获回调。
     */
    MTCamera.CaptureCallback captureCallback;
    /**
     * Starts at 4:3 and keeps any value given to setAspectRatio, because reset does not touch it.
     */
    MTCamera.AspectRatio  aspectRatio = MTCamera.AspectRatios.RATIO_4_3;
    /**
     * The focus mode last applied.
     */
    String                currentFocusMode;
    /**
     * The flash mode last applied.
     */
    String                currentFlashMode;
    /**
     * 闪光灯。
     */
    List<String>          flashModes = new ArrayList<>();
    /**
     * Copied straight from FLASH_INFO_AVAILABLE and returned by isFlashSupported, independent of
     * whether flashModes ends up empty.
     */
    boolean               flashAvailable;
    /**
     * Distinct from currentExposureValue: reset zeroes this field but leaves that one, and
     * getExposureValue returns that one.
     */
    int                   exposureValue;
    /**
     * 支持的 focus 模式。
     */
    List<String>          focusModes = new ArrayList<>();
    /**
     * 最大曝光补偿值。
     */
    int                   maxExposureCompensation;
    /**
     * 最小曝光补偿值。
     */
    int                   minExposureCompensation;
    /**
     * 支持的最大放大比例。
     */
    float                 maxZoom;
    /**
     * 支持的预览尺寸列表。
     */
    List<MTCamera.PreviewSize> previewSizes = new ArrayList<>();
    /**
     * 支持的图像尺寸列表。
     */
    List<MTCamera.PictureSize> pictureSizes = new ArrayList<>();
    /**
     * One of "BACK_FACING", "FRONT_FACING" or "EXTERNAL", or null while no known facing has been
     * read; focus and flash filtering compare against these exact strings.
     */
    String                lensFacing;
    float                 zoomRatio = 1.0f;
    /**
     * Each entry is a two-element array {lower, upper} in frames per second, filled once by
     * readFpsRanges.
     */
    List<int[]>           fpsRanges = new ArrayList<>();
    int                   exposureMode;
    /**
     * 1.0 means no zoom, matching getMinZoom; reset restores it, and both getZoomRatio and
     * getCurrentZoom return it.
     */
    float                 currentZoom = 1.0f;
    int                   displayOrientation;
    /**
     * Null until assigned from outside this class, and set back to null by reset.
     */
    MTCamera.PreviewSize  selectedPreviewSize;
    MTCamera.PictureSize  selectedPictureSize;
    /**
     * 是否支持放大缩小。
     */
    boolean               zoomSupported;
    /**
     * Becomes true when the device lists the ON stabilization mode; nothing in this class sets it
     * back to false.
     */
    boolean               videoStabilizationSupported;
    int                   videoStabilizationMode;
    /**
     * The fps range to request, {min, max}.
     */
    int[]                 selectedFpsRange;
    /**
     * The exposure compensation last applied.
     */
    int                   currentExposureValue;
    int                   displayRotation;

    /**
     * The id is stored before the characteristics are read. With null characteristics the lists
     * stay empty, the flags stay false and supportsAfRegions and supportsAeRegions return false.
     */
    public CameraInfoImpl2(String cameraID, CameraCharacteristics characteristics) {
        this.cameraId = cameraID;
        applyCharacteristics(characteristics);
    }

    /**
     * Needs both a positive AF region count and the "auto" focus mode. For example, afMaxRegions 1
     * with focusModes ["fixed"] gives false. It has to run after readFocusModes and
     * readAfMaxRegions.
     */
    private void updateAfSupported() {
        afSupported = afMaxRegions > 0 && focusModes.contains("auto");
    }

    private void updateAeRegionsSupported() {
        aeRegionsSupported = aeMaxRegions > 0;
    }

    /**
     * A compensation range of [0, 0] counts as unsupported; a range such as [-12, 12] gives true.
     */
    private void updateExposureCompensationSupported() {
        exposureCompensationSupported = maxExposureCompensation != 0 || minExposureCompensation != 0;
    }

    /**
     * Maps the string names produced by readFocusModes back to Camera2 AF modes, with "infinity"
     * also mapped to AUTO. An unknown name gives -1, and a null name throws NullPointerException
     * from the String switch.
     */
    public static int parseAfMode(String focusMode) {
        switch (focusMode) {
            case "auto":
                return CaptureRequest.CONTROL_AF_MODE_AUTO;
            case "continuous-picture":
                return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            case "continuous-video":
                return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            case "fixed":
                return CaptureRequest.CONTROL_AF_MODE_OFF;
            case "infinity":
                return CaptureRequest.CONTROL_AF_MODE_AUTO;
            case "macro":
                return CaptureRequest.CONTROL_AF_MODE_MACRO;
            case "edof":
                return CaptureRequest.CONTROL_AF_MODE_EDOF;
            default:
                return -1;
        }
    }

    public static MTCamera.PreviewSize toPreviewSize(Size size) {
        return new MTCamera.PreviewSize(size.getWidth(), size.getHeight());
    }

    public static MTCamera.PictureSize toPictureSize(Size size) {
        return new MTCamera.PictureSize(size.getWidth(), size.getHeight());
    }

    /**
     * Sets the flag if any listed mode equals ON; a null or empty array leaves the flag unchanged.
     */
    private void readStabilizationModes(CameraCharacteristics characteristics) {
        int[] supports = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (supports != null && supports.length > 0) {
            for (int i : supports) {
                if (i == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                    videoStabilizationSupported = true;
                }
            }
        }
    }

    private void readNoop(CameraCharacteristics characteristics) {

    }

    private void readSensorOrientation(CameraCharacteristics characteristics) {
        // The value is the clockwise rotation in degrees (0, 90, 180 or 270) needed to show the
        // sensor image upright; the Integer is unboxed into the int field.
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    /**
     * An unrecognised facing value returns without writing, so lensFacing keeps its earlier value,
     * which is null on the first call. It runs first in applyCharacteristics because the focus and
     * flash readers branch on it.
     */
    private void readLensFacing(CameraCharacteristics characteristics) {
        String lens;
        switch (characteristics.get(CameraCharacteristics.LENS_FACING)) {
            case CameraCharacteristics.LENS_FACING_BACK:
                lens = "BACK_FACING";
                break;
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                lens = "EXTERNAL";
                break;
            case CameraCharacteristics.LENS_FACING_FRONT:
                lens = "FRONT_FACING";
                break;
            default:
                return;
        }
        this.lensFacing = lens;
    }

    /**
     * Returns early once filled, so a later applyCharacteristics keeps the first list. Only sizes
     * accepted by PreviewSizeQuirks are kept.
     */
    private void readPreviewSizes(CameraCharacteristics characteristics) {
        if (!previewSizes.isEmpty()) {
            return;
        }
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Asking for SurfaceTexture output sizes lists the sizes a preview surface texture can
        // receive.
        Size[] supportedSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
        for (Size size : supportedSizes) {
            MTCamera.PreviewSize previewSize = toPreviewSize(size);
            if (PreviewSizeQuirks.isPreviewSizeSupported(previewSize)) {
                previewSizes.add(previewSize);
            }
        }
        // Sorted ascending by area, smallest first: 640x480 (307200) comes before 1280x720
        // (921600).
        Collections.sort(previewSizes, new AreaComparator());
    }

    /**
     * Same fill-once rule as preview sizes, but it lists JPEG output sizes filtered by
     * CaptureSizeQuirks.
     */
    private void readPictureSizes(CameraCharacteristics characteristics) {
        if (!pictureSizes.isEmpty()) {
            return;
        }
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] supportedSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
        for (Size size : supportedSizes) {
            MTCamera.PictureSize pictureSize = toPictureSize(size);
            if (CaptureSizeQuirks.isCaptureSizeSupported(pictureSize)) {
                pictureSizes.add(pictureSize);
            }
        }
        Collections.sort(pictureSizes, new AreaComparator());
    }

    private void readAfMaxRegions(CameraCharacteristics characteristics) {
        afMaxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    /**
     * Fills the list only on the first call. A front camera keeps a mode only if
     * FocusQuirks.isFocusModeSupported accepts it, and a back camera only if
     * isExtraFocusModeSupported accepts it. An external or null facing keeps every mapped mode.
     */
    private void readFocusModes(CameraCharacteristics characteristics) {
        if (!focusModes.isEmpty()) {
            return;
        }
        int[] supportedModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // A null mode array leaves the list empty, which later makes afSupported false.
        if (supportedModes != null) {
            for (int mode : supportedModes) {
                String focusMode = null;
                switch (mode) {
                    case CaptureRequest.CONTROL_AF_MODE_AUTO:
                        focusMode = "auto";
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                        focusMode = "continuous-picture";
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                        focusMode = "continuous-video";
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_EDOF:
                        focusMode = "edof";
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_MACRO:
                        focusMode = "macro";
                        break;
                    case CaptureRequest.CONTROL_AF_MODE_OFF:
                        focusMode = "fixed";
                        break;
                    default:
                        break;
                }
                // Without the earlier facing check, a front camera would reach the next test and
                // add every mapped mode, since the condition !"BACK_FACING" is true for it.
                if ((focusMode != null)) {
                    if ("FRONT_FACING".equals(getFacing()) && !FocusQuirks.isFocusModeSupported(focusMode)) {
                        continue;
                    }
                    if (!"BACK_FACING".equals(getFacing()) || FocusQuirks.isExtraFocusModeSupported(focusMode)) {
                        focusModes.add(focusMode);
                    }
                }
            }
        }
    }

    /**
     * Only the two AE modes that fire the flash map to strings here; "off" and "torch" are
     * appended afterwards, after the same front and back quirk checks. On a back camera whose
     * quirks accept every mode, the list is the device's order of "on"/"auto" followed by "off",
     * "torch".
     */
    private void readFlashModes(CameraCharacteristics characteristics) {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (!available) {
            return;
        }
        // The list fills once, so returning here on a later call also keeps "off" and "torch" from
        // being appended a second time.
        if (!flashModes.isEmpty()) {
            return;
        }
        int[] supportedModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (supportedModes != null) {
            for (int mode : supportedModes) {
                String flashMode = null;
                switch (mode) {
                    case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
                        flashMode = "on";
                        break;
                    case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:
                        flashMode = "auto";
                        break;
                    default:
                        break;
                }
                if (flashMode != null) {
                    if ("FRONT_FACING".equals(getFacing()) && !FlashQuirks.isFlashModeSupported(flashMode)) {
                        continue;
                    }
                    if (!"BACK_FACING".equals(getFacing()) || FlashQuirks.isExtraFlashModeSupported(flashMode)) {
                        flashModes.add(flashMode);
                    }
                }
            }
        }
        // For an external or null facing both flags stay false, so "off" is always added; the
        // torch check below follows the same rule.
        boolean isFrontFlashOff = "FRONT_FACING".equals(getFacing()) && !FlashQuirks.isFlashModeSupported("off");
        boolean isBackFlashOff = "BACK_FACING".equals(getFacing()) && !FlashQuirks.isExtraFlashModeSupported("off");
        if (!isFrontFlashOff && !isBackFlashOff) {
            flashModes.add("off");
        }
        boolean isFrontFlashTorch = "FRONT_FACING".equals(getFacing()) && !FlashQuirks.isFlashModeSupported("torch");
        boolean isBackFlashTorch = "BACK_FACING".equals(getFacing()) && !FlashQuirks.isExtraFlashModeSupported("torch");
        if (!isFrontFlashTorch && !isBackFlashTorch) {
            flashModes.add("torch");
        }
    }

    private void readFlashAvailable(CameraCharacteristics characteristics) {
        flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    private void readAeMaxRegions(CameraCharacteristics characteristics) {
        aeMaxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    }

    private void readExposureRange(CameraCharacteristics characteristics) {
        // The range is in compensation steps; for example a range of [-12, 12] gives max 12 and
        // min -12.
        Range<Integer> ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        maxExposureCompensation = ranges.getUpper();
        minExposureCompensation = ranges.getLower();
        // CONTROL_AE_LOCK_AVAILABLE exists only from API 23, so on older devices aeLockSupported
        // stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Boolean isSupport = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            aeLockSupported = isSupport != null && isSupport;
        }
    }

    private void readZoom(CameraCharacteristics characteristics) {
        // A maximum digital zoom above 1.0 means zoom is possible; at exactly 1.0 maxZoom keeps
        // its earlier value, which is 0 at first.
        zoomSupported = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) > 1.0f;
        if (zoomSupported) {
            maxZoom = (int) characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).floatValue();
        }
    }

    /**
     * Converts each Range<Integer> into {lower, upper}; for example [15, 30] becomes {15, 30}. The
     * list fills only on the first call.
     */
    private void readFpsRanges(CameraCharacteristics characteristics) {
        if (!fpsRanges.isEmpty()) {
            return;
        }
        Range<Integer>[] supportRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        for (Range<Integer> range : supportRanges) {
            int[] rangeArray = new int[2];
            rangeArray[0] = range.getLower();
            rangeArray[1] = range.getUpper();
            fpsRanges.add(rangeArray);
        }
    }

    /**
     * 是否支持Af Region相关属性的设置。
     */
    public boolean supportsAfRegions() {
        // Reads the stored characteristics on each call instead of the cached afMaxRegions, and
        // treats a missing key the same as zero regions.
        if (characteristics == null) {
            return false;
        }
        Integer afR = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return afR != null && afR > 0;
    }

    /**
     * 是否支持Ae Region 相关属性设置。
     */
    public boolean supportsAeRegions() {
        if (characteristics == null) {
            return false;
        }
        Integer aeR = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return aeR != null && aeR > 0;
    }

    /**
     * 获取 characteristics。
     */
    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }


    @Override
    public String getCameraId() {
        return cameraId;
    }

    /**
     * Order matters. Facing is read before focus and flash modes, which filter by it. Modes and
     * region counts come before updateAfSupported and updateAeRegionsSupported, and the exposure
     * range before updateExposureCompensationSupported. On a repeat call the lists stay as first
     * filled and only the scalars refresh.
     */
    void applyCharacteristics(CameraCharacteristics characteristics) {
        if (characteristics != null) {
            readLensFacing(characteristics);
            readSensorOrientation(characteristics);
            readPreviewSizes(characteristics);
            readPictureSizes(characteristics);
            readFocusModes(characteristics);
            readAfMaxRegions(characteristics);
            readAeMaxRegions(characteristics);
            readFpsRanges(characteristics);
            updateAfSupported();
            updateAeRegionsSupported();
            readFlashModes(characteristics);
            readFlashAvailable(characteristics);
            readExposureRange(characteristics);
            updateExposureCompensationSupported();
            readZoom(characteristics);
            readNoop(characteristics);
            readStabilizationModes(characteristics);
        }

        // Stored even when null, so a later null call keeps the old scalars but makes the two
        // region queries return false.
        this.characteristics = characteristics;
    }

    public void setCaptureCallback(MTCamera.CaptureCallback cb) {
        this.captureCallback = cb;
    }

    @Override
    public int getSensorOrientation() {
        return sensorOrientation;
    }

    @Override
    public String getFacing() {
        return lensFacing;
    }

    @Override
    public boolean isFocusSupported() {
        return afSupported;
    }

    @Override
    public boolean isFlashSupported() {
        return flashAvailable;
    }

    @Override
    public boolean isMeteringSupported() {
        return aeRegionsSupported;
    }

    @Override
    public int getMaxExposureCompensation() {
        return maxExposureCompensation;
    }

    @Override
    public boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    public float getZoomRatio() {
        return currentZoom;
    }

    @Override
    public int getMinExposureCompensation() {
        return minExposureCompensation;
    }

    @Override
    public int getExposureValue() {
        return currentExposureValue;
    }

    @Override
    public List<MTCamera.PreviewSize> getSupportedPreviewSizes() {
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

    public String getPreviewFormat() {
        return currentFlashMode;
    }

    public String getPictureFormat() {
        return currentFocusMode;
    }

    @Override
    public MTCamera.PreviewSize getCurrentPreviewSize() {
        return selectedPreviewSize;
    }

    @Override
    public MTCamera.PictureSize getCurrentPictureSize() {
        return selectedPictureSize;
    }

    public int getSensitivity() {
        return displayOrientation;
    }

    public MTCamera.CaptureCallback getCaptureCallback() {
        return captureCallback;
    }

    public float getExposureStep() {
        return currentZoom;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Camera2 zooms by a ratio of at least 1.
     */
    @Override
    public float getMinZoom() {
        return 1.0f;
    }

    @Override
    public float getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public String getCurrentFlashMode() {
        return currentFlashMode;
    }

    @Override
    public String getCurrentFocusMode() {
        return currentFocusMode;
    }

    @Override
    public MTCamera.AspectRatio getCurrentAspectRatio() {
        return aspectRatio;
    }

    /**
     * The ratio survives reset and is returned by getCurrentAspectRatio.
     */
    public void setAspectRatio(MTCamera.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Clears the chosen settings back to defaults. Capabilities, aspectRatio, displayOrientation,
     * currentExposureValue and videoStabilizationMode are left unchanged.
     */
    public void reset() {
        selectedPreviewSize = null;
        selectedPictureSize = null;
        captureCallback = null;
        currentFlashMode = null;
        currentFocusMode = null;
        exposureMode = 0;
        currentZoom = 1.0f;
        exposureValue = 0;
        selectedFpsRange = null;
    }

    public boolean isExposureCompensationSupported() {
        return exposureCompensationSupported;
    }

    public int getVideoStabilizationMode() {
        return videoStabilizationMode;
    }

    private static class AreaComparator implements Comparator<MTCamera.Size>, Serializable {
        public int compareArea(MTCamera.Size lhs, MTCamera.Size rhs) {
            // The sign of the area difference orders the sizes. For 1920x1080 against 1440x1080,
            // 2073600 - 1555200 = 518400 is positive, so the smaller size sorts first. Equal areas
            // give 0, and Collections.sort then keeps them in input order.
            return lhs.width * lhs.height - rhs.width * rhs.height;
        }

        @Override
        public int compare(MTCamera.Size lhs, MTCamera.Size rhs) {
            return compareArea(lhs, rhs);
        }
    }
}
