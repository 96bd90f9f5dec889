/*
 * Draws each incoming texture onto an on-screen window surface and tells registered listeners once
 * a frame with the expected geometry has been shown. The window surface is built only when both an
 * EGL core (attach) and a surface object (setSurface) are present, and is released by detach or by
 * destroySurface; these calls and process share the object's monitor. process may clear the
 * default framebuffer on early frames, places a full-screen viewport whose origin depends on the
 * session, builds a texture matrix from rotation and orientation, then draws and swaps. The inner
 * tracker keeps screen size, valid rect, the last recorded surface size and an update-request
 * flag, and decides each frame whether the first-frame callback fires. Firing it switches cropping
 * off again, so it fires once per setCropTextureForOutput(true).
 */
package com.renvozo.library.camera.component.preview;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.MainThread;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.Viewport;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.arch.input.output.OutputListener;
import com.renvozo.library.renderarch.arch.stage.RenderStage;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.WindowSurface;
import com.renvozo.library.renderarch.util.DeviceModels;
import com.renvozo.library.renderarch.util.FrameMatrixHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 屏幕OutputReceiver
 */
public class ScreenTextureOutputReceiver extends RenderStage {
    /**
     * Handed to WindowSurface on creation; destroySurface clears it only when given this same
     * instance.
     */
    private Object mSurface;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    /**
     * One-element array reused every frame because the drawer takes texture ids as an array.
     */
    private int[] mTextureIndex = new int[1];
    /**
     * Reset to 0 whenever a new window surface is made, so the clearing in process applies to the
     * first two frames of each surface.
     */
    private int mClearCount;

    private final Viewport mViewport = new Viewport();
    /**
     * setScreenSize swaps in a new instance instead of mutating this one, so a reader holding the
     * reference sees a matching width and height.
     */
    private volatile Size2 mScreenSize = new Size2();
    /**
     * Replaced on every process call by a matrix built from rotation and frame orientation.
     */
    private float[] mMatrix = ArchConstants.DEFAULT_TEX_MATRIX;
    /**
     * 设备方向
     */
    private int mRotation = 1;

    /**
     * Walked by index inside process, after the buffer swap.
     */
    private List<OutputListener> mOutPutTextureListenerList = new ArrayList<>();

    /**
     * Holds the state that decides when the first-frame callback may fire.
     */
    private final SurfaceStateTracker mSurfaceStateTracker = new SurfaceStateTracker();
    /**
     * Checked first in process; false makes every frame return false without drawing.
     */
    private volatile boolean mEnable = true;

    /**
     * 更新mViewPort
     */
    private void updateViewport(boolean drawTexture, RectF validSize) {
        // Local copy so width and height come from one Size2 even if setScreenSize replaces the
        // field meanwhile.
        Size2 screenSize = mScreenSize;
        if (drawTexture) {
            mViewport.x = 0;
            mViewport.y = 0;
        } else {
            // The viewport is shifted so the valid rect lands at the origin; with (1 - bottom) the
            // gap below the rect is measured from GL's bottom-left origin. Example: left 0.1,
            // bottom 0.9, screen 1080x1920 gives x = -108, y = -192.
            mViewport.x = -Math.round(validSize.left * screenSize.width);
            mViewport.y = -Math.round((1 - validSize.bottom) * screenSize.height);
        }

        // Size is the full screen in both branches; only the origin moves.
        mViewport.width = screenSize.width;
        mViewport.height = screenSize.height;

    }

    /**
     * 更新TransformMatrix
     */
    private void updateTransformMatrix(int orientation) {
        // Rebuilt every frame from the current mRotation and the session's orientation.
        mMatrix = FrameMatrixHelper.getDeviceMatrix(mRotation, orientation);
    }

