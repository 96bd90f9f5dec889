/*
 * Feeds camera frames into a video encoder's input surface as one render stage. The constructor
 * builds a VideoEncoder whose prepare callback stores its input Surface and video size, and whose
 * start and stop callbacks toggle recording and add or remove this stage on the camera input.
 * attach wraps that Surface in an EGL window surface. process then times each frame relative to
 * the first, may remap or drop it, draws it rotated and mirrored with an optional watermark, and
 * swaps buffers to hand it over. setCameraInput must come before start, and attach must come after
 * a successful prepare.
 */
package com.renvozo.library.camera.component.videorecorder.encoder;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.view.Surface;

import com.renvozo.library.camera.component.videorecorder.timestamp.TimeStamper;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.TextureDrawer;
import com.renvozo.library.renderarch.arch.frame.WaterMarkInfo;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.stage.RenderStage;
import com.renvozo.library.renderarch.gles.EglCore;
import com.renvozo.library.renderarch.gles.WindowSurface;
import com.renvozo.library.renderarch.util.GlUtils;

@TargetApi(18)
public class EncodeTextureOutputReceiver extends RenderStage {
    private boolean mirrored;
    /**
     * Target rotation in degrees, compared with each frame's rotation in drawTexture; multiples of
     * 90 are expected because the difference is divided by 90 to index the rotated coordinates.
     */
    private int rotation = 90;
    /**
     * Volatile so a write made on one thread is seen by any other; set by the encoder state
     * callback and read by isEnabled and renderToTexture.
     */
    private volatile boolean recording;
    private boolean paused = false;
    /**
     * Start trim in nanoseconds: frames whose mapped time falls below it are skipped, and later
     * times are shifted down by it.
     */
    private long timeOffsetNs = 0;
    private VideoEncoder encoder;
    private WindowSurface eglSurface;
    private Surface surface;
    private Size2 encodeSize;
    /**
     * -1 means no frame seen yet; it is reset on each start so every recording begins at zero.
     */
    private long firstTimestamp = -1;
    /**
     * Mapped time of the last encoded frame, used to drop frames closer than frameIntervalNs.
     */
    private float lastTimestamp;
    private float frameIntervalNs;
    private TimeStamper frameTimer;
    private WaterMarkInfo watermark;
    private WaterMarkSprite waterMarkSprite;
    private boolean watermarkEnabled = false;
    /**
     * Set when the sprite must be rebuilt on the render thread from the current watermark.
     */
    private boolean watermarkPending;
    private CameraInput cameraInput;
    private float recordSpeed = 1.0f;
    /**
     * Offscreen copy made by renderToTexture; textureReady marks that it holds a frame not yet
     * encoded.
     */
    private int textureId = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;
    private int framebufferId = 0;
    private boolean textureReady = false;

    @TargetApi(18)
    public EncodeTextureOutputReceiver() {
        initEncoder();
    }

    /**
     * Draws into framebuffer 0, the current encoder window surface. For example, rotation 90 with
     * a frame rotation of 270 gives (90 - 270 + 360) % 360 = 180, so index 2 of the rotated
     * coordinates.
     */
    private void drawTexture(TextureDrawer drawer, boolean isFlip, int textureId, int targetWidth, int targetHeight,
                             int rotation, int currentRotation) {
        GLES20.glViewport(0, 0, targetWidth, targetHeight);
        float[] texCoords = isFlip ? ArchConstants.FLIPPED_TEXTURE_COORDS : ArchConstants.TEXTURE_COORDS;
        int[] textureArray = new int[]{textureId};
        int rotationIndex = ((rotation - currentRotation) + 360) % 360;
        drawer.draw(ArchConstants.VERTEX_BUFFER,
                ArchConstants.INDEX_BUFFER,
                textureArray,
                GLES20.GL_TEXTURE_2D,
                0,
                texCoords,
                ArchConstants.ROTATED_TEXTURE_COORDS[rotationIndex / 90]);
    }

