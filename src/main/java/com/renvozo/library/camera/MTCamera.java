/*
 * Lifecycle calls from the owner drive the camera. onCreate builds the back-end and its wrapper
 * and registers this object for their callbacks; onResume opens a camera when permission is held,
 * onPause stops and closes it, and onDestroy releases it. Back-end events arrive through the
 * callback methods and are moved to the main thread, by runOnMain or the main handler, before
 * being sent to the nodes that nodesOf finds by type. openedInfo is set on open and cleared on
 * close, and several control methods return early or return false while it is null. onCreate must
 * run before any other lifecycle or control call.
 */
package com.renvozo.library.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.renvozo.library.camera.basecamera.AbstractBaseCamera;
import com.renvozo.library.camera.basecamera.BaseCameraImpl;
import com.renvozo.library.camera.basecamera.CameraInterface;
import com.renvozo.library.camera.basecamera.StateCamera;
import com.renvozo.library.camera.basecamera.v2.BaseCameraImpl2;
import com.renvozo.library.camera.basecamera.v2.CameraInfoImpl2;
import com.renvozo.library.camera.focus.FaceFocusListener;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.NodesServerAware;
import com.renvozo.library.camera.node.listener.ActionListener;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.CameraLifecycleListener;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.CameraSwitchListener;
import com.renvozo.library.camera.node.listener.FileListener;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.node.listener.LayoutProvider;
import com.renvozo.library.camera.node.listener.OrientationListener;
import com.renvozo.library.camera.node.listener.PermissionListener;
import com.renvozo.library.camera.node.listener.PreviewFrameListener;
import com.renvozo.library.camera.node.listener.SecurityListener;
import com.renvozo.library.camera.node.listener.ZoomListener;
import com.renvozo.library.camera.security.SecurityProgramsFinder;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera controller. It owns the nodes, opens the camera of the facing and sizes its strategy
 * picks on the camera1 back-end, or the camera2 one when the builder enables it (wrapped in a
 * StateCamera), and tells the nodes of the owner's lifecycle, permission results, touches,
 * orientation, crop and camera events. Nodes are told on the main thread.
 */
