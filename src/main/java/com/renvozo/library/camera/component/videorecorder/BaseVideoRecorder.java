/*
 * Abstract base for camera-node video recorders. Its camera, layout, crop, orientation and
 * activity callbacks either do nothing or cache the latest value in package-visible fields that
 * subclasses read while recording. Subclasses supply prepare, startRecording, stopRecording and
 * the status queries. They use buildOutputPath to turn a directory and name into a file path, and
 * a main-Looper Handler to post work to the main thread from any thread. RecordParams carries the
 * settings for one recording, and RecorderBuilder picks the concrete recorder by an integer type.
 */
package com.renvozo.library.camera.component.videorecorder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.node.listener.OrientationListener;
import com.renvozo.library.camera.node.listener.ZoomListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频录制基类，定义视频录制通用接口
 *
 * <p>Camera节点
 *
 */
public abstract class BaseVideoRecorder implements LayoutListener, CameraListener, OrientationListener, ZoomListener, CropRegionChangeListener, ActivityCallbacks {

    /**
     * These package-private fields start null or zero and hold only the latest value from the
     * matching callback, so a subclass must not rely on them before that callback has fired.
     */
    NodesServer nodesServer;
    MTCamera camera;
    MTCamera.CameraInfo cameraParams;
    MTCameraLayout cameraLayout;
    /**
     * The crop region from onCropChanged, kept as the same object the caller passed.
     */
    RectF previewRect;
    /**
     * Last value from onOrientation; 0 until the first call.
     */
    int orientation;
    /**
     * Bound to the main Looper at construction, so runnables posted through the helpers below run
     * on the main thread whatever thread posts them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The audio source injected through setAudioRecorder; null until that is called.
     */
    AudioRecordProcessor audioRecorder;
    /**
     * Starts true and is only read through isEnabled.
     */
    private boolean enabled = true;

    /**
     * 构造视频输出路径，会自动创建视频文件和文件夹
     *
     * @param dir  视频目录
     * @param name 视频名称，可以包含路径
     * @return 视频输出路径
     */
    protected String buildOutputPath(String dir, String name) {
        // Delegates with createIfEmpty true, so an empty file exists on return unless creation
        // failed.
        return buildOutputPath(dir, name, true);
    }

    /**
     * 构造视频输出路径
     *
     * @param dir           视频目录
     * @param name          视频名称，可以包含路径
     * @param createIfEmpty true：同时创建视频文件；false：只创建文件夹，文件需要自行创建
     * @return 视频输出路径
     */
    protected String buildOutputPath(String dir, String name, boolean createIfEmpty) {
        // Only one trailing separator is removed: with "/" as separator, "/sdcard/v/" becomes
        // "/sdcard/v". dir must not be null, since endsWith is called on it first.
        if (dir.endsWith(File.separator)) {
            dir = dir.substring(0, dir.lastIndexOf(File.separator));
        }
        // One leading separator is stripped from name so the join does not double it:
        // "/clips/a.mp4" becomes "clips/a.mp4", giving "/sdcard/v/clips/a.mp4".
        if (!TextUtils.isEmpty(name) && name.startsWith(File.separator)) {
            name = name.substring(1, name.length());
        }
        String output;
        if (TextUtils.isEmpty(name)) {
            // With no name, the file is named from the current time in milliseconds, giving dir,
            // separator, millis, ".mp4"; two calls in the same millisecond yield the same path.
            output = dir + File.separator + System.currentTimeMillis() + ".mp4";
        } else {
            output = dir + File.separator + name;
        }
        try {
            // The parent cannot be null because output always contains the separator inserted
            // above; mkdirs also creates folders named inside name.
            File file = new File(output).getParentFile();
            if (!file.exists()) {
                file.mkdirs();
            }
            if (createIfEmpty) {
                file = new File(output);
                if (!file.exists()) {
                    // An existing file is left untouched; only a missing one is created empty.
                    file.createNewFile();
                }
            }

        } catch (Exception e) {
            // Failures are printed and swallowed, so the path is returned even when neither folder
            // nor file could be created.
            e.printStackTrace();
        }
        return output;
    }

    @Override
    public void onCropChanged(RectF cropRegion, boolean isSensorAspectRatio, Rect originalCrop, boolean isPreviewAspectRatio, Rect limitCrop) {
        // Only the crop region is kept; the aspect-ratio flags and the original and limit
        // rectangles are ignored.
        this.previewRect = cropRegion;
    }