    /**
     * 初始化WindowSurface
     */
    private void tryInitWindowSurface() {
        // Whichever of attach and setSurface arrives second is the one that creates the window
        // surface.
        if (mSurface != null && mEglCore != null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]tryIniWindowSurface");
            }
            // An existing window surface is kept, so a new surface object takes effect only after
            // the old one is released.
            if (mWindowSurface == null) {
                mWindowSurface = new WindowSurface(mEglCore, mSurface, false);
                // The tracker keeps its own reference to read the surface size for aspect checks.
                mSurfaceStateTracker.setOutputWindowSurface(mWindowSurface);
                // Made current so the following GL calls, including the clears in process, target
                // this window.
                mWindowSurface.makeCurrent();
                mClearCount = 0;
            }
            if(DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver"
                        , "[LifeCycle] preview prepare end prepare preview step(3/4)");
            }
        } else {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]tryIniWindowSurface but not all params ready");
            }
        }
    }


    private void notifyOutputListeners() {
        // Cropping is switched off before the callbacks, so later frames fail checkFrameReady
        // until cropping is requested again.
        setCropTextureForOutput(false);
        for (int i = 0, count = mOutPutTextureListenerList.size(); i < count; i++) {
            mOutPutTextureListenerList.get(i).onFirstFrameRendered();
        }
    }

    @Override
    public void detach() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]onReleaseGLContext");
        }
        // Same monitor as the synchronized process, so the surface cannot be released in the
        // middle of a draw.
        synchronized (this) {
            if (mWindowSurface != null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]onReleaseGLContext release surface success stop preview step(3/4)");
                }
                mWindowSurface.release();
                mWindowSurface = null;
            }
            // With no EGL core, a later setSurface cannot create a window surface until attach is
            // called again.
            mEglCore = null;
        }
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public void setScreenSize(int width, int height) {
        mScreenSize = new Size2(width, height);
        // The tracker copies the values into its own Size2 under its write lock.
        mSurfaceStateTracker.setScreenSize(mScreenSize);
    }

    /**
     * 更新有效区域
     */
    public void setValidRect(RectF validRect) {
        mSurfaceStateTracker.setValidRect(validRect);
    }

    public void addOutputListener(OutputListener listener) {
        mOutPutTextureListenerList.add(listener);
    }

    @Override
    public void attach(EglCore eglCore) {
        // Locked together with setSurface and process so the null checks in tryInitWindowSurface
        // see a stable pair.
        synchronized (this) {
            mEglCore = eglCore;
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]onPrepareGLContext"
                        + " eglCore:" + (mEglCore != null)
                        + ",surface:" + (mSurface != null));
            }
            tryInitWindowSurface();
        }
    }

    public void setSurface(Object surface) {
        synchronized (this) {
            mSurface = surface;
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]onPrepareGLContext"
                        + " eglCore:" + (mEglCore != null)
                        + ",surface:" + (mSurface != null));
            }
            tryInitWindowSurface();
        }
    }

    @MainThread
    public void destroySurface(Object surface, boolean surfaceDestroyed) {
        synchronized (this) {
            // When the surface is not actually destroyed, the existing window surface is kept.
            if (surfaceDestroyed) {
                if (mWindowSurface != null) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("ScreenTextureOutputReceiver", "[LifeCycle]onDestroySurface release surface success ， stop preview step(3/4)");
                    }
                    mWindowSurface.release();
                    mWindowSurface = null;
                }
            }
            // Identity check so a late destroy for an older surface does not drop a newer one; the
            // recorded size is then reset to 0x0, so any nonzero window size afterwards counts as
            // a change.
            if (mSurface == surface) {
                mSurface = null;
            }
            //在Surface销毁时，清理
            mSurfaceStateTracker.resetTextureSize();
        }
    }

    /**
     * 设置是否对纹理进行裁剪后再输出
     */
    void setCropTextureForOutput(boolean cropForOutput) {
        // true arms the first-frame callback; notifyOutputListeners sets it back to false.
        mSurfaceStateTracker.setCropTextureForOutput(cropForOutput);
    }

    @Override
    public synchronized boolean process(RenderFrame renderFrame, RenderSession arg, int inputTexture) {
        if (!mEnable) {
            return false;
        }

        // Without a window surface nothing is drawn and the frame reports false.
        if (mWindowSurface == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "onOutPutTexture: mDisplaySurface is null!");
            }
            return false;
        }

        // Decided before drawing, but listeners are called only after swapBuffers, so they run
        // once the frame is presented.
        boolean sendFirstFrameCallback = mSurfaceStateTracker.checkFrameReady(arg);

        // Clearing happens only when this device-model check passes; otherwise mClearCount stays
        // put and no clear is done.
        boolean clearSupported = DeviceModels.isNexusModel(true);
        // 前两帧先清空屏幕
        boolean needClear = mClearCount < 2 && clearSupported;

        if (needClear) {
            // Binding 0 selects the window's default framebuffer, so the clear hits the screen
            // rather than an offscreen target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mClearCount++;
        }

        // arg.rendering picks a zero origin; otherwise the origin is offset by arg.viewport.
        updateViewport(arg.rendering, arg.viewport);

        //绘制到屏幕
        mViewport.apply();
        updateTransformMatrix(arg.orientation);
        final float[] matrix = mMatrix;
        mTextureIndex[0] = inputTexture;

        // Draws with the fixed MVP matrix and this frame's texture matrix.
        renderFrame.getDrawer().draw(ArchConstants.VERTEX_BUFFER, ArchConstants.TEXTURE_BUFFER, mTextureIndex,
                GLES20.GL_TEXTURE_2D, 0, ArchConstants.DEFAULT_MVP_MATRIX, matrix);

        //交换缓冲数据
        mWindowSurface.swapBuffers();


        if (sendFirstFrameCallback) {
            notifyOutputListeners();
        }

        // true means the texture was drawn and swapped to the window.
        return true;

    }


    public void setUpdateSurfaceRequested(boolean requested){
        // Setting true makes checkFrameReady wait for a surface of new size and matching aspect
        // before the callback can fire.
        mSurfaceStateTracker.setUpdateRequested(requested);
    }

    /**
     * Non-static so checkFrameReady can read the outer window surface when recording its size.
     */
    private class SurfaceStateTracker {

        private WindowSurface mWindowSurface;
        private volatile boolean mCropTextureForOutput;
        /**
         * Each shared value has its own read-write lock: crop flag, screen size and valid rect.
         */
        private ReadWriteLock mCropLock = new ReentrantReadWriteLock();

        /**
         * 当前Surface尺寸
         */
        private final Size2 mCurrentSurfaceSize = new Size2();

        /**
         * 修改Surface尺寸的请求
         */
        private AtomicBoolean mUpdateSurfaceRequested = new AtomicBoolean(false);

        /**
         * 屏幕有效区域
         */
        private final RectF mValidRect = new RectF();

        /**
         * 屏幕尺寸
         */
        private final Size2 mScreenSize = new Size2();

        private ReadWriteLock mScreenSizeReadWriteLock = new ReentrantReadWriteLock();
        private ReadWriteLock mValidRectReadWriteLock = new ReentrantReadWriteLock();


        private void resetTextureSize() {
            mCurrentSurfaceSize.set(0, 0);
        }

        public void setValidRect(RectF rectF) {
            mValidRectReadWriteLock.writeLock().lock();
            mValidRect.set(rectF);
            mValidRectReadWriteLock.writeLock().unlock();
        }

        public void setScreenSize(Size2 screenSize) {
            mScreenSizeReadWriteLock.writeLock().lock();
            mScreenSize.set(screenSize);
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "setScreenSize,size:" + screenSize);
            }
            mScreenSizeReadWriteLock.writeLock().unlock();
        }

        public void setOutputWindowSurface(WindowSurface windowSurface) {
            mWindowSurface = windowSurface;
        }

        public void setCropTextureForOutput(boolean cropForOutput) {
            mCropLock.writeLock().lock();
            mCropTextureForOutput = cropForOutput;
            mCropLock.writeLock().unlock();
        }

        /**
         * With no pending update the result is just the crop flag. With one pending, the surface
         * must have changed size since it was last recorded and match the expected geometry; only
         * then is the request cleared and the new size recorded, otherwise the result is false.
         */
        public boolean checkFrameReady(RenderSession arg) {
            boolean match = true;
            //满足分辨率吻合的条件，才通知回调
            if (isUpdateRequested()) {// 先判断当前Surface尺寸是否ok
                float surfaceAspect = getSurfaceAspectRatio();
                //NOTE：只有当Surface的尺寸准备好了才通知
                if (surfaceAspect > 0 && isTextureDesired(arg.surface.getWidth(), arg.surface.getHeight(), arg.rendering, arg.viewport, surfaceAspect)) {
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("ScreenTextureOutputReceiver", "Ready to notify first frame callback, int the case of surfaceView size changed");
                    }
                    setUpdateRequested(false);
                    // Recording this size makes the next pending request wait until the window
                    // size changes again.
                    mCurrentSurfaceSize.set(ScreenTextureOutputReceiver.this.mWindowSurface.getWidth(), ScreenTextureOutputReceiver.this.mWindowSurface.getHeight());
                    if (DebugLog.isEnabled()) {
                        DebugLog.logDebug("ScreenTextureOutputReceiver", "set mCurrentSurfaceSize,width:" + ScreenTextureOutputReceiver.this.mWindowSurface.getWidth() + ",height:" + ScreenTextureOutputReceiver.this.mWindowSurface.getHeight());
                    }

                } else {
                    match = false;
                }
            }

            return match && isCropTextureForOutput();
        }

        /**
         * When rendering, texture and surface aspects must each be within 0.1 of the screen's;
         * otherwise the texture aspect must match and the session viewport must equal the valid
         * rect exactly. Example: screen 1080x1920 gives 1.778; texture 720x1280 gives 1.778 and
         * passes; 1080x1440 gives 1.333 and fails.
         */
        private boolean isTextureDesired(int width, int height, boolean rendering, RectF viewPort, float surfaceAspect) {
            Size2 screenSize = getScreenSize();
            RectF validSize = getValidRect();
            float screenAspect = computeAspectRatio(screenSize.width, screenSize.height);
            float textureAspect = computeAspectRatio(width, height);
            boolean isDesired;
            if (rendering) {
                isDesired = Math.abs(screenAspect - textureAspect) <= 0.1 && Math.abs(screenAspect - surfaceAspect) <= 0.1;
            } else {
                isDesired = Math.abs(screenAspect - textureAspect) <= 0.1 && validSize.equals(viewPort);
            }
            if (!isDesired) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ScreenTextureOutputReceiver", "The texture is not desired,textureSize:" +
                            width + "x" + height + ",isCropTextureForOutput:" + rendering + ",validRect:" + validSize +
                            ",currentValidRect:" + viewPort);
                }
            }
            return isDesired;
        }

        private boolean isCropTextureForOutput() {
            // Read under the read lock so it pairs with setCropTextureForOutput's write lock.
            mCropLock.readLock().lock();
            try {
                return mCropTextureForOutput;
            } finally {
                mCropLock.readLock().unlock();
            }
        }

        /**
         * 当前surface的宽高比
         *
         * @return 当surfaceSize没有准备好时，恒返回-1
         */
        private float getSurfaceAspectRatio() {
            // -1 fails the surfaceAspect > 0 test in checkFrameReady, so the request stays
            // pending.
            if (mWindowSurface == null) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ScreenTextureOutputReceiver", "SurfaceView surface size changed or not yet,mWindowSurface is null");
                }
                return -1;
            }
            // If these equal the recorded size the surface has not changed yet, and -1 is returned
            // to put off the callback.
            int width = mWindowSurface.getWidth();
            int height = mWindowSurface.getHeight();
            //NOTE: 若surface的尺寸还未更新完成，我们需要延迟通知分辨率
            if (mCurrentSurfaceSize.isEqual(width, height)) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logWarningNow("ScreenTextureOutputReceiver", "SurfaceView surface size changed or not yet,surfaceSize:" +
                            width + "x" + height + ",currentSurfaceSize:" + mCurrentSurfaceSize.width + "x" + mCurrentSurfaceSize.height);
                }
                return -1;
            }
            return computeAspectRatio(width, height);
        }

        private boolean isUpdateRequested() {
            return mUpdateSurfaceRequested.get();
        }

        private Size2 getScreenSize() {
            try {
                mScreenSizeReadWriteLock.readLock().lock();
                return mScreenSize;
            } finally {
                mScreenSizeReadWriteLock.readLock().unlock();
            }
        }

        private RectF getValidRect() {
            try {
                mValidRectReadWriteLock.readLock().lock();
                return mValidRect;
            } finally {
                mValidRectReadWriteLock.readLock().unlock();
            }
        }


        /**
         * Always the long side over the short side, so 1920x1080 and 1080x1920 both give 1.778; a
         * 0x0 size yields NaN, which fails every comparison that follows.
         */
        private float computeAspectRatio(int x, int y) {
            if (x >= y) {
                return x / (float) y;
            }
            return y / (float) x;
        }

        public void setUpdateRequested(boolean requested) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug("ScreenTextureOutputReceiver", "modifyUpdateSurfaceStatus,isRequestUpdateSurface:" + requested);
            }
            // Atomic so the render thread and the caller see the same flag without taking a lock.
            mUpdateSurfaceRequested.set(requested);
        }
    }

    @Override
    public boolean isEnabled() {
        // Has the side effect of making the window surface current; the result of makeCurrent is
        // returned, and false when no surface exists.
        if (mWindowSurface != null) {
            return mWindowSurface.makeCurrent();
        }
        return false;
    }

    @Override
    public String getName() {
        return "ScreenTextureOutputReceiver";
    }

    public void setEnabled(boolean enabled) {
        // Read at the start of each process call through the volatile field.
        mEnable = enabled;
    }
}
