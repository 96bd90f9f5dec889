/*
 * Converts a touch point in preview-view pixels into a one-element list of focus or metering
 * areas, and forwards area requests and focus events to a CameraDelegate. attach stores the mode
 * and the delegate, and must come before any call that uses the delegate. onCameraOpened supplies
 * the camera and its info; onCameraClosed clears them and tells every area listener that both
 * lists are now null. For mode 1, a pixel rectangle is mapped through an inverted view matrix into
 * the -1000..1000 box. Otherwise the point is normalized, rotated, mirrored and placed inside a
 * zoom crop of the sensor active array.
 */
package com.renvozo.library.camera.focus;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCamera.Area;
import com.renvozo.library.camera.MTCamera.CameraInfo;
import com.renvozo.library.camera.MTCamera.Size;
import com.renvozo.library.camera.basecamera.CameraInterface;
import com.renvozo.library.camera.basecamera.v2.CameraInfoImpl2;
import com.renvozo.library.camera.basecamera.v2.ZoomDefaults;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns touch points into focus and metering areas, either in the -1000..1000 area space
 * (apiVersion 1) or in camera2 sensor coordinates. The areas are applied through CameraDelegate,
 * and listeners hear about them only when that succeeds.
 */
public abstract class BaseFocusExposure implements FaceFocusListener, CameraListener {

    /**
     * Set in onCameraOpened and cleared in onCameraClosed, so it is null outside an open session.
     */
    protected MTCamera camera;
    protected MTCamera.CameraInfo cameraInfo;
    /**
     * Defaults to 1, so calculateAreas takes the -1000..1000 path until attach sets another value.
     */
    protected int apiVersion = 1;
    private CameraDelegate delegate;
    /**
     * Taken from the delegate in attach. It may be null, in which case the focus state helpers do
     * nothing.
     */
    private CameraInterface.FocusListener focusListener;

    /**
     * Listeners are notified in the order they were added.
     */
    private ArrayList<AreaListener> areaListeners = new ArrayList<>();