    private void initEncoder() {
        encoder = new VideoEncoder();
        encoder.initialize();
        encoder.setEnabled(true);
        encoder.setRecordListener(new VideoEncoder.RecordListener() {
            @Override
            public void onRecordPrepare(int result) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("EncodeTextureOutputReceiver", "onRecordPrepare");
                }
                // Only a zero result stores the surface and size; otherwise surface stays null and
                // the start and stop callbacks return early.
                if (result == 0) {
                    surface = encoder.getInputSurface();
                    encodeSize = encoder.getVideoSize();
                }
            }

            @Override
            public void onRecordProgress(long progress, long duration) {
            }

            @Override
            public void onRecordFinish() {
            }

            @Override
            public void onRecordStart(int result) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("EncodeTextureOutputReceiver", "onRecordStart");
                }
            }

            @Override
            public void onRecordStop(int result) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("EncodeTextureOutputReceiver", "onRecordStop");
                }
            }
        });
        encoder.setStateListener(new VideoEncoder.StateListener() {
            @Override
            public void onVideoShouldStart() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("EncodeTextureOutputReceiver", "onVideoShouldStart");
                }
                if (surface == null) {
                    return;
                }
                EncodeTextureOutputReceiver.this.firstTimestamp = -1;
                recording = true;
                // Needs cameraInput to have been set, or this throws.
                cameraInput.addOutputReceiver(EncodeTextureOutputReceiver.this);

                int fps = encoder.getFrameRate();
                // A non-positive frame rate falls back to 24 fps.
                if (fps <= 0) {
                    fps = 24;
                }
                // Example: 30 fps gives 1/30 * 1e9 ≈ 33,333,333 ns between kept frames.
                frameIntervalNs = 1.0f / fps * 1000000000;
                // Starting one interval plus one below zero makes the first frame's gap (t + 1 +
                // interval) at least one interval, so it is never dropped.
                lastTimestamp = -1 - frameIntervalNs;
            }

            @Override
            public void onVideoShouldStop() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug("EncodeTextureOutputReceiver", "onVideoShouldStop");
                }
                if (surface == null) {
                    return;
                }
                recording = false;
                cameraInput.removeOutputReceiver(EncodeTextureOutputReceiver.this);
            }
        });
    }

    /**
     * GL deletes need the context current; zeroing the sizes forces renderToTexture to reallocate.
     */
    private void releaseFramebuffer() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        textureWidth = 0;
        textureHeight = 0;
        textureReady = false;
    }

    /**
     * The old sprite is released before rebuilding; create returns null for incomplete info, which
     * then suppresses drawing.
     */
    private void updateWatermark() {
        if (watermarkPending) {
            watermarkPending = false;
            if (waterMarkSprite != null) {
                waterMarkSprite.release();
                waterMarkSprite = null;
            }
            waterMarkSprite = WaterMarkSprite.create(watermark);
        }
    }

    @Override
    public String getName() {
        return "EncodeTextureOutputReceiver";
    }

    /**
     * Frees owned GL objects before the window surface they were made for; assumes attach ran.
     */
    @Override
    public void detach() {
        DebugLog.logDebug("EncodeTextureOutputReceiver", "onReleaseGLContext");
        releaseFramebuffer();
        if (waterMarkSprite != null) {
            waterMarkSprite.release();
            waterMarkSprite = null;
        }
        eglSurface.release();
        eglSurface = null;
    }

    public VideoEncoder getEncoder() {
        return this.encoder;
    }

    /**
     * Values at or below 0.00001, including zero and negatives, are logged and ignored, keeping
     * the previous speed used as a divisor in process.
     */
    public void setRecordSpeed(float recordSpeed) {
        if (!(recordSpeed <= 0.00001f)) {
            this.recordSpeed = recordSpeed;
        } else {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("EncodeTextureOutputReceiver", "invalid record speed:" + recordSpeed);
            }
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Example: 500 ms becomes 500,000,000 ns.
     */
    public void setTimeOffsetMs(long timeOffsetMs) {
        timeOffsetNs = timeOffsetMs * 1000000L;
    }

    public void setTimeStamper(TimeStamper timeStamper) {
        this.frameTimer = timeStamper;
    }

    public void setWatermark(final WaterMarkInfo watermark) {
        DebugLog.logDebug("EncodeTextureOutputReceiver", "post setWaterMark");
        // Posted to the render engine's handler so the fields change on the thread that reads them
        // in process; the sprite itself is rebuilt lazily on the next draw.
        cameraInput.getRenderEngine().getHandler().post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug("EncodeTextureOutputReceiver", "setWaterMark: " + watermark);
                EncodeTextureOutputReceiver.this.watermarkPending = true;
                EncodeTextureOutputReceiver.this.watermark = watermark;
            }
        });
    }

    /**
     * Copies the given texture into an owned framebuffer texture so the next process call encodes
     * that copy instead of its own input.
     */
    public void renderToTexture(RenderFrame frame, int textureId, int width, int height) {
        if (!recording) {
            return;
        }
        int[] ids = new int[1];
        // Reallocates when nothing exists yet or the size changed.
        if (this.textureId == 0 || framebufferId == 0 || textureWidth != width || textureHeight != height) {
            releaseFramebuffer();
            textureWidth = width;
            textureHeight = height;
            GlUtils.allocateTexture2D(ids, textureWidth, textureHeight);
            this.textureId = ids[0];
            ids[0] = 0;
            GLES20.glGenFramebuffers(1, ids, 0);
            framebufferId = ids[0];
            ids[0] = 0;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, this.textureId, 0);
            // On an incomplete framebuffer nothing is drawn and textureReady stays false, so
            // process uses its passed texture.
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                if (DebugLog.isEnabled()) {
                    DebugLog.logErrorNow("EncodeTextureOutputReceiver", "bind fbo error");
                }
                return;
            }
        }

        // Reuses the scratch array to hold the source texture for the draw.
        ids[0] = textureId;
        int[] textureIds = ids;
        TextureDrawer drawer = frame.getDrawer();
        drawer.draw(ArchConstants.VERTEX_BUFFER,
                ArchConstants.INDEX_BUFFER,
                textureIds,
                GLES20.GL_TEXTURE_2D,
                framebufferId,
                ArchConstants.TEXTURE_COORDS,
                ArchConstants.FBO_TEXTURE_COORDS);
        textureReady = true;
    }

    public void setCameraInput(CameraInput cameraInput) {
        this.cameraInput = cameraInput;
    }

    @Override
    public void attach(EglCore eglCore) {
        // Uses the Surface stored by onRecordPrepare.
        eglSurface = new WindowSurface(eglCore, surface, false);
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug("EncodeTextureOutputReceiver",
                    "[EGLLifecycle] Surface mVideoWindowSurface create:" + eglSurface);
        }
        eglSurface.makeCurrent();
        // Forces the watermark sprite to be recreated in this new context.
        watermarkPending = true;
    }

    public void setWatermarkEnabled(boolean watermarkEnabled) {
        this.watermarkEnabled = watermarkEnabled;
    }

    @Override
    public boolean process(RenderFrame frame, RenderSession session, int textureId) {
        // Returning true consumes the frame without encoding it.
        if (paused) {
            return true;
        }
        long timestamp = session.endTime;
        if (timestamp < 0) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow("EncodeTextureOutputReceiver", "invalid surface texture timestamp");
            }
            return false;
        }

        if (firstTimestamp < 0) {
            firstTimestamp = timestamp;
        }

        // Example with recordSpeed 2 and no timer: a frame 100 ms after the first gives
        // 100,000,000 ns, mapped to 50,000,000 ns; realTimestamp keeps the unmapped value.
        long deltaTimestamp = timestamp - firstTimestamp;
        long realTimestamp = deltaTimestamp;
        if (frameTimer != null) {
            // Frames the timer rejects are skipped without notifying the encoder.
            if (!frameTimer.shouldWrite(deltaTimestamp)) {
                return true;
            }
            deltaTimestamp = frameTimer.mapTimestamp(deltaTimestamp);
        } else {
            deltaTimestamp = (long) (deltaTimestamp / recordSpeed);
        }
        if (deltaTimestamp < timeOffsetNs) {
            return true;
        }
        timestamp = deltaTimestamp - timeOffsetNs;
        realTimestamp -= timeOffsetNs;

        // When timestamps are remapped, drop frames that come faster than the encoder frame rate
        if (recordSpeed > 1.01f || frameTimer != null) {
            if (timestamp - lastTimestamp < frameIntervalNs) {
                // A dropped frame is still reported, with -1 as its presentation time and its real
                // time in microseconds.
                encoder.notifyFrame(-1, realTimestamp / 1000);
                return true;
            }
        }
        lastTimestamp = timestamp;
        int actTexId = textureId;
        // The copy from renderToTexture is used once; clearing the flag returns later frames to
        // their own texture.
        if (textureReady) {
            actTexId = this.textureId;
        }
        textureReady = false;
        TextureDrawer drawer = frame.getOverlayDrawer();
        drawTexture(frame.getDrawer(), mirrored, actTexId, encodeSize.width, encodeSize.height, rotation,
                session.frameRotation);
        if (watermarkEnabled) {
            updateWatermark();
            if (waterMarkSprite != null) {
                waterMarkSprite.draw(drawer, encodeSize);
            }
        }
        // Presentation time is in nanoseconds and must be set before swapBuffers submits the
        // frame; the encoder is told both times in microseconds.
        eglSurface.setPresentationTime(timestamp);
        encoder.notifyFrame(timestamp / 1000, realTimestamp / 1000);
        eglSurface.swapBuffers();
        return true;
    }

    public void setFlipped(boolean flipped) {
        this.mirrored = flipped;
    }

    /**
     * Besides reporting state, makes the encoder surface current, so the stage runs only when that
     * context could be bound.
     */
    @Override
    public boolean isEnabled() {
        if (recording) {
            return eglSurface.makeCurrent();
        } else {
            return false;
        }
    }
}
