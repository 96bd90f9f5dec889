/*
 * Turns preview-start and touch events into focus and metering requests on an MTCamera, and drives
 * a FocusCallback view through start, success, failure and cancel. Camera callbacks store the
 * camera and its info, crop callbacks keep previewRect and meteringRect current, and activity
 * start looks up the focus view by id. Both the preview path and the touch path go through
 * autoFocus2, which checks priority against a lock flag, records the view rectangle and a
 * normalized focus point, then calls camera.autoFocus. A successful touch focus sets the lock for
 * touchLockDuration, and a delayed message on the main looper clears it. Instances are built only
 * through Builder.
 */
package com.renvozo.library.camera.component.focusmanager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.CameraLifecycleListener;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.TouchListener;
import com.renvozo.library.camera.node.listener.ZoomListener;
import com.renvozo.library.camera.util.DebugLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 包含聚焦管理等业务代码
 */
public class FocusManager
        implements Handler.Callback, CameraLifecycleListener, CameraListener, ZoomListener, CropRegionChangeListener,
        TouchListener, ActivityCallbacks {
    private static final String TAG = "MTCameraFocusManager";
    /**
     * What identifies the delayed unlock message, so lockFocus can remove a pending one and
     * handleMessage can recognize it.
     */
    private static final int MSG_ID_UNLOCK_FOCUS = 23424;
    /**
     * focusView和聚焦模式设置相关
     */
    // region ft_focus
    /**
     * 布局文件focusView对应的ID
     */
    @IdRes
    private int focusViewId;
    /**
     * focusView
     */
    private FocusCallback focusView;
    /**
     * focus区域的宽度
     */
    private int focusAreaWidth;
    /**
     * focus区域的高度
     */
    private int focusAreaHeight;

    /**
     * preview模式下的聚焦模式
     */
    @NonNull
    private String previewFocusMode = "NONE";

    /**
     * preview模式下focus之后是否显示focusView
     */
    private boolean previewShowFocusView = true;

    /**
     * preview模式下连续聚焦重聚焦是否可用
     */
    private boolean refocusEnabled = true;

    /**
     * metering模式下的聚焦模式
     */
    @NonNull
    private String meteringFocusMode = "NONE";

    /**
     * metering聚焦是否可用
     */
    private boolean meteringEnabled = false;

    /**
     * touch模式下的聚焦模式
     */
    @NonNull
    private String touchFocusMode = "FOCUS_AND_METERING";

    /**
     * touch模式下focus之后是否显示focusView
     */
    private boolean touchShowFocusView = true;

    /**
     * touch模式下连续聚焦是否可用
     */
    private boolean touchFocusEnabled = true;

    /**
     * touch模式下连续聚焦之后的锁定时长，意味着在锁定时长之后才能进行下一次触屏聚焦
     */
    private long touchLockDuration = 3_000;

    private boolean touchInArea;
    // endregion

    /**
     * preview模式下的锁定时长
     */
    // region focus_preview
    private long previewLockDuration = 5_000;
    // endregion

    /**
     * 聚焦动画显示时，聚焦框在预览画布的位置
     */
    private final Rect focusViewRect = new Rect();

    /**
     * 聚焦点
     */
    private final PointF focusPoint = new PointF(0f, 0f);
    /**
     * 单点测光区域
     */
    private final Rect meteringRect = new Rect();

    /**
     * 严格对应preview的crop的Rect
     */
    private final Rect previewRect = new Rect();

    /**
     * 聚焦优先级
     */
    private int focusPriority = 0;

    /**
     * 聚焦是否被请求
     */
    private boolean focusRequested;
    /**
     * 是否需要显示focusView
     */
    private boolean showFocusView;
    /**
     * 聚焦是否成功
     */
    private boolean autoFocusSucceeded;

    /**
     * 聚焦是否被锁定
     */
    private final AtomicBoolean focusLocked = new AtomicBoolean(false);
    /**
     * 是否支持聚焦
     */
    private boolean autoFocusSupported = true;

    /**
     * 是否开启了聚焦
     */
    private boolean enabled = true;

    private int displayOrientation;
    private MTCamera camera;
    private MTCamera.CameraInfo parameters;

    private long lastFocusTimeMillis;

    private final Rect cropRect = new Rect();

    /**
     * Bound to the main looper with this class as its callback, so delayed unlock messages reach
     * handleMessage on the main thread, and every posted FocusCallback call runs there too.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    private boolean autoFocusStarted;

    private NodesServer nodesServer;

    private long lastTouchTimeMillis = Long.MIN_VALUE;

    /**
     * Copies the builder's settings; refocusEnabled and touchFocusEnabled are not taken from the
     * builder and keep their field defaults of true.
     */
    private FocusManager(Builder builder) {
        focusViewId = builder.focusViewId;

        focusAreaWidth = builder.focusAreaWidth;
        focusAreaHeight = builder.focusAreaHeight;

        previewFocusMode = builder.previewFocusMode;
        previewShowFocusView = builder.previewShowFocusView;

        meteringFocusMode = builder.meteringFocusMode;
        meteringEnabled = builder.meteringEnabled;

        touchFocusMode = builder.touchFocusMode;
        touchShowFocusView = builder.touchShowFocusView;

        touchLockDuration = builder.touchLockDuration;
        previewLockDuration = builder.previewLockDuration;
    }

    /**
     * Centers a focusAreaWidth by focusAreaHeight box on the given point; the halves use integer
     * division, so a width of 101 around x = 500 gives left 450 and right 550, a box 100 wide.
     */
    private void setFocusViewRect(int centerX, int centerY) {
        int halfWidth = focusAreaWidth / 2;
        int halfHeight = focusAreaHeight / 2;
        focusViewRect.left = centerX - halfWidth;
        focusViewRect.top = centerY - halfHeight;
        focusViewRect.right = centerX + halfWidth;
        focusViewRect.bottom = centerY + halfHeight;
    }

    /**
     * Lock focus process with duration.
     * @param duration milliseconds
     */
    private synchronized void lockFocus(long duration) {
        // Removing any pending unlock before sending a new one means the latest lock sets the end
        // time: two touches one second apart with a 3000 ms lock keep focus locked until 4000 ms
        // after the first.
        if (DebugLog.isEnabled())
            DebugLog.logDebug(TAG, "Lock focus: " + duration);
        focusLocked.set(true);
        handler.removeMessages(MSG_ID_UNLOCK_FOCUS);
        handler.sendEmptyMessageDelayed(MSG_ID_UNLOCK_FOCUS, duration);
    }

    /**
     * Turns a view coordinate into a 0..1 position inside previewRect, then rotates it by
     * displayOrientation degrees about the center (0.5, 0.5). With previewRect (0, 0, 1000, 2000),
     * a touch at (250, 500) becomes (0.25, 0.25), and a rotation of 90 maps it to (0.75, 0.25).
     * previewRect must first be set by onCropChanged, because an empty rect makes the float
     * division give non-finite values.
     */
    private void updateFocusPoint(int x, int y) {
        float fx = x - previewRect.left;
        float fy = y - previewRect.top;
        float[] points = new float[]{fx / previewRect.width(), fy / previewRect.height()};
        final int orientation = displayOrientation;
        final Matrix matrix = new Matrix();
        matrix.setRotate(orientation, 0.5f, 0.5f);
        matrix.mapPoints(points);
        focusPoint.set(points[0], points[1]);
    }

    private synchronized void unlockFocus() {
        // Checking first means the debug log appears only when a lock is actually released.
        if (focusLocked.get()) {
            if (DebugLog.isEnabled())
                DebugLog.logDebug(TAG, "Unlock focus.");
            focusLocked.set(false);
        }
    }

    /**
     * 部分机型(msm8994的小米、msm8916的摩托罗拉)需要延迟300毫秒再聚焦，这里做一个区分。
     */
    private int getFocusDelay() {
        // Two specific board and manufacturer pairs read from Build get a 300 ms delay before the
        // preview focus; every other device gets 0.
        if ("msm8994".equalsIgnoreCase(Build.BOARD) && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                "msm8916".equalsIgnoreCase(Build.BOARD) && "motorola".equalsIgnoreCase(Build.MANUFACTURER)) {
            return 300;
        } else {
            return 0;
        }
    }

    /**
     * 处理收集的焦点和测光需求
     * @param priority 聚焦优先级
     * @param focusCenterX 聚焦坐标X
     * @param focusCenterY 聚焦坐标Y
     * @param regionWidth 聚焦区域宽度
     * @param regionHeight 聚焦区域高度
     * @param doFocus 是否需要聚焦
     * @param doMetering 是否需要测光
     * @param showView 是否显示聚焦区域
     * @return 是否发起了聚焦
     */
    public synchronized boolean autoFocus2(int priority, int focusCenterX, int focusCenterY, int regionWidth,
                                           int regionHeight, boolean doFocus, boolean doMetering, boolean showView) {
        // parameters is checked first because camera and parameters are both set only in
        // onCameraOpened, so a non-null parameters means camera is not null. Since && binds
        // tighter than ||, priority blocks a request only while the lock is held: during a touch
        // lock (priority 4) a preview request (priority 1) returns false, while another touch at
        // the same priority passes.
        if (parameters == null || !enabled || !camera.isOpened() || priority < focusPriority && focusLocked.get()) {
            return false;
        }

        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "autoFocus() called with: priority = [" + priority + "]" + ", viewX = ["
                    + focusCenterX + "]" + ", viewY = [" + focusCenterY + "]" + ", width = [" + regionWidth + "]" +
                    ", height = [" + regionHeight + "]" + ", setFocusArea = [" + doFocus + "]"
                    + ", setMeteringArea = [" + doMetering + "]" + ", showFocusView = [" + showView + "]");
        }

        // An accepted request releases any lock and takes over the priority, so the caller decides
        // whether to lock again, as onTouchMoveEnd does.
        unlockFocus();
        focusPriority = priority;

        // When showView is false the earlier focusViewRect is kept, but showFocusView turns false,
        // so later callbacks skip the view.
        if (showView) {
            setFocusViewRect(focusCenterX, focusCenterY);
        }
        showFocusView = showView;
        updateFocusPoint(focusCenterX, focusCenterY);

        // meteringRect is the rect last copied in onCropChanged; it is passed together with the
        // region size and the two flags.
        camera.autoFocus(focusCenterX, focusCenterY, meteringRect, regionWidth, regionHeight, doFocus, doMetering);
        lastFocusTimeMillis = System.currentTimeMillis();

        focusRequested = true;
        return true;
    }

    @Override
    public void onCameraSwitching() {

    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public boolean onShowPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent first, MotionEvent second) {
        return false;
    }

    @Override
    public boolean onFlingX(MotionEvent first, MotionEvent second, float distX, float distY) {
        return false;
    }

    @Override
    public boolean onTouchSequence(MotionEvent event, MotionEvent downEvent, MotionEvent currentUpEvent) {
        return false;
    }

    @Override
    public void onTouchCancel(MotionEvent event) {

    }

    @Override
    public boolean onDoubleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onCameraClosing() {

    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onPreviewStopping() {

    }

    /**
     * 预览就绪后的自动对焦方法
     */
    @Override
    public void onPreviewStarted() {
        // Mode "NONE" turns off focusing when the preview starts; otherwise focusOnPreview runs on
        // the main handler after the device delay from getFocusDelay.
        if ("NONE".equals(previewFocusMode) || !refocusEnabled) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnPreview();
            }
        }, getFocusDelay());
    }

    /**
     * 预览开始或者重聚焦时的聚焦方法
     */
    @MainThread
    public void focusOnPreview() {
        // Preview focus always aims at the center of previewRect and uses priority 1, the lowest
        // used here, so a locked touch focus blocks it.
        final int focusCenterX = previewRect.centerX();
        final int focusCenterY = previewRect.centerY();
        // Mode "FOCUS_ONLY" focuses, "METERING_ONLY" meters, and "FOCUS_AND_METERING" does both;
        // any other string clears both flags, and autoFocus2 is still called.
        final boolean doFocus = "FOCUS_ONLY".equals(previewFocusMode)
                || "FOCUS_AND_METERING".equals(previewFocusMode);
        final boolean doMetering = "METERING_ONLY".equals(previewFocusMode)
                || "FOCUS_AND_METERING".equals(previewFocusMode);

        if (autoFocus2(1, focusCenterX, focusCenterY, focusAreaWidth, focusAreaHeight,
                doFocus, doMetering, previewShowFocusView)) {
            if (DebugLog.isEnabled())
                DebugLog.logDebug(TAG, "Try to focus on preview ready.");
        }
    }

    @Override
    public void onCameraSwitched() {

    }

    @Override
    public void onPreviewStarting() {

    }

    @Override
    public void onZoomStart(int target) {

    }

    @Override
    public void onZoomChanged(int zoom) {
        displayOrientation = zoom;
    }

    @Override
    public void onTouchMoveEnd(MotionEvent firstDownEvent, MotionEvent previousTouchMoveEvent, boolean hasValidAction) {
        // Touch focus needs a mode other than "NONE" and the flag set through
        // setTouchFocusEnabled.
        if ("NONE".equals(touchFocusMode) || !touchFocusEnabled) {
            return;
        }

        if (hasValidAction) {
            // Focuses where the gesture first went down, not where it ended; these are view
            // coordinates, the same space previewRect is given in.
            final int focusCenterX = (int) firstDownEvent.getX();
            final int focusCenterY = (int) firstDownEvent.getY();

            final boolean doFocus = "FOCUS_ONLY".equals(touchFocusMode)
                    || "FOCUS_AND_METERING".equals(touchFocusMode);
            final boolean doMetering = "METERING_ONLY".equals(touchFocusMode)
                    || "FOCUS_AND_METERING".equals(touchFocusMode);

            if (DebugLog.isEnabled())
                DebugLog.logDebug(TAG, "Try to focus on touch.");
            // Touch requests use priority 4, and the lock is set only when autoFocus2 accepts the
            // request, so a rejected touch leaves the current lock and its timer unchanged.
            if (autoFocus2(4, focusCenterX, focusCenterY, focusAreaWidth, focusAreaHeight,
                    doFocus, doMetering, touchShowFocusView)) {
                lockFocus(touchLockDuration);
            }
        }
    }

    @Override
    public void onPreviewStart(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sets autoFocusSucceeded to true and reports success to the view with the last
                // focusViewRect, only when the view is attached and the last request asked to show
                // it.
                autoFocusSucceeded = true;
                if (focusView != null && showFocusView) {
                    if (DebugLog.isEnabled())
                        DebugLog.logDebug(TAG, "Callback FocusView.onAutoFocusSuccess()");
                    focusView.onFocusSuccess(focusViewRect);
                }
            }
        });
    }

    @Override
    public void onPreviewStop(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The stop callback is reported to the view as a focus failure, under the same
                // view and showFocusView checks as the success path.
                autoFocusSucceeded = false;
                if (focusView != null && showFocusView) {
                    if (DebugLog.isEnabled())
                        DebugLog.logDebug(TAG, "Callback FocusView.onAutoFocusFailed()");
                    focusView.onFocusFailed(focusViewRect);
                }
            }
        });
    }

    @Override
    public void onCropChanged(RectF rendererRectF, boolean previewCropChanged, Rect previewRect, boolean meteringRectChanged, Rect meteringRect) {
        // Each rect is copied into the field this class owns only when its flag is set, so an
        // unchanged rect keeps its earlier value.
        if (previewCropChanged) {
            this.previewRect.set(previewRect);
        }
        if (meteringRectChanged) {
            this.meteringRect.set(meteringRect);
        }
    }

    @Override
    public void onClose(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel is sent if the view is shown or a start was reported by onOpen;
                // clearing autoFocusStarted here lets a start be matched with at most one cancel.
                if (focusView != null && (showFocusView || autoFocusStarted)) {
                    autoFocusStarted = false;
                    if (DebugLog.isEnabled())
                        DebugLog.logDebug(TAG, "Callback FocusView.onAutoFocusCanceled()");
                    focusView.onFocusCanceled();
                }
            }
        });
    }

    /**
     * 处理定时解锁聚焦的消息，在主线程中执行。
     * @param msg 定时解锁聚焦的消息
     * @return 始终为false
     */
    @Override
    public synchronized boolean handleMessage(Message msg) {
        // Only the unlock message is handled; returning false lets the handler go on with its own
        // handling of the message.
        if (msg.what == MSG_ID_UNLOCK_FOCUS)
            unlockFocus();
        return false;
    }

    @Override
    public void onScale(float scale) {

    }

    @Override
    public void onPointClick(PointF point, MotionEvent event) {

    }

    @Override
    public boolean onTouchStart(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent ev) {
        return false;
    }

    @Override
    public void onTouchReset() {

    }

    @Override
    public boolean isTouchEnabled() {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScrollX(MotionEvent firstDownEvent, MotionEvent currentEvent, float distanceX, float totalX) {
        return false;
    }

    @Override
    public boolean onScrollY(MotionEvent firstDownEvent, MotionEvent currentEvent, float distanceY, float totalY) {
        return false;
    }

    @Override
    public boolean onSingleTap(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onFlingY(MotionEvent firstDownEvent, MotionEvent currentEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onPinchX(MotionEvent firstDownEvent, MotionEvent currentEvent, float scaleX, float scaleY) {
        return false;
    }

    @Override
    public boolean onPinchY(MotionEvent firstDownEvent, MotionEvent currentEvent, float scaleX, float scaleY) {
        return false;
    }

    @Override
    public boolean onRotate(MotionEvent firstDownEvent, MotionEvent currentEvent, float rotateX, float rotateY) {
        return false;
    }

    public interface FocusCallback {
        void onFocusStart(@NonNull Rect focusRect);

        void onFocusSuccess(@NonNull Rect focusRect);

        void onFocusFailed(@NonNull Rect focusRect);

        void onFocusCanceled();
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio conf) {

    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio previous, @NonNull MTCamera.AspectRatio current) {

    }

    @Override
    public void onActivityCreate(@NonNull CameraContext owner) {

    }

    @Override
    public void onActivityCreateWithState(@NonNull CameraContext owner, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStart(@NonNull CameraContext owner) {
        // The layout view with focusViewId must implement FocusCallback or the cast throws
        // ClassCastException; a null result leaves focusView null, and every callback then skips
        // the view.
        focusView = (FocusCallback) owner.getLayout(focusViewId);
    }

    @Override
    public void onActivityResume(@NonNull CameraContext owner) {

    }

    @Override
    public void onActivityPause(@NonNull CameraContext owner) {

    }

    @Override
    public void onActivitySaveState(@NonNull CameraContext owner, Bundle outState) {
    }

    @Override
    public void onActivityRestoreState(@NonNull CameraContext owner, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroy(@NonNull CameraContext owner) {
    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.nodesServer = nodesServer;
    }

    @Override
    public void onOpen(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (focusView != null && showFocusView) {
                    if (DebugLog.isEnabled())
                        DebugLog.logDebug(TAG, "Callback FocusView.onAutoFocusStart()");
                    // Marks that a start was reported, so onClose sends a cancel even if
                    // showFocusView has since turned false.
                    autoFocusStarted = true;
                    focusView.onFocusStart(focusViewRect);
                }
            }
        });
    }

    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo parameters) {

    }

    @Override
    public void onCameraOpenFailed(String error) {

    }

    @Override
    public void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraInfo
            parameters) {
        // Storing camera and parameters together is what the null check at the top of autoFocus2
        // relies on.
        this.camera = camera;
        this.parameters = parameters;
        // autoFocusSupported is recorded here but not consulted by autoFocus2.
        autoFocusSupported = camera.isAutoFocusSupported();
    }

    @Override
    public void onCameraError(String errorMessage) {
    }

    /**
     * Passing false makes onTouchMoveEnd return before building any request; preview focusing is
     * not affected.
     */
    public void setTouchFocusEnabled(boolean enabled) {
        touchFocusEnabled = enabled;
    }

    /**
     * Holds the settings copied by the FocusManager constructor; focus area size is required, and
     * the other values keep the defaults shown unless a setter changes them.
     */
    public static class Builder {
        @IdRes
        private int focusViewId;
        @NonNull
        private String previewFocusMode = "NONE";

        private boolean previewShowFocusView = true;

        @NonNull
        private String meteringFocusMode = "NONE";

        private boolean meteringEnabled = false;

        @NonNull
        private String touchFocusMode = "FOCUS_AND_METERING";

        private boolean touchShowFocusView = true;

        private long touchLockDuration = 3_000;
        private long previewLockDuration = 5_000;

        private int focusAreaWidth;
        private int focusAreaHeight;

        /**
         * The width and height become the focus area used both for the view rectangle and as the
         * region size passed to the camera.
         */
        public Builder(int focusAreaWidth, int focusAreaHeight) {
            this.focusAreaWidth = focusAreaWidth;
            this.focusAreaHeight = focusAreaHeight;
        }

        public Builder setFocusViewId(@IdRes int focusViewId) {
            this.focusViewId = focusViewId;
            return this;
        }

        /**
         * The mode string should be one of "NONE", "FOCUS_ONLY", "METERING_ONLY" or
         * "FOCUS_AND_METERING", the values focusOnPreview and onPreviewStarted check.
         */
        public Builder setPreviewFocusMode(@NonNull String previewFocusMode, boolean previewShowFocusView) {
            this.previewFocusMode = previewFocusMode;
            this.previewShowFocusView = previewShowFocusView;
            return this;
        }

        public FocusManager build() {
            return new FocusManager(this);
        }

        /**
         * Accepts the same mode strings as the preview setter; "NONE" makes onTouchMoveEnd ignore
         * touches.
         */
        public Builder setTouchFocusMode(@NonNull String touchFocusMode, boolean touchShowFocusView) {
            this.touchFocusMode = touchFocusMode;
            this.touchShowFocusView = touchShowFocusView;
            return this;
        }
    }
}