    @Override
    public void onCameraInfoChanged(MTCamera.CameraInfo params) {
    }

    @Override
    public void onCameraError(String errorCode) {
    }

    @Override
    public void onAspectRatioSet(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
    }

    @Override
    public void onCameraOpenFailed(@NonNull String error) {
    }

    @Override
    public void onPreviewStarting() {
    }

    @Override
    public void onPreviewStopping() {
    }

    @Override
    public void onCameraClosing() {
    }

    @Override
    public void onPreviewStarted() {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onZoomStart(int value) {
    }

    @Override
    public void onCameraSwitching() {
    }

    @Override
    public void onCameraSwitched() {
    }

    @Override
    public void onZoomChanged(int value) {
    }

    @Override
    public void onOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraInfo cameraInfo) {
        // Keeps the opened camera and its info for subclasses; onCameraClosed is empty, so they
        // keep their last values after the camera closes.
        this.camera = camera;
        this.cameraParams = cameraInfo;
    }

    @Override
    public void onLayoutChanged(MTCameraLayout layout) {
        // Latest layout from onLayoutChanged; onLayoutRectChanged does not update it.
        this.cameraLayout = layout;
    }

    @Override
    public void onLayoutRectChanged(MTCameraLayout layout, Rect previousPreviewRect, Rect currentPreviewRect) {
    }

    @Override
    public void onActivityCreate(CameraContext activity) {
    }