    /**
     * Limits x to [min, max]. If min exceeds max, the result is always max.
     */
    private int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    /**
     * Builds the forward mapping from area units to view pixels and returns its inverse. The
     * forward steps are: mirror x when asked, rotate by the display orientation, scale 2000 units
     * to the view size, then move the origin to the view centre. Example: ww=1000, wh=2000, no
     * mirror, orientation 0. Area (1000, 1000) scales to (500, 1000) and moves to (1000, 2000), so
     * the inverse takes that pixel back to (1000, 1000) and the view centre (500, 1000) to (0, 0).
     */
    private Matrix buildTouchMatrix(boolean isMirror, int displayOrientation, int ww, int wh) {
        Matrix matrix = new Matrix();
        Matrix matrix2 = new Matrix();
        matrix.setScale(isMirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale((float) ww / 2000, (float) wh / 2000);
        matrix.postTranslate((float) ww / 2, (float) wh / 2);
        matrix.invert(matrix2);
        return matrix2;
    }

    /**
     * 需要从 0.1 坐标系 旋转回 0.1 正态坐标系
     */
    private PointF rotatePointForSensor(CameraInfoImpl2 info, PointF coord) {

        // Each case turns a 0..1 point by the sensor orientation; for example, at 90, (0.2, 0.3)
        // becomes (0.3, 0.8). Case 0 returns the same instance and the other cases return a new
        // PointF. Any angle other than 0, 90, 180 or 270 throws.
        int sensorOrientation = info.getSensorOrientation();

        switch (sensorOrientation) {

            case 0:
                return coord;

            case 90:

                return new PointF(coord.y, 1 - coord.x);

            case 180:

                return new PointF(1 - coord.x, 1 - coord.y);

            case 270:

                return new PointF(1 - coord.y, coord.x);
            default:
                throw new IllegalArgumentException("Unsupported Sensor Orientation");
        }
    }


    /**
     * Returns a rectangle centred on the active array whose half-extents are half the array
     * dimensions divided by the zoom ratio. Example: a 4000x3000 array at zoom 2 gives half sizes
     * 1000 and 750, so the rect is (1000, 750, 3000, 2250). At zoom 1 the rect covers the whole
     * array.
     */
    private Rect computeFocusRect(CameraInfoImpl2 info) {
        float zoomRatio = info.getZoomRatio();

        // CameraCharacteristics.get returns null when the key is absent, and then the width() call
        // below throws.
        Rect activeArray = info.getCharacteristics().get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int ctrX = activeArray.width() / 2;
        int ctrY = activeArray.height() / 2;

        int cropWidth = (int) (activeArray.width() * 0.5f / zoomRatio);
        int cropHeight = (int) (activeArray.height() * 0.5f / zoomRatio);
        return new Rect(ctrX - cropWidth, ctrY - cropHeight,
                ctrX + cropWidth, ctrY + cropHeight);
    }

    /**
     * Places a square with half-side halfTouchWidth at the point's position inside the crop
     * region, then clamps each edge into the crop. Example: with crop (1000, 750, 3000, 2250) and
     * sensor point (0.3, 0.8), the centre is (1600, 1950). If halfTouchWidth were 400, the square
     * (1200, 1550, 2000, 2350) would have its bottom clamped to 2250.
     */
    private Area buildFocusArea(CameraInfoImpl2 info, PointF coord, Rect cropRegion) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getTag(), "regionForNormalizedCoord : " + coord.toString() + "/" + cropRegion
                    .toString());
        }
        int cropShortEdge = Math.min(cropRegion.width(), cropRegion.height());
        // The half-side is proportional to the shorter crop edge, so the square's side stays
        // within that edge whenever the factor is at most 1.
        int halfTouchWidth = (int) (ZoomDefaults.getZoomRatio() * 0.5f * cropShortEdge);

        //需要从 0.1 坐标系 旋转回 0.1 正态坐标系
        PointF sensorCoord = rotatePointForSensor(info, coord);

        //逆向 根据中心点的计算到原点
        int centerX = (int) (cropRegion.left + sensorCoord.x * cropRegion.width());
        int centerY = (int) (cropRegion.top + sensorCoord.y * cropRegion.height());
        Rect focusRect = new Rect(centerX - halfTouchWidth,
                centerY - halfTouchWidth,
                centerX + halfTouchWidth,
                centerY + halfTouchWidth);
        // Each edge is clamped on its own, so near a crop border the square is cut smaller rather
        // than moved; calculateFocusAreas shifts instead.
        focusRect.left = clamp(focusRect.left, cropRegion.left, cropRegion.right);
        focusRect.top = clamp(focusRect.top, cropRegion.top, cropRegion.bottom);
        focusRect.right = clamp(focusRect.right, cropRegion.left, cropRegion.right);
        focusRect.bottom = clamp(focusRect.bottom, cropRegion.top, cropRegion.bottom);

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(getTag(), "regionForNormalizedCoord : " + focusRect.toString());
        }
        // On this path the weight comes from ZoomDefaults, not from the weight argument given to
        // calculateAreas.
        return new Area(ZoomDefaults.getZoomSteps(), focusRect);
    }

    /**
     * Normalizes the touch to 0..1 by the view size, turns it about (0.5, 0.5) by the angle read
     * from info, mirrors x for a front-facing camera, rotates it into sensor axes and builds one
     * area inside the zoom crop. Example: x=200, y=600 in a 1000x2000 view gives (0.2, 0.3). With
     * angle 0 and a front camera this becomes (0.8, 0.3).
     */
    private List<Area> calculateAreasFromRotation(int x, int y, Rect viewRect, CameraInfoImpl2 info) {
        float[] mapCoords = new float[2];
        // A view of zero width or height makes these float divisions give infinity or NaN.
        mapCoords[0] = ((float) x) / viewRect.width();
        mapCoords[1] = ((float) y) / viewRect.height();
        Matrix matrix = new Matrix();
        matrix.setRotate(info.getVideoStabilizationMode(), 0.5f, 0.5f);
        matrix.mapPoints(mapCoords);

        // Facing is compared with the string "FRONT_FACING"; any other value, null included, is
        // treated as back-facing.
        boolean isFrontCamera = "FRONT_FACING".equals(info.getFacing());
        if (isFrontCamera) {
            mapCoords[0] = 1 - mapCoords[0];
        }

        PointF pointCoord = new PointF(mapCoords[0], mapCoords[1]);
        Rect cropRect = computeFocusRect(info);
        Area area = buildFocusArea(info, pointCoord, cropRect);
        List<Area> areas = new ArrayList<>();
        areas.add(area);
        return areas;
    }

    /**
     * Builds a rectangle around the touch, maps it through the inverted view matrix into area
     * units, rounds it, and shifts it back inside -1000..1000 without changing its size. Returns
     * null when cameraInfo is null, so callers of calculateAreas must handle null on this path.
     */
    private List<Area> calculateFocusAreas(int x, int y, Rect surfaceRect, int areaWidth, int areaHeight, int weight, CameraInfo cameraInfo) {
        if (cameraInfo == null) {
            DebugLog.logErrorNow(getTag(), "calculateFocusAreas cameraInfo is null!");
            return null;
        }
        boolean isFront = "FRONT_FACING".equals(cameraInfo.getFacing());
        int displayOrientation = cameraInfo.getDisplayOrientation();

        RectF rectF = new RectF();
        // areaWidth and areaHeight are half-extents, so the pixel rect is twice their size in each
        // direction.
        rectF.left = x - areaWidth;
        rectF.top = y - areaHeight;
        rectF.right = x + areaWidth;
        rectF.bottom = y + areaHeight;

        Matrix matrix = buildTouchMatrix(isFront, displayOrientation, surfaceRect.width(), surfaceRect.height());
        Rect touchRect = new Rect();
        // mapRect replaces rectF with the bounding box of the mapped corners, so after a 90 or 270
        // rotation the width and height swap roles.
        matrix.mapRect(rectF);
        rectF.round(touchRect);
        Rect afiRect = new Rect(-1000, -1000, 1000, 1000);
        int offsetX = 0;
        int offsetY = 0;
        // Shifting keeps the size. For example, left -1100 and right -900 give offsetX 100 and a
        // rect of -1000..-800, still 200 wide.
        if (touchRect.left < afiRect.left) {
            offsetX = afiRect.left - touchRect.left;
        } else if (touchRect.right > afiRect.right) {
            offsetX = afiRect.right - touchRect.right;
        }

        if (touchRect.top < afiRect.top) {
            offsetY = afiRect.top - touchRect.top;
        } else if (touchRect.bottom > afiRect.bottom) {
            offsetY = afiRect.bottom - touchRect.bottom;
        }
        touchRect.offset(offsetX, offsetY);


        List<Area> areas = new ArrayList<>();
        areas.add(new Area(weight, touchRect));
        return areas;
    }

    public BaseFocusExposure() {
    }

    protected abstract String getTag();

    /**
     * Also used when the mode is not 1; in that case areaWidth, areaHeight and weight play no
     * part.
     */
    protected List<Area> calculateAreas(int x, int y, Rect surfaceRect, int areaWidth, int areaHeight, int weight, CameraInfo cameraInfo) {
        // Mode 1 maps into the -1000..1000 area space; other modes use camera2 sensor coordinates
        if (apiVersion == 1) {
            return calculateFocusAreas(x, y, surfaceRect, areaWidth, areaHeight, weight, cameraInfo);
        }

        // cameraInfo must be a CameraInfoImpl2 here, or the cast throws.
        return calculateAreasFromRotation(x, y, surfaceRect, (CameraInfoImpl2) cameraInfo);
    }


    @Override
    public void attach(int apiVersion, CameraDelegate delegate) {
        // Must run before applyAreas, setResultCallback, resetCameraParameters or cancelFocus,
        // since they use delegate without a null check. focusListener may be null; the focus
        // state helpers check it.
        this.apiVersion = apiVersion;
        this.delegate = delegate;
        focusListener = delegate.getFocusListener();
    }

    @Override
    public void onCameraOpened(MTCamera camera, CameraInfo cameraInfo) {
        // Stored for subclasses. onCameraInfoChanged does not update cameraInfo, so it keeps the
        // value from the open call.
        this.camera = camera;
        this.cameraInfo = cameraInfo;
    }

    @Override
    public void onCameraInfoChanged(CameraInfo cameraInfo) {
    }

    /**
     * No duplicate check is made, so a listener added twice is notified twice.
     */
    public void addAreaListener(AreaListener areaListener) {
        areaListeners.add(areaListener);
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onCameraClosing() {
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void onPreviewStopping() {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
    }

    protected void setResultCallback(CameraDelegate.ResultCallback callback) {
        delegate.setResultCallback(callback);
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraSwitching() {
    }

    @Override
    public void onCameraError(String error) {
    }

    @Override
    public void onCameraOpenFailed(String error) {
    }

    /**
     * For each listener, the focus change is reported before the metering change. A false flag
     * skips that call, and lists are passed on as given, null included.
     */
    protected void notifyAreas(boolean updateFocusArea, List<MTCamera.Area> focusAreas, boolean updateMeteringArea, List<MTCamera.Area> meteringAreas) {
        if (!areaListeners.isEmpty()) {
            for (AreaListener areaListener : areaListeners) {
                if (updateFocusArea) {
                    areaListener.onFocusAreasChanged(focusAreas);
                }
                if (updateMeteringArea) {
                    areaListener.onMeteringAreasChanged(meteringAreas);
                }
            }
        }
    }

    /**
     * A false return from the delegate leaves listeners unnotified and is returned unchanged.
     * lockFocus goes into the delegate's canSetDelay slot and method goes into its tag.
     */
    protected boolean applyAreas(boolean commit, boolean updateFocusArea, List<Area> focusAreas, boolean updateMeteringArea, List<Area> meteringAreas, boolean lockFocus, String method) {
        boolean ret = delegate.applyAreas(commit, updateFocusArea, focusAreas, updateMeteringArea, meteringAreas, lockFocus, method);
        if (ret) {
            notifyAreas(updateFocusArea, focusAreas, updateMeteringArea, meteringAreas);
        }
        return ret;
    }

    protected void resetCameraParameters() {
        // Passes an autofocus error to the delegate; no parameters are reset in this class.
        delegate.onAutoFocusError();
    }

    protected void cancelFocus() {
        delegate.cancelAutoFocus();
    }

    /**
     * startFocus, stopFocus, rollbackFocus and onFocusSucceeded each relay to onFocusStart,
     * onAutoFocusComplete, onFocusFailed and onFocusSuccess respectively, and do nothing when
     * there is no listener.
     */
    protected void startFocus() {
        if (focusListener != null) {
            focusListener.onFocusStart();
        }
    }

    protected void stopFocus() {
        if (focusListener != null) {
            focusListener.onAutoFocusComplete();
        }
    }

    protected void rollbackFocus() {
        if (focusListener != null) {
            focusListener.onFocusFailed();
        }
    }

    protected void onFocusSucceeded() {
        if (focusListener != null) {
            focusListener.onFocusSuccess();
        }
    }

    @Override
    public void onCameraSwitched() {
    }

    @Override
    public void onCameraClosed() {
        // After the fields are nulled, every listener receives null focus and metering lists, so
        // AreaListener implementations must accept null.
        camera = null;
        cameraInfo = null;
        notifyAreas(true, null, true, null);
    }

    /**
     * Receives the lists applied through applyAreas, or null from onCameraClosed.
     */
    public interface AreaListener {
        void onFocusAreasChanged(List<Area> focusRects);

        void onMeteringAreasChanged(List<Area> meteringRects);
    }
}
