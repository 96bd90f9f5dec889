/*
 * Wraps another CameraInterface and keeps a string state for it, moving through IDLE, OPENING,
 * OPENED, PREPARED, STARTING_PREVIEW, PREVIEWING, FOCUSING, STOPPING_PREVIEW and CLOSING. The
 * constructor registers this object as the wrapped camera's error, state, preview and focus
 * listener, so backend events drive the state. Open, close, release, start and stop preview and
 * the preview-buffer toggles become CameraAction objects that are posted to the camera's handler,
 * queued in order and run one at a time by ActionExecutor once their state precondition holds, or
 * dropped after a timeout. Other calls go straight to the wrapped camera, a few only when the
 * state allows.
 */
package com.renvozo.library.camera.basecamera;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.focus.CameraDelegate;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class StateCamera implements CameraInterface, CameraInterface.FocusListener, CameraInterface.ErrorCallback,
        CameraInterface.CameraStateListener, CameraInterface.PreviewListener {
    /**
     * Pending actions in submission order; postAction appends on the handler thread, and
     * ActionExecutor runs and removes from the head.
     */
    private ArrayDeque<CameraAction> actionQueue = new ArrayDeque();
    /**
     * The wrapped backend; the constructor dereferences it at once, so it must be non-null.
     */
    private CameraInterface camera;
    /**
     * One executor per instance; its running flag keeps postAction from starting a second drain
     * loop while one is active.
     */
    private ActionExecutor executor = new ActionExecutor();
    /**
     * Starts at IDLE and is written only through changeState.
     */
    private volatile AtomicReference<String> stateRef = new AtomicReference("IDLE");

    /**
     * A queued camera operation: canExecute is its state precondition, execute does the work, and
     * createTime is taken when the public method builds it, before it reaches the handler.
     */
    private static abstract class CameraAction {
        private long createTime = System.currentTimeMillis();

        public abstract boolean canExecute();

        public abstract void execute();

        public CameraAction() {
        }

        public boolean isTimeout() {
            // Age counts from creation, not from reaching the head, so an action stuck behind
            // others for over a second is dropped the first time its precondition fails. Example:
            // created at t=0 and checked at t=1200 with canExecute false, 1200 > 1000, so it is
            // removed without running.
            return System.currentTimeMillis() - this.createTime > 1000;
        }
    }

    // Runs the queued actions in order on the camera handler, re-posting itself until the queue is empty.
    private class ActionExecutor implements Runnable {
        /**
         * Set true when postAction starts a drain, and false once the queue empties or no handler
         * is left.
         */
        private volatile AtomicBoolean running;

        private ActionExecutor() {
            this.running = new AtomicBoolean(false);
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                boolean canExecute = false;
                // Only the head is examined, so a blocked head holds back every later action even
                // if their own preconditions already hold.
                final CameraAction action = (CameraAction) StateCamera.this.actionQueue.peek();
                if (action != null) {
                    canExecute = action.canExecute();
                    if (DebugLog.isEnabled() && canExecute) {
                        DebugLog.logDebug("StateCamera", "check camera action:" + action.toString() + " enabled is " + canExecute);
                    }
                    if (canExecute) {
                        action.execute();
                        // Skips removal when the action is no longer queued, for example after
                        // clearActions, since removeFirst on an empty ArrayDeque throws.
                        if (StateCamera.this.actionQueue.contains(action)) {
                            StateCamera.this.actionQueue.removeFirst();
                        }
                    } else if (action.isTimeout()) {
                        if (DebugLog.isEnabled()) {
                            DebugLog.logErrorNow("StateCamera", "Action[" + action + "] timeout.");
                        }
                        if (StateCamera.this.actionQueue.contains(action)) {
                            StateCamera.this.actionQueue.removeFirst();
                        }
                    }
                }
                Handler handler = StateCamera.this.getHandler();
                // While anything is queued the executor re-posts itself, so a blocked head is
                // polled once per handler pass until it runs or times out.
                if (handler == null || StateCamera.this.actionQueue.isEmpty()) {
                    this.running.set(false);
                } else {
                    handler.post(this);
                }
                if (DebugLog.isEnabled() && canExecute) {
                    DebugLog.logDebug("StateCamera", "run ActionExecutor action name:" + action + " cost time:" + (System.currentTimeMillis() - start));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The failed action is dropped so that the ones behind it still run.
                StateCamera.this.actionQueue.pollFirst();
                Handler handler = StateCamera.this.getHandler();
                if (handler == null || StateCamera.this.actionQueue.isEmpty()) {
                    this.running.set(false);
                } else {
                    handler.post(this);
                }
            }
        }
    }

    /**
     * Registering as all four listeners makes the state follow the backend; without it only the
     * actions' own changeState calls would move it.
     */
    public StateCamera(CameraInterface camera) {
        this.camera = camera;
        this.camera.addErrorCallback(this);
        this.camera.addStateListener(this);
        this.camera.addPreviewListener(this);
        this.camera.addFocusListener(this);
    }

    /**
     * True in the seven listed states; IDLE, OPENING and CLOSING count as inactive.
     */
    public synchronized boolean isCameraActive() {
        return isInAnyState("OPENED", "PREPARED", "STARTING_PREVIEW", "PREVIEWING", "CAPTURING", "FOCUSING", "STOPPING_PREVIEW");
    }

    /**
     * Leaves out the opening, starting, stopping, capturing and closing states.
     */
    public synchronized boolean isCameraReadyForSettings() {
        return isInAnyState("OPENED", "PREPARED", "PREVIEWING", "FOCUSING");
    }

    public synchronized boolean isBusy() {
        return isInAnyState("OPENING", "STARTING_PREVIEW", "STOPPING_PREVIEW", "CAPTURING", "CLOSING");
    }

    public synchronized boolean isPreviewRunning() {
        return isPreviewingState();
    }

    /**
     * FOCUSING counts as previewing because onFocusStart enters it only from PREVIEWING; several
     * checks here delegate to this one.
     */
    public synchronized boolean isPreviewingState() {
        return isInAnyState("PREVIEWING", "FOCUSING");
    }

    public synchronized boolean isPreviewAvailable() {
        return isPreviewingState();
    }

    private synchronized boolean hasActivePreview() {
        return isPreviewingState();
    }

    private synchronized boolean hasActivePreviewOrFocus() {
        return isPreviewingState();
    }

    /**
     * Opening is allowed only from IDLE, and openCamera itself does not
     * consult it.
     */
    public synchronized boolean canOpenCamera() {
        return isInAnyState("IDLE");
    }

    /**
     * Used as the close action's precondition: a close queued during OPENING waits for OPENED,
     * while one queued in IDLE times out after a second.
     */
    public synchronized boolean canCloseCamera() {
        return isNotInAnyState("IDLE", "OPENING", "CLOSING");
    }

    /**
     * Only PREPARED, which onCameraPrepared, a failed start and a completed stop set.
     */
    public synchronized boolean canStartPreview() {
        return isInAnyState("PREPARED");
    }

    public synchronized boolean canStopPreview() {
        return isPreviewingState();
    }

    /**
     * A surface is accepted in any state after opening completes and before closing begins.
     */
    public synchronized boolean canSetPreviewSurface() {
        return isNotInAnyState("IDLE", "OPENING", "CLOSING");
    }

    public synchronized boolean canRestartPreview() {
        return isInAnyState("OPENED", "PREPARED") || isPreviewingState();
    }

    public String getCurrentState() {
        return (String) this.stateRef.get();
    }

    /**
     * Sole writer of stateRef; it accepts any target, so callers decide which transitions are
     * allowed.
     */
    private void changeState(String newState) {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("StateCamera", "Camera state change from " + ((String) this.stateRef.get()) + " to " + newState);
        }
        this.stateRef.set(newState);
    }

    /**
     * The enqueue is itself posted, so the deque changes on the handler thread; with no handler
     * the action is not queued at all.
     */
    private void postAction(CameraAction action) {
        final CameraAction cameraAction = action;
        Handler handler = getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("StateCamera", "addCameraAction :" + cameraAction.toString());
                    }
                    StateCamera.this.actionQueue.add(cameraAction);
                    // With no drain active, the executor runs inline inside this runnable, so the
                    // new action may execute in the same handler pass.
                    if (!StateCamera.this.executor.running.get()) {
                        StateCamera.this.executor.running.set(true);
                        StateCamera.this.executor.run();
                    }
                }
            });
        }
    }

    /**
     * Takes no lock and reads stateRef on each comparison; with no arguments it returns true.
     */
    public boolean isNotInAnyState(String... states) {
        for (String state : states) {
            if (state.equals(this.stateRef.get())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for no arguments; like isNotInAnyState it takes no lock.
     */
    public boolean isInAnyState(String... states) {
        for (String state : states) {
            if (((String) this.stateRef.get()).equals(state)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void onFocusStart() {
        // A focus start in any other state leaves the state unchanged.
        if ("PREVIEWING".equals(this.stateRef.get())) {
            changeState("FOCUSING");
        }
    }

    @Override
    public synchronized void onFocusSuccess() {
        // Any of the three focus end events returns to PREVIEWING; a repeated event finds
        // PREVIEWING already set and does nothing.
        if ("FOCUSING".equals(this.stateRef.get())) {
            changeState("PREVIEWING");
        }
    }

    @Override
    public synchronized void onFocusFailed() {
        if ("FOCUSING".equals(this.stateRef.get())) {
            changeState("PREVIEWING");
        }
    }

    @Override
    public synchronized void onAutoFocusComplete() {
        if ("FOCUSING".equals(this.stateRef.get())) {
            changeState("PREVIEWING");
        }
    }

    @Override
    public void onCameraReady() {
        // Only PREPARED steps back to OPENED; any other state is kept and, with logging enabled, a
        // warning is written.
        if (isInAnyState("PREPARED")) {
            changeState("OPENED");
        } else if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow("StateCamera", "try to back to opened,but current state is " + ((String) this.stateRef.get()));
        }
    }

    @Override
    public void cancelAutoFocus() {
        if (this.camera != null) {
            this.camera.cancelAutoFocus();
        }
    }

    @Override
    public synchronized void setDisplayOrientation(int displayOrientation) {
        // Ignored while IDLE, OPENING or CLOSING.
        if (isCameraActive()) {
            this.camera.setDisplayOrientation(displayOrientation);
        }
    }

    @Override
    @SuppressLint({"WrongThread"})
    public synchronized void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (canSetPreviewSurface()) {
            this.camera.setPreviewTexture(surfaceTexture);
            // Clearing the surface while PREPARED drops back to OPENED, so a queued startPreview
            // waits until onCameraPrepared fires again; while PREVIEWING the state is kept.
            if (surfaceTexture == null && isInAnyState("PREPARED")) {
                changeState("OPENED");
            }
        }
    }

    @Override
    @SuppressLint({"WrongThread"})
    public synchronized void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (canSetPreviewSurface()) {
            this.camera.setPreviewDisplay(surfaceHolder);
            if (surfaceHolder == null && isInAnyState("PREPARED")) {
                changeState("OPENED");
            }
        }
    }

    @Override
    public synchronized void onPreviewFrameInfo(MTCamera.PreviewFrameInfo previewFrameInfo) {
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize) {
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.PictureSize pictureSize) {
    }

    /**
     * Listeners go to the wrapped camera rather than being kept here, so they receive its events
     * alongside this instance.
     */
    @Override
    public synchronized void addFocusListener(FocusListener focusListener) {
        this.camera.addFocusListener(focusListener);
    }

    @Override
    public synchronized void addErrorCallback(ErrorCallback errorCallback) {
        this.camera.addErrorCallback(errorCallback);
    }

    @Override
    public synchronized void addStateListener(CameraStateListener cameraStateListener) {
        this.camera.addStateListener(cameraStateListener);
    }

    @Override
    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.camera.setPreviewCallback(previewCallback);
    }

    @Override
    public void addWorkerCallback(WorkerCallback workerCallback) {
        this.camera.addWorkerCallback(workerCallback);
    }

    @Override
    public synchronized void addPreviewListener(PreviewListener previewListener) {
        this.camera.addPreviewListener(previewListener);
    }

    @Override
    public synchronized void onCameraClosed(CameraInterface camera) {
        // Closing returns to IDLE from any state, so queued preview actions then wait and time
        // out.
        changeState("IDLE");
    }

    @Override
    public synchronized void onCameraOpened(CameraInterface camera, @NonNull MTCamera.CameraInfo cameraInfo) {
        changeState("OPENED");
    }

    @Override
    public synchronized void onCameraError(CameraInterface camera, @NonNull String message) {
        // An error also resets to IDLE whatever the current state.
        changeState("IDLE");
    }

    @Override
    public synchronized void openCamera(final String cameraId, final long id) {
        // Its precondition is always true, so it runs as soon as it reaches the head; OPENING is
        // set before delegating so a close queued behind it waits.
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public void execute() {
                StateCamera.this.changeState("OPENING");
                StateCamera.this.camera.openCamera(cameraId, id);
            }

            @Override
            public String toString() {
                return "Open Camera";
            }
        });
    }

    @Override
    public void cancelCapture() {
        if (this.camera != null) {
            this.camera.cancelCapture();
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        this.camera.setFlashMode(flashMode);
    }

    @Override
    public synchronized void onCameraPaused(CameraInterface camera) {
    }

    @Override
    public synchronized void onCameraPrepared(CameraInterface camera) {
        // Sets PREPARED from any state, which unblocks a queued start preview action.
        changeState("PREPARED");
    }

    @Override
    public boolean removePreviewCallback(PreviewCallback previewCallback) {
        return this.camera.removePreviewCallback(previewCallback);
    }

    @Override
    public Handler getHandler() {
        return this.camera.getHandler();
    }

    @Override
    public void setPictureOrientation(int pictureOrientation) {
        this.camera.setPictureOrientation(pictureOrientation);
    }

    @Override
    public synchronized void onPreviewStarted(CameraInterface camera) {
        // This and the preview listener's onPreviewStarted both set PREVIEWING, so whichever
        // arrives first moves the state.
        changeState("PREVIEWING");
    }

    @Override
    @Nullable
    public synchronized String getCameraId() {
        return this.camera.getCameraId();
    }

    @Override
    public synchronized void onPreviewStopping(CameraInterface camera) {
    }

    @Override
    public synchronized void onPreviewStopped(CameraInterface camera) {
        // A stop reported without a requested stop leaves the state unchanged; after one, it
        // returns to PREPARED, ready for another start.
        if ("STOPPING_PREVIEW".equals(this.stateRef.get())) {
            changeState("PREPARED");
        }
    }

    @Override
    @Nullable
    public synchronized String getCurrentFlashMode() {
        return this.camera.getCurrentFlashMode();
    }

    @Override
    public synchronized boolean isFlashSupported() {
        return this.camera.isFlashSupported();
    }

    @Override
    public synchronized boolean isFocusSupported() {
        return this.camera.isFocusSupported();
    }

    @Override
    public synchronized boolean isZoomSupported() {
        return this.camera.isZoomSupported();
    }

    @Override
    public synchronized boolean isVideoSupported() {
        return this.camera.isVideoSupported();
    }

    @Override
    public synchronized boolean isCameraOpened() {
        return this.camera.isCameraOpened();
    }

    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                // Waits for PREVIEWING or FOCUSING under the default one-second timeout.
                return StateCamera.this.hasActivePreview();
            }

            @Override
            public void execute() {
                StateCamera.this.camera.tryOpenPreviewCallbackWithBuffer();
            }
        });
    }

    @Override
    public void tryClosePreviewCallbackWithBuffer() {
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                // Same PREVIEWING or FOCUSING check as tryOpenPreviewCallbackWithBuffer.
                return StateCamera.this.hasActivePreviewOrFocus();
            }

            @Override
            public void execute() {
                StateCamera.this.camera.tryClosePreviewCallbackWithBuffer();
            }

            // Dropped at once when it cannot run.
            @Override
            public boolean isTimeout() {
                return true;
            }

            @Override
            public String toString() {
                return "tryClosePreviewCallbackWithBuffer";
            }
        });
    }

    @Override
    public synchronized void onError(String errId) {
        int errorType = -1;
        // hashCode picks the candidate id and equals confirms it, so any other string, a hash
        // collision included, falls to the default; errId must be non-null.
        switch (errId.hashCode()) {
            case -828967660:
                if (errId.equals("STOP_PREVIEW_ERROR")) {
                    errorType = 1;
                    break;
                }
                break;
            case 1357795668:
                if (errId.equals("START_PREVIEW_ERROR")) {
                    errorType = 0;
                    break;
                }
                break;
        }
        switch (errorType) {
            // A failed start returns to PREPARED so startPreview can run again, and a failed stop
            // returns to PREVIEWING so stopPreview can be retried.
            case 0:
                changeState("PREPARED");
                return;
            case 1:
                changeState("PREVIEWING");
                return;
            default:
                return;
        }
    }

    @Override
    public CameraDelegate getCameraDelegate() {
        return this.camera.getCameraDelegate();
    }

    @Override
    public int getCameraIndex() {
        return this.camera.getCameraIndex();
    }

    @Override
    public synchronized void closeCamera() {
        // Waits on canCloseCamera; CLOSING is set before delegating, and onCameraClosed later sets
        // IDLE.
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return StateCamera.this.canCloseCamera();
            }

            @Override
            public void execute() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("StateCamera", "Execute close camera action.");
                }
                StateCamera.this.changeState("CLOSING");
                StateCamera.this.camera.closeCamera();
            }

            @Override
            public String toString() {
                return "Close Camera";
            }
        });
    }

    @Override
    public synchronized void releaseCamera() {
        // No precondition and no state change, so it runs at the head in any state.
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public void execute() {
                StateCamera.this.camera.releaseCamera();
            }

            @Override
            public String toString() {
                return "Release Camera";
            }
        });
    }

    @Override
    public void startPreview() {
        // Example: openCamera and then startPreview are queued; the start stays at the head until
        // onCameraPrepared sets PREPARED, and is dropped if that takes more than a second from the
        // call.
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return StateCamera.this.canStartPreview();
            }

            @Override
            public void execute() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("StateCamera", "Execute start preview action.");
                }
                StateCamera.this.changeState("STARTING_PREVIEW");
                StateCamera.this.camera.startPreview();
            }

            @Override
            public String toString() {
                return "Start Preview";
            }
        });
    }

    @Override
    public synchronized void stopPreview() {
        postAction(new CameraAction() {
            @Override
            public boolean canExecute() {
                return StateCamera.this.canStopPreview();
            }

            @Override
            public void execute() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("StateCamera", "Execute stop preview action.");
                }
                // Checked again at execution time, so STOPPING_PREVIEW is set only while still
                // previewing; the camera's stopPreview is called either way.
                if (StateCamera.this.isPreviewingState()) {
                    StateCamera.this.changeState("STOPPING_PREVIEW");
                }
                StateCamera.this.camera.stopPreview();
            }

            @Override
            public String toString() {
                return "Stop Preview";
            }
        });
    }

    @Override
    public ParamSetter getParameterSetter() {
        return this.camera.getParameterSetter();
    }

    @Override
    public synchronized void onCaptureStarted() {
    }

    @Override
    public synchronized void onCaptureFinished() {
    }

    @Override
    public synchronized void onPreviewStarted() {
        changeState("PREVIEWING");
    }

    @Override
    public void onFocusWarning(@NonNull String message) {
    }

    @Override
    public void onWarning(@NonNull String message) {
    }

    /**
     * Drops every pending action and everything posted to the handler, including the executor's
     * re-post and postAction runnables not yet run, then clears running so the next postAction
     * starts a new drain. It needs a non-null handler.
     */
    public synchronized void clearActions() {
        this.actionQueue.clear();
        getHandler().removeCallbacksAndMessages(null);
        this.executor.running.set(false);
    }
}