    @Override
    public void onActivityCreateWithState(CameraContext activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStart(CameraContext activity) {
    }

    @Override
    public void onActivitySaveState(CameraContext activity, Bundle outState) {

    }

    @Override
    public void onActivityResume(CameraContext activity) {

    }

    @Override
    public void onActivityRestoreState(CameraContext activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPause(CameraContext activity) {
    }

    @Override
    public void onActivityDestroy(CameraContext activity) {

    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        // Stored for subclasses and exposed through getNodesServer.
        this.nodesServer = nodesServer;
    }

    boolean isEnabled() {
        return enabled;
    }

    public void setAudioRecorder(AudioRecordProcessor audioRecorder) {
        // Replaces any processor set before; no lifecycle call is forwarded to it here.
        this.audioRecorder = audioRecorder;
    }

    /**
     * 准备录制
     */
    public abstract void prepare();

    /**
     * 开始录制
     */
    public abstract void startRecording(RecordParams recordParams);

    /**
     * 停止录制
     */
    public abstract void stopRecording();

    /**
     * 是否正在录制
     */
    public abstract boolean isRecording();

    /**
     * 录制时长
     *
     * @return 已经录制的时长
     */
    public abstract long getRecordedDuration();

    /**
     * 是否支持录制
     */
    public abstract boolean canRecord();

    public NodesServer getNodesServer() {
        return nodesServer;
    }

    protected void postToMainThread(Runnable runnable) {
        // Queued behind messages already on the main thread's queue; the delayed variant takes its
        // delay in milliseconds.
        mainHandler.post(runnable);
    }

    protected void postToMainThreadDelayed(Runnable runnable, int delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    protected void removeMainThreadCallbacks(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance; a run already in progress is
        // unaffected.
        mainHandler.removeCallbacks(runnable);
    }

    /**
     * 录制状态监听
     */
    public interface RecordListener {

        void onRecordMessage(String message);

        void onRecordProgress(long duration);

        void onRecordStart();

        void onSkipTime(SkipTimeInfo time1);
    }

    /**
     * 录制状态监听接口的抽象实现类
     *
     */
    public abstract static class RecordListenerAdapter implements RecordListener {

        /**
         * A no-op hook that is not part of RecordListener, for subclasses to override. The adapter
         * also makes onRecordProgress a no-op and leaves onRecordMessage, onRecordStart and
         * onSkipTime to subclasses.
         */
        protected void onTimeSkipped(long skipDelta) {
        }

        @Override
        public void onRecordProgress(long duration) {

        }
    }

    /**
     * 录制参数类
     *
     */
    public static class RecordParams {
        //最长录制时长
        private long maxDuration = 600000;
        //方向
        private int orientation = -1;
        //旋转角度
        private int rotation = -1;
        /**
         * Both are null unless assigned; toString prints an empty string for either when null.
         */
        private TimeStamper timeStamper;
        private ArrayList<SkipTimeValue> skipTimes;
        //水印相关参数
        private int watermarkWidth = 0;
        private int watermarkHeight = 0;
        /**
         * The watermark defaults to position 3 and a 0 by 0 size; setWatermark overwrites all four
         * watermark fields together.
         */
        private int watermarkPosition = 3;
        // 录制速度和音调
        private float recordSpeed = 1.0f;
        /**
         * Speed and pitch default to 1.0, the pair AudioRecordProcessor.setSpeedAndPitch treats as
         * no processing.
         */
        private float recordPitch = 1.0f;
        //是否录制音频
        private boolean recordAudio = true;
        // 无录音权限时是否静音录制
        private boolean muteWhenPermissionDenied;
        //是否只录制音轨
        private boolean audioTrackOnly;
        /**
         * Comes only from the constructor and is not checked or created here; buildOutputPath
         * needs it non-null.
         */
        private String videoDir;
        //是否单独保存音频文件
        private boolean audioSeparateSave;
        //是否自动镜像
        private boolean autoMirror = true;
        private String videoName;
        private String audioName;
        private Bitmap watermark;
        private int videoWidth;
        private int videoHeight;
        private int videoBitrate;
        private int audioBitrate;
        private int rendererCount;
        /**
         * Defaults to 0 and is exposed through getDiscardDelta.
         */
        private long discardDelta = 0;


        /**
         * Every other field keeps its declared default; each setter returns this so calls can be
         * chained.
         */
        public RecordParams(String dir) {
            this.videoDir = dir;
        }

        public int getWatermarkWidth() {
            return watermarkWidth;
        }

        /**
         * 设置录制时的方向
         *
         * @param orientation 方向
         * @return this
         */
        public RecordParams setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * 设置最长的录制时长
         *
         * @param maxDuration 最长录制时间。
         * @return this
         */
        public RecordParams setMaxDuration(long maxDuration) {
            // Stored as given with no range check, so 0 or a negative value is accepted.
            this.maxDuration = maxDuration;
            return this;
        }

        /**
         * 设置水印图片，录制的时候用到
         *
         * @param mWatermark         水印图标
         * @param watermarkPosition  水印位置
         * @param watermarkWidth     水印宽度
         * @param watermarkHeight    水印高度
         * @return 返回this
         */
        public RecordParams setWatermark(@NonNull Bitmap mWatermark, int watermarkPosition,
                                         int watermarkWidth, int watermarkHeight) {
            // The Bitmap reference itself is kept, so the caller must keep it valid until
            // recording ends.
            this.watermark = mWatermark;
            this.watermarkWidth = watermarkWidth;
            this.watermarkHeight = watermarkHeight;
            this.watermarkPosition = watermarkPosition;
            return this;
        }

        public RecordParams setVideoName(String videoName) {
            this.videoName = videoName;
            return this;
        }

        public int getWatermarkHeight() {
            return watermarkHeight;
        }

        public RecordParams setRendererCount(int count) {
            rendererCount = count;
            return this;
        }

        public int getWatermarkPosition() {
            return watermarkPosition;
        }

        public Bitmap getWatermark() {
            return watermark;
        }

        public String getVideoDir() {
            return videoDir;
        }

        public String getVideoName() {
            return videoName;
        }

        public String getAudioName() {
            return audioName;
        }

        public boolean isAudioSeparateSave() {
            return audioSeparateSave;
        }

        public int getOrientation() {
            return orientation;
        }

        public long getMaxDuration() {
            return maxDuration;
        }

        public float getRecordSpeed() {
            return recordSpeed;
        }

        public float getRecordPitch() {
            return recordPitch;
        }

        public boolean isRecordAudio() {
            return recordAudio;
        }

        public boolean isMuteWhenPermissionDenied() {
            return muteWhenPermissionDenied;
        }

        public boolean isAudioTrackOnly() {
            return audioTrackOnly;
        }

        public boolean isAutoMirror() {
            return autoMirror;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoBitrate() {
            return videoBitrate;
        }

        protected int getAudioBitrate() {
            return audioBitrate;
        }

        @Override
        public String toString() {
            // Labels use an m-prefixed form that differs from some field names, for example
            // recordPitch prints as mRecordAudioPitch and muteWhenPermissionDenied as
            // mRecordMutelyWhenAudioPermissionDenied.
            return "RecordParams{" +
                    "mVideoDir='" + videoDir + '\'' +
                    ", mIsAudioSeparateSave=" + audioSeparateSave + '\'' +
                    ", mVideoName='" + videoName + '\'' +
                    ", mAudioName='" + audioName + '\'' +
                    ", mOrientation=" + orientation +
                    ", mMaxOutputVideoDuration=" + maxDuration +
                    ", mWatermarkWidth=" + watermarkWidth +
                    ", mWatermarkHeight=" + watermarkHeight +
                    ", mWatermarkPosition=" + watermarkPosition +
                    ", mWatermark=" + watermark +
                    ", mRecordSpeed=" + recordSpeed +
                    ", mRecordAudioPitch=" + recordPitch +
                    ", mRecordAudio=" + recordAudio +
                    ", mRecordMutelyWhenAudioPermissionDenied=" + muteWhenPermissionDenied +
                    ", mRecordAudioTrackOnly=" + audioTrackOnly +
                    ", mAutoMirror=" + autoMirror +
                    ", mVideoWidth=" + videoWidth +
                    ", mVideoHeight=" + videoHeight +
                    ", mVideoBitrate=" + videoBitrate +
                    ", mAudioBitrate=" + audioBitrate +
                    ", mRecordRendererCount=" + rendererCount +
                    ", mDiscardDelta=" + discardDelta +
                    ", mTimeStamper=" + (timeStamper != null ? timeStamper.toString() : "") +
                    ", mSkipTimeArray=" + (skipTimes != null ? skipTimes.toString() : "") +
                    '}';
        }

        /**
         * Defaults to -1, like orientation.
         */
        public int getRotation() {
            return rotation;
        }

        public long getDiscardDelta() {
            return discardDelta;
        }

        public TimeStamper getTimeStamper() {
            return timeStamper;
        }

        public ArrayList<SkipTimeValue> getSkipTimes() {
            return skipTimes;
        }
    }

    /**
     * time stamper 参数类
     *
     */
    public static class TimeStamper {
        /**
         * The four coordinates default to 0; all zero, together with a zero duration, is the case
         * AudioRecordProcessor.setTimeStamper ignores.
         */
        private float x1;
        private float y1;
        private float x2;
        private float y2;

        public float getX1() {
            return x1;
        }

        public float getY1() {
            return y1;
        }

        public float getX2() {
            return x2;
        }

        public float getY2() {
            return y2;
        }

        @Override
        public String toString() {
            return "{" +
                    "x1:" + x1 +
                    " y1:" + y1 +
                    " x2:" + x2 +
                    " y2:" + y2 +
                    '}';
        }
    }

    /**
     * 需要跳过的时间段
     *
     */
    public static class SkipTimeValue {
        /**
         * AudioRecordProcessor.setSkipTimes divides both values by 1000 before handing them to the
         * audio stage, so 2000 becomes 2.0.
         */
        private float startTime;
        private float endTime;

        public float getStartTime() {
            return startTime;
        }

        public float getEndTime() {
            return endTime;
        }

        @Override
        public String toString() {
            return "SkipTimeValue{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    /**
     * 录制器构建类
     *
     */
    public static final class RecorderBuilder {
        /**
         * Type 1 selects CustomVideoRecorder in build; every other value, including the default 0,
         * selects DefaultVideoRecorder.
         */
        int type = 0;
        RecordListenerAdapter adapter;
        RecordListener listener;
        boolean audioEnabled = true;

        public RecorderBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public RecorderBuilder setListener(RecordListener listener) {
            this.listener = listener;
            return this;
        }

        public BaseVideoRecorder build() {
            BaseVideoRecorder recorder;
            // The default label sits before case 0 and falls through into it, so type 7 builds a
            // DefaultVideoRecorder just as 0 does.
            switch (type) {
                default:
                case 0:
                    // Each build call creates a new recorder and passes it this builder, carrying
                    // the listener, adapter and audioEnabled values set on it.
                    recorder = new DefaultVideoRecorder(this);
                    break;
                case 1:
                    recorder = new CustomVideoRecorder(this);
                    break;
            }
            return recorder;
        }
    }
}