public class MTCamera implements CameraInterface.CameraStateListener, CameraInterface.ErrorCallback,
        CameraInterface.FocusListener, CameraInterface.PreviewListener, CameraInterface.WorkerCallback {

    private static final String TAG = "MTCamera";
    private static final long OPEN_CAMERA_TIMEOUT = 3000;

    private final CameraContext owner;
    private final CameraStrategy strategy;
    /**
     * Built once from the builder's nodes; nodesOf scans its camera and render nodes on every
     * dispatch.
     */
    private final NodesServer nodesServer;
    private final boolean securityCheckEnabled;
    private final boolean camera2Enabled;
    /**
     * Bound to the main looper; used to move back-end callbacks and posted work onto the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every camera command goes through this wrapper; it is null until onCreate.
     */
    private StateCamera camera;
    /**
     * The raw back-end, used directly for facing lookups, the API version and the display
     * rotation.
     */
    private AbstractBaseCamera cameraImpl;
    /**
     * Info of the open camera. It is set in onCameraOpened and cleared in onCameraClosed, both on
     * the main thread; null means no camera is usable.
     */
    private CameraInfo openedInfo;
    /**
     * setPreviewParams stores a copy and getPreviewParams returns a copy, so callers cannot change
     * this object in place.
     */
    private PreviewParams previewParams = new PreviewParams();
    /**
     * The first non-null layout returned by a LayoutProvider in onViewCreated, or null when none
     * returned one.
     */
    private MTCameraLayout cameraLayout;
    private com.renvozo.library.camera.util.OrientationListener orientationListener;
    /**
     * Set by switchCamera and cleared when the next open succeeds or fails, so that onCameraOpened
     * can tell a switch from a plain open.
     */
    private boolean switching;
    /**
     * Limits onFirstFrameAvailable to one call per preview run. It is reset on each open and on
     * each preview stop.
     */
    private boolean firstFrameRendered;

    /**
     * The nodes are fixed here, so they must be added to the builder before build(). The strategy
     * must be set as well, because the open and resume paths call it without a null check.
     */
    private MTCamera(Builder builder) {
        owner = builder.owner;
        strategy = builder.strategy;
        securityCheckEnabled = builder.securityCheckEnabled;
        camera2Enabled = builder.camera2Enabled;
        nodesServer = builder.nodesBuilder.build();
    }

    // region lifecycle

    public void onCreate(@Nullable Bundle savedInstanceState) {
        Context context = owner.getContext();
        // The back-end is chosen once per onCreate; camera2 is used only when the builder enabled
        // it.
        cameraImpl = camera2Enabled ? new BaseCameraImpl2(context) : new BaseCameraImpl(context);
        camera = new StateCamera(cameraImpl);
        camera.addStateListener(this);
        camera.addErrorCallback(this);
        camera.addFocusListener(this);
        camera.addPreviewListener(this);
        camera.addWorkerCallback(this);
        // A preview callback is installed only when some node handles frames; with no such node,
        // frame data is not delivered here.
        if (!nodesOf(PreviewFrameListener.class).isEmpty()) {
            camera.setPreviewCallback(new CameraInterface.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, int width, int height) {
                    // The node list is rebuilt for every frame. onFrameEnd is called for each
                    // listener even when its frames are disabled, so every listener gets one end
                    // call per frame.
                    for (NodesServerAware node : nodesOf(PreviewFrameListener.class)) {
                        PreviewFrameListener listener = (PreviewFrameListener) node;
                        if (listener.isFrameEnabled()) {
                            listener.onFrame(data, width, height);
                        }
                        listener.onFrameEnd();
                    }
                }
            });
        }
        // Face-focus nodes are attached once, at creation, to the back-end's API version and the
        // wrapper's camera delegate.
        for (NodesServerAware node : nodesOf(FaceFocusListener.class)) {
            ((FaceFocusListener) node).attach(cameraImpl.getApiVersion(), camera.getCameraDelegate());
        }
        // Created here but enabled only in onStart and disabled in onStop.
        orientationListener = new com.renvozo.library.camera.util.OrientationListener(context,
                new com.renvozo.library.camera.util.OrientationListener.OrientationCallback() {
                    @Override
                    public void onRotationChanged(int rotation) {
                        for (NodesServerAware node : nodesOf(OrientationListener.class)) {
                            ((OrientationListener) node).onOrientation(rotation);
                        }
                        for (NodesServerAware node : nodesOf(ZoomListener.class)) {
                            ((ZoomListener) node).onZoomStart(rotation);
                        }
                    }

                    @Override
                    public void onRawOrientationChanged(int orientation) {
                    }
                });
        // For each ActivityCallbacks node, the call with state comes before the plain create call;
        // savedInstanceState may be null.
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivityCreateWithState(owner, savedInstanceState);
            callbacks.onActivityCreate(owner);
        }
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Every LayoutProvider is asked for a layout, but only the first non-null one is kept;
        // layouts from later providers are not used.
        for (NodesServerAware node : nodesOf(LayoutProvider.class)) {
            MTCameraLayout layout = ((LayoutProvider) node).createLayout(null);
            if (layout != null && cameraLayout == null) {
                cameraLayout = layout;
            }
        }
        // Layout listeners are told only when some provider gave a layout.
        if (cameraLayout != null) {
            cameraLayout.setNodesServer(nodesServer);
            for (LayoutListener listener : nodesServer.getListeners().layoutListeners) {
                listener.onLayoutChanged(cameraLayout);
            }
        }
        // State is restored only on re-creation, when a saved bundle exists.
        if (savedInstanceState != null) {
            for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
                callbacks.onActivityRestoreState(owner, savedInstanceState);
            }
        }
    }

    public void onStart() {
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivityStart(owner);
        }
        // Rotation updates start only after the nodes have heard of the start.
        orientationListener.enable();
    }

    public void onResume() {
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivityResume(owner);
        }
        // Without permission nothing opens here; onRequestPermissionsResult opens the camera once
        // the permission is granted.
        if (hasCameraPermission()) {
            openCamera(selectFacing());
        }
    }

    public void onPause() {
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivityPause(owner);
        }
        // Every pause closes the camera, so each resume opens it again.
        stopCamera();
    }

    public void onStop() {
        orientationListener.disable();
    }

    public void onDestroy() {
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivityDestroy(owner);
        }
        // Nodes hear of the destroy before the camera is released.
        camera.releaseCamera();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        for (ActivityCallbacks callbacks : nodesServer.getListeners().activityCallbacks) {
            callbacks.onActivitySaveState(owner, outState);
        }
    }

    /**
     * Hands the result to every PermissionListener; a granted camera permission opens the camera.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (NodesServerAware node : nodesOf(PermissionListener.class)) {
            ((PermissionListener) node).onPermissionResult(requestCode, permissions, grantResults);
        }
        // Walks both arrays up to the shorter length, and opens only when no camera is already
        // open.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED && !isOpened()) {
                openCamera(selectFacing());
            }
        }
    }

    // endregion

    // region control

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(owner.getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String selectFacing() {
        Context context = owner.getContext();
        // Landscape comes from the current configuration. The strategy's second argument is false
        // on every call from here.
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        return strategy.selectFacing(landscape, false);
    }

    private void openCamera(String facing) {
        // The requested facing is tried first, then the back camera if there is one, else the
        // front. For example, asking for FRONT_FACING on a device with only a back camera opens
        // the back camera.
        CameraInfo info = "FRONT_FACING".equals(facing) ? cameraImpl.getFrontFacingCameraInfo()
                : cameraImpl.getBackFacingCameraInfo();
        if (info == null) {
            info = cameraImpl.hasBackFacingCameraInfo() ? cameraImpl.getBackFacingCameraInfo()
                    : cameraImpl.getFrontFacingCameraInfo();
        }
        // With no camera at all, the failure goes through onCameraError like a failed open, so
        // nodes get onCameraOpenFailed and the security check runs.
        if (info == null) {
            onCameraError(camera, "OPEN_CAMERA_ERROR");
            return;
        }
        // Cleared so that the first frame of this camera is reported again.
        firstFrameRendered = false;
        // The same timeout value is passed on every open.
        camera.openCamera(info.getCameraId(), OPEN_CAMERA_TIMEOUT);
    }

    /**
     * Stops the preview and closes the camera.
     */
    public void stopCamera() {
        // The preview is stopped before the close. canCloseCamera decides whether the current
        // state allows a close, and nodes get onCameraClosing only when it does.
        if (camera.isPreviewRunning()) {
            camera.stopPreview();
        }
        if (camera.canCloseCamera()) {
            for (NodesServerAware node : nodesOf(CameraListener.class)) {
                ((CameraListener) node).onCameraClosing();
            }
            camera.closeCamera();
        }
    }

    /**
     * Closes the opened camera and opens the one of the other facing.
     */
    public void switchCamera() {
        // Does nothing while no camera is open or the camera is busy, so repeated requests during
        // a switch are dropped.
        if (openedInfo == null || camera.isBusy()) {
            return;
        }
        // Any facing other than FRONT_FACING counts as back, so the target then becomes
        // FRONT_FACING.
        String facing = "FRONT_FACING".equals(openedInfo.getFacing()) ? "BACK_FACING" : "FRONT_FACING";
        // Stays true until onCameraOpened or onCameraError clears it.
        switching = true;
        for (NodesServerAware node : nodesOf(CameraListener.class)) {
            ((CameraListener) node).onCameraSwitching();
        }
        // The close of the current camera is requested before the open of the other facing.
        stopCamera();
        openCamera(facing);
    }

    /**
     * Gives the camera the surface texture the preview is drawn into; the preview starts once the
     * camera has its surface and its preview size.
     */
    public void setPreviewTexture(android.graphics.SurfaceTexture surfaceTexture) {
        camera.setPreviewTexture(surfaceTexture);
    }

    public boolean setFlashMode(String flashMode) {
        // Returns false when no camera is open or the setter reports the change as invalid.
        return openedInfo != null && camera.getParameterSetter().setMode(flashMode).isValid();
    }

    /**
     * Sets the exposure compensation; values outside the opened camera's range are not applied.
     */
    public boolean setExposure(int value) {
        return openedInfo != null && camera.getParameterSetter().setIndex(value).isValid();
    }

    public boolean setZoom(float zoom) {
        // Refused when no camera is open or the open camera reports no zoom support.
        if (openedInfo == null || !openedInfo.isZoomSupported()) {
            return false;
        }
        boolean applied = camera.getParameterSetter().setFloatValue(zoom).isValid();
        // Nodes hear of changed camera info only when the zoom was applied.
        if (applied) {
            notifyCameraInfoChanged();
        }
        return applied;
    }

    /**
     * Applies new preview params as given (the strategy configures them only when a camera
     * opens); a new aspect ratio picks new sizes and updates the layout.
     */
    public void setPreviewParams(@NonNull PreviewParams params) {
        // Ratios are compared by reference. The AspectRatios constants have a private constructor,
        // so setting the same constant counts as unchanged.
        AspectRatio before = previewParams.aspectRatio;
        previewParams = params.copy();
        AspectRatio after = previewParams.aspectRatio;
        if (after != before) {
            // Each CameraListener gets the change, with the old and new ratio, and then the set
            // call.
            for (NodesServerAware node : nodesOf(CameraListener.class)) {
                ((CameraListener) node).onAspectRatioChanged(before, after);
                ((CameraListener) node).onAspectRatioSet(after);
            }
            // Sizes change only while a camera is open; with no camera open, they are picked on
            // the next open.
            if (openedInfo != null) {
                applySizes();
            }
        }
        // The layout is updated even when the ratio is unchanged, so a new margin or alignment
        // still takes effect.
        updateLayout();
    }

    public PreviewParams getPreviewParams() {
        // Returns a copy; changing it has no effect until it is passed back through
        // setPreviewParams.
        return previewParams.copy();
    }

    @Nullable
    public CameraInfo getCameraInfo() {
        return openedInfo;
    }

    public boolean isCameraReady() {
        // Returns false before onCreate, while the wrapper is null.
        return camera != null && camera.isCameraReadyForSettings();
    }

    public boolean isBusy() {
        // Reports busy before onCreate, so callers hold off instead of using a camera that does
        // not exist yet.
        return camera == null || camera.isBusy();
    }

    public boolean isFrontFacing() {
        return openedInfo != null && "FRONT_FACING".equals(openedInfo.getFacing());
    }

    public boolean isBackFacing() {
        return openedInfo != null && "BACK_FACING".equals(openedInfo.getFacing());
    }

    public boolean isOpened() {
        return camera != null && camera.isCameraOpened();
    }

    public boolean isAutoFocusSupported() {
        return openedInfo != null && openedInfo.isFocusSupported();
    }

    public Handler getCameraHandler() {
        // Valid only after onCreate, because the wrapper is used without a null check.
        return camera.getHandler();
    }

    /**
     * Focuses and meters on a rect of the view: x and y are its centre in view coordinates, the
     * window rect is the preview area in the view.
     */
    public void autoFocus(int x, int y, Rect windowRect, int width, int height, boolean focus, boolean metering) {
        // Focusing is left entirely to the face-focus nodes; with none of them, nothing happens.
        for (NodesServerAware node : nodesOf(FaceFocusListener.class)) {
            ((FaceFocusListener) node).onFaceFocusAreaWithMetering(x, y, windowRect, width, height, focus, metering);
        }
    }

    /**
     * Meters only (the last argument) or resets the areas on a rect of the view.
     */
    public void focusOnArea(int x, int y, Rect windowRect, int width, int height, boolean meteringOnly) {
        for (NodesServerAware node : nodesOf(FaceFocusListener.class)) {
            ((FaceFocusListener) node).onFaceFocusArea(x, y, windowRect, width, height, meteringOnly);
        }
    }

    /**
     * Called by the preview once the first frame of the camera is on screen.
     */
    public void notifyFirstFrameRendered() {
        // The flag check runs on the main thread, so this may be called from any thread, and
        // repeated calls within one preview run report only once.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    for (NodesServerAware node : nodesOf(CameraListener.class)) {
                        ((CameraListener) node).onFirstFrameAvailable();
                    }
                }
            }
        });
    }

    // endregion

    /**
     * The nodes of a type, in the order they were added; listeners and render nodes alike.
     */
    private List<NodesServerAware> nodesOf(Class<?> type) {
        // Camera nodes come first, then render nodes not already listed, so a node in both lists
        // appears only once.
        List<NodesServerAware> nodes = new ArrayList<>();
        for (NodesServerAware node : nodesServer.getCameraNodes()) {
            if (type.isInstance(node)) {
                nodes.add(node);
            }
        }
        for (NodesServerAware node : nodesServer.getRenderNodes()) {
            if (type.isInstance(node) && !nodes.contains(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, so the work is finished before the caller
        // returns; otherwise it is queued behind earlier posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Picks the picture and preview sizes for the current aspect ratio and sets them on the camera.
     */
    private void applySizes() {
        // The ratio is set on the concrete info class before the strategy picks sizes. openedInfo
        // must be one of these two classes, or the cast throws ClassCastException.
        if (openedInfo instanceof CameraInfoImpl2) {
            ((CameraInfoImpl2) openedInfo).setAspectRatio(previewParams.aspectRatio);
        } else {
            ((com.renvozo.library.camera.basecamera.CameraInfoImpl) openedInfo).setAspectRatio(previewParams.aspectRatio);
        }
        final PictureSize pictureSize = strategy.selectPictureSize(openedInfo);
        // The preview size is chosen with the picked picture size in hand.
        final PreviewSize previewSize = strategy.selectPreviewSize(openedInfo, pictureSize);
        // A restart is needed only while the preview runs and the new preview size differs from
        // the current one. For example, a change that moves the preview from 1440x1080 to
        // 1920x1080 restarts it, while a change that keeps the same preview size is set in place.
        boolean restart = camera.isPreviewRunning() && previewSize != null
                && !previewSize.equals(openedInfo.getCurrentPreviewSize());
        if (!restart) {
            camera.getParameterSetter().setPictureSize(pictureSize).setPreviewSize(previewSize).isValid();
            return;
        }
        // A new preview size is set while the preview is stopped: after the stop on the camera thread.
        camera.stopPreview();
        camera.getHandler().post(new Runnable() {
            @Override
            public void run() {
                camera.getParameterSetter().setPictureSize(pictureSize).setPreviewSize(previewSize).isValid();
                camera.startPreview();
            }
        });
    }

    private void updateLayout() {
        if (cameraLayout != null) {
            // The layout always gets the current params object; with no layout, nothing is
            // updated.
            cameraLayout.setPreviewParams(previewParams);
        }
    }

    private void notifyCameraInfoChanged() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable, because the camera may close before a posted run
                // executes.
                if (openedInfo != null) {
                    for (NodesServerAware node : nodesOf(CameraListener.class)) {
                        ((CameraListener) node).onCameraInfoChanged(openedInfo);
                    }
                }
            }
        });
    }

    private void runSecurityCheck() {
        // When the check is disabled, a failed open is reported only through onCameraOpenFailed.
        if (!securityCheckEnabled) {
            return;
        }
        for (NodesServerAware node : nodesOf(SecurityListener.class)) {
            ((SecurityListener) node).onSecurityStart();
        }
        // The context is read on the main thread, before the work moves to the camera thread.
        final Context context = owner.getContext();
        // The programs are loaded on the camera thread, off the main thread, and the result is
        // posted back for the listeners.
        camera.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<SecurityProgram> programs = new SecurityProgramsFinder(context)
                        .loadSecurityPrograms(R.xml.mtcamera_security_programs);
                // A null list leaves the listeners with onSecurityStart but no progress call.
                if (programs == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (NodesServerAware node : nodesOf(SecurityListener.class)) {
                            ((SecurityListener) node).onSecurityProgress(programs);
                        }
                    }
                });
            }
        });
    }

    // region back-end callbacks (camera thread)

    @Override
    public void onCameraOpened(CameraInterface cameraInterface, @NonNull final CameraInfo cameraInfo) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                openedInfo = cameraInfo;
                // The strategy gets a copy of the current params on every open, and its result
                // replaces any params set earlier through setPreviewParams.
                previewParams = strategy.configurePreviewParams(previewParams.copy());
                // Sizes are set before the flash and focus modes.
                applySizes();
                String flashMode = strategy.selectFlashMode(cameraInfo);
                // A null mode from the strategy leaves the flash as the back-end has it.
                if (flashMode != null) {
                    camera.getParameterSetter().setMode(flashMode).isValid();
                }
                // Camera2 reports no focus mode of its own: its preview starts in continuous
                // focus, or the first mode it has.
                List<String> focusModes = cameraInfo.getSupportedFocusModes();
                if (cameraInfo.getCurrentFocusMode() == null && !focusModes.isEmpty()) {
                    // For example, modes [auto, continuous-picture] pick continuous-picture, and
                    // modes [auto, macro] pick auto.
                    camera.getParameterSetter().setOptionalMode(focusModes.contains("continuous-picture")
                            ? "continuous-picture" : focusModes.get(0)).isValid();
                }
                Activity activity = owner.getActivity();
                // With no activity (a detached fragment), a rotation of 0 is used.
                int displayRotation = activity == null ? 0 : CameraUtils.getDisplayRotation(activity);
                int orientation = cameraInfo.getSensorOrientation();
                // For a front camera with sensor 270 and rotation 90: (270 + 90) % 360 = 0, then
                // (360 - 0) % 360 = 0. For a back camera with sensor 90 and rotation 0: (90 - 0 +
                // 360) % 360 = 90.
                int displayOrientation = "FRONT_FACING".equals(cameraInfo.getFacing())
                        ? (360 - (orientation + displayRotation) % 360) % 360
                        : (orientation - displayRotation + 360) % 360;
                camera.setDisplayOrientation(displayOrientation);
                // The back-end also gets the raw display rotation.
                cameraImpl.setDisplayRotation(displayRotation);
                for (NodesServerAware node : nodesOf(ZoomListener.class)) {
                    ((ZoomListener) node).onZoomChanged(displayOrientation);
                }
                // Each CameraListener gets the open and then the ratio chosen by the strategy.
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onCameraOpened(MTCamera.this, cameraInfo);
                    ((CameraListener) node).onAspectRatioSet(previewParams.aspectRatio);
                }
                updateLayout();
                // The switch is reported only after all the open notifications, so switch
                // listeners see the new camera's info.
                if (switching) {
                    switching = false;
                    for (NodesServerAware node : nodesOf(CameraListener.class)) {
                        ((CameraListener) node).onCameraSwitched();
                    }
                    for (NodesServerAware node : nodesOf(CameraSwitchListener.class)) {
                        ((CameraSwitchListener) node).onCameraSwitched(MTCamera.this);
                    }
                }
            }
        });
    }

    /**
     * The camera has its surface and preview size; the start is posted so that it follows the
     * open being told to the nodes.
     */
    @Override
    public void onCameraPrepared(CameraInterface cameraInterface) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onPreviewStarting();
                }
                // Nodes get onPreviewStarting before the start is requested.
                camera.startPreview();
            }
        });
    }

    /**
     * The preview has started: the ActionListeners (the preview) are told, so that the next frame on
     * screen is reported as the first one.
     */
    @Override
    public void onPreviewStarted(CameraInterface cameraInterface) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(ActionListener.class)) {
                    ((ActionListener) node).onAction();
                }
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onPreviewStarted();
                }
            }
        });
    }

    @Override
    public void onPreviewStopping(CameraInterface cameraInterface) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onPreviewStopping();
                }
            }
        });
    }

    @Override
    public void onPreviewStopped(CameraInterface cameraInterface) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Reset so that the next preview run reports its first frame again.
                firstFrameRendered = false;
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onPreviewStopped();
                }
            }
        });
    }

    @Override
    public void onCameraClosed(CameraInterface cameraInterface) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Cleared so that the zoom, flash and exposure setters refuse until the next open.
                openedInfo = null;
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onCameraClosed();
                }
            }
        });
    }

    /**
     * The back-end reports a failed open here.
     */
    @Override
    public void onCameraError(CameraInterface cameraInterface, @NonNull final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A failed open also ends a switch; otherwise the next successful open would
                // report onCameraSwitched.
                switching = false;
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onCameraOpenFailed(message);
                }
                // Runs on every failed-open report; it does nothing unless the builder enabled it.
                runSecurityCheck();
            }
        });
    }

    @Override
    public void onError(final String errorId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraListener.class)) {
                    ((CameraListener) node).onCameraError(errorId);
                }
            }
        });
    }

    @Override
    public void onPreviewSizeChanged(@NonNull PreviewSize previewSize) {
        // Preview and picture size changes from the back-end use the same info-changed path as an
        // applied zoom.
        notifyCameraInfoChanged();
    }

    @Override
    public void onPictureSizeChanged(@NonNull PictureSize pictureSize) {
        notifyCameraInfoChanged();
    }

    @Override
    public void onFlashModeChanged(final String flashMode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(FileListener.class)) {
                    ((FileListener) node).onFileSaved(flashMode);
                }
            }
        });
    }

    @Override
    public void onFocusModeChanged(final String focusMode) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(FileListener.class)) {
                    ((FileListener) node).onFileDeleted(focusMode);
                }
            }
        });
    }

    @Override
    public void onFocusStart() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraLifecycleListener.class)) {
                    ((CameraLifecycleListener) node).onOpen(MTCamera.this);
                }
            }
        });
    }

    @Override
    public void onFocusSuccess() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraLifecycleListener.class)) {
                    ((CameraLifecycleListener) node).onPreviewStart(MTCamera.this);
                }
            }
        });
    }

    @Override
    public void onFocusFailed() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraLifecycleListener.class)) {
                    ((CameraLifecycleListener) node).onPreviewStop(MTCamera.this);
                }
            }
        });
    }

    @Override
    public void onAutoFocusComplete() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (NodesServerAware node : nodesOf(CameraLifecycleListener.class)) {
                    ((CameraLifecycleListener) node).onClose(MTCamera.this);
                }
            }
        });
    }

    /**
     * These back-end callbacks are not passed on to the nodes.
     */
    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void onCaptureFinished() {
    }

    @Override
    public void onPreviewFrameInfo(PreviewFrameInfo previewFrameInfo) {
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onCameraPaused(CameraInterface cameraInterface) {
    }

    @Override
    public void onCameraReady() {
    }

    @Override
    public void onFocusWarning(@NonNull String message) {
    }

    @Override
    public void onWarning(@NonNull String message) {
    }

    // endregion

    // region nested types

    /**
     * Collects the owner, the strategy and the nodes, then builds the camera.
     */
    public static class Builder {
        private final CameraContext owner;
        /**
         * Nodes gather here until build() turns them into the NodesServer.
         */
        private final NodesServer.Builder nodesBuilder = new NodesServer.Builder();
        private CameraStrategy strategy;
        private boolean securityCheckEnabled;
        private boolean camera2Enabled;

        /**
         * @param owner the Activity or support Fragment the camera lives in
         */
        public Builder(Object owner) {
            // Any owner other than an Activity or a support Fragment throws
            // IllegalArgumentException here, before build.
            this.owner = new CameraContext(owner);
        }

        public Builder setStrategy(CameraStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /**
         * When the camera fails to open, looks for installed programs known to block it and
         * reports them to the SecurityListeners.
         */
        public Builder setSecurityCheckEnabled(boolean enabled) {
            this.securityCheckEnabled = enabled;
            return this;
        }

        public Builder setDebugEnabled(boolean enabled) {
            // Applied to DebugLog as soon as it is called, not at build().
            DebugLog.setEnabled(enabled);
            return this;
        }

        public Builder setCamera2Enabled(boolean enabled) {
            this.camera2Enabled = enabled;
            return this;
        }

        public Builder addNode(NodesServerAware node) {
            nodesBuilder.addNode(node);
            return this;
        }

        /**
         * Nothing is opened here; the back-end is created only in onCreate.
         */
        public MTCamera build() {
            return new MTCamera(this);
        }
    }

    /**
     * Decides which camera opens and with which sizes and flash mode.
     */
    public abstract static class CameraStrategy {

        /**
         * Gets a copy of the current params on each open and returns the params to store.
         */
        protected abstract PreviewParams configurePreviewParams(@NonNull PreviewParams params);

        /**
         * @return "FRONT_FACING" or "BACK_FACING"
         */
        protected abstract String selectFacing(boolean isScreenLandscape, boolean isCameraRotationSupported);

        /**
         * pictureSize is whatever selectPictureSize returned and may be null.
         */
        protected abstract PreviewSize selectPreviewSize(@NonNull CameraInfo info, @Nullable PictureSize pictureSize);

        protected abstract PictureSize selectPictureSize(@NonNull CameraInfo info);

        /**
         * The flash mode the camera opens with: off where the camera has it.
         */
        protected String selectFlashMode(@NonNull CameraInfo info) {
            List<String> modes = info.getSupportedFlashModes();
            // Returns null when the camera lists no flash modes or has no off mode; onCameraOpened
            // then leaves the flash unset.
            return modes != null && modes.contains("off") ? "off" : null;
        }
    }

    /**
     * An opened or openable camera.
     */
    public interface CameraInfo {
        String getCameraId();

        /**
         * @return "FRONT_FACING" or "BACK_FACING"
         */
        String getFacing();

        int getSensorOrientation();

        int getDisplayOrientation();

        boolean isFocusSupported();

        boolean isFlashSupported();

        boolean isMeteringSupported();

        boolean isZoomSupported();

        float getMaxZoom();

        float getMinZoom();

        float getCurrentZoom();

        int getMaxExposureCompensation();

        int getMinExposureCompensation();

        int getExposureValue();

        List<PreviewSize> getSupportedPreviewSizes();

        List<PictureSize> getSupportedPictureSizes();

        List<String> getSupportedFlashModes();

        List<String> getSupportedFocusModes();

        PreviewSize getCurrentPreviewSize();

        PictureSize getCurrentPictureSize();

        String getCurrentFlashMode();

        String getCurrentFocusMode();

        AspectRatio getCurrentAspectRatio();
    }

    /**
     * A width to height ratio; toString names it for storage.
     */
    public interface AspectRatio {
        float value();
    }

    /**
     * The aspect ratios the camera offers.
     */
    public static final class AspectRatios implements AspectRatio {
        /**
         * The preview fills the camera layout.
         */
        public static final AspectRatios FULL_SCREEN = new AspectRatios("FULL_SCREEN", 0, 0);
        public static final AspectRatios RATIO_16_9 = new AspectRatios("RATIO_16_9", 16, 9);
        public static final AspectRatios RATIO_4_3 = new AspectRatios("RATIO_4_3", 4, 3);
        public static final AspectRatios RATIO_1_1 = new AspectRatios("RATIO_1_1", 1, 1);

        private final String name;
        private final int width;
        private final int height;

        private AspectRatios(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        /**
         * @return width / height; for FULL_SCREEN the screen's long side over its short side
         */
        @Override
        public float value() {
            // FULL_SCREEN is the only ratio with a height of 0. It reads the system display
            // metrics: on a 1080x2340 screen it gives 2340 / 1080, about 2.17, in both portrait
            // and landscape.
            if (height == 0) {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                return (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                        / Math.min(metrics.widthPixels, metrics.heightPixels);
            }
            // For example, RATIO_4_3 gives 4 / 3, about 1.33.
            return (float) width / height;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            // Equality looks only at width and height, not the subclass, so a PreviewSize and a
            // PictureSize of 1920x1080 are equal; applySizes relies on this comparison.
            return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
        }

        @Override
        public int hashCode() {
            // For example, 1920x1080 hashes to 1920 * 31 + 1080 = 60600.
            return width * 31 + height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class PreviewSize extends Size {
        public PreviewSize(int width, int height) {
            super(width, height);
        }
    }

    public static class PictureSize extends Size {
        public PictureSize(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Where the preview sits in the camera layout.
     */
    public static class PreviewParams {
        /**
         * Space above the preview in px.
         */
        public int previewMarginTop;
        /**
         * 0 centres the preview vertically, 1 puts it at the top (below the margin).
         */
        public int previewAlign;
        /**
         * New params start at 4:3 with no margin and centred alignment.
         */
        public AspectRatio aspectRatio = AspectRatios.RATIO_4_3;

        /**
         * A shallow copy: the aspect ratio object is shared, not copied.
         */
        PreviewParams copy() {
            PreviewParams params = new PreviewParams();
            params.previewMarginTop = previewMarginTop;
            params.previewAlign = previewAlign;
            params.aspectRatio = aspectRatio;
            return params;
        }
    }

    /**
     * A focus or metering area: a rect in camera space (-1000..1000) and its weight.
     */
    public static class Area {
        public final int weight;
        /**
         * The Rect passed in is stored as given, so later changes to that Rect show in the Area.
         */
        public final Rect rect;

        public Area(int weight, Rect rect) {
            this.weight = weight;
            this.rect = rect;
        }

        @Override
        public String toString() {
            return "Area{weight=" + weight + ", rect=" + rect + "}";
        }
    }

    /**
     * An installed program that may keep the camera from opening.
     */
    public static class SecurityProgram {
        private final String appName;
        private final Intent intent;
        private final int versionCode;
        private final String versionName;
        private final String packageName;
        private final String brand;
        private final String manufacturer;
        private final String type;
        private final String value;

        public SecurityProgram(String appName, Intent intent, int versionCode, String versionName, String packageName,
                               String brand, String manufacturer, String type, String value) {
            this.appName = appName;
            this.intent = intent;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.packageName = packageName;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.type = type;
            this.value = value;
        }

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * Opens the program, or the settings page where it can be managed.
         */
        public void launch(Activity activity) {
            // startActivity throws ActivityNotFoundException when nothing on the device handles
            // the intent.
            activity.startActivity(intent);
        }

        @Override
        public String toString() {
            return "SecurityProgram{" + appName + ", " + packageName + " " + versionName + "(" + versionCode + "), "
                    + brand + ", " + manufacturer + ", " + type + "=" + value + "}";
        }
    }

    /**
     * Receives the results of a camera2 capture.
     */
    public interface CaptureCallback {
    }

    /**
     * Told to the back-end's PreviewListeners along with preview frames.
     */
    public static class PreviewFrameInfo {
    }

    // endregion
}
