/*
 * Captures 16-bit PCM audio at 44100 Hz from the microphone and passes it to registered
 * AudioDataListener instances. Each buffer can optionally run through an AudioTempoUtils stage for
 * speed, pitch, time-stamper or skip-time processing. A background loop paced by wall-clock time
 * produces zero-filled buffers alongside the recorder, and the muted flag decides which of the two
 * sources listeners hear. Activity callbacks drive the lifecycle: onActivityCreateWithState must
 * supply the Context before onActivityCreate calls startRecord, and onActivityPause calls
 * stopRecord. stopRecord ends both sources and flushes and releases the tempo stage. pauseRecord
 * and resumeRecord gate both sources through pauseLock.
 */
package com.renvozo.library.camera.component.videorecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.FloatRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;

import com.renvozo.library.audio.AudioRecorder;
import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.component.videorecorder.util.AudioUtils;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.PermissionListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.camera.util.thread.NamedRunnable;
import com.renvozo.library.camera.util.thread.TaskExecutor;
import com.renvozo.media.utils.AudioTempoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 音频录制处理器：录制原始音频数据并分发给 {@link AudioDataListener}
 */
public final class AudioRecordProcessor implements PermissionListener, ActivityCallbacks {

    private static final String TAG = "MTAudioProcessor";

    /**
     * Set true in startSystemRecord only after the permission check passes, and cleared by
     * stopRecord and by the permission timeout; isRecording also rechecks the permission live.
     */
    private boolean recording;
    private Context context;
    /**
     * Selects the audible source: when true, only the zero-filled track reaches listeners; when
     * false, only microphone data and microphone start, stop and error callbacks do.
     */
    private boolean muted = false;

    /**
     * The same rate sizes the microphone recorder, sizes the empty-track buffer, and is given to
     * every AudioTempoUtils init through getSampleRate.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;

    // 启动系统录音时传入的超时时长（毫秒）
    private static final int CHECK_AUDIO_PERMISSION_DELAY = 3000;

    /**
     * Read by index from the recorder's data thread and from the handler thread; filled by the
     * constructor and addDataListener.
     */
    private final List<AudioDataListener> dataListeners = new ArrayList<>();
    /**
     * Notified only from onPermissionDenied, after the recorder reports a start timeout.
     */
    private List<PermissionDeniedListener> permissionListeners = new ArrayList<>();

    private NodesServer nodesServer;

    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    //音频后处理相关
    private final Object tempoLock = new Object();
    /**
     * Volatile because onData reads it on the recording thread while the setters and releaseTempo
     * replace or clear it; process, flush and release on it are serialized by tempoLock.
     */
    private volatile AudioTempoUtils audioTempo;
    /**
     * Holds the last output of process or flush; written and read under tempoLock in onData and
     * releaseTempo.
     */
    private byte[] processedBuffer;
    /**
     * Copied from the Builder and applied with setMode after each new AudioTempoUtils is prepared.
     */
    private int tempoMode = 1;
    /**
     * speed and pitch stay 1 unless setSpeedAndPitch accepts a non-neutral pair; onData compares
     * them against 1 to decide whether buffers go through audioTempo.
     */
    private float speed = 1f;
    private float pitch = 1f;

    /**
     * These three flags are set by setTimeStamper, enablePitchShift and setSkipTimes and cleared
     * together by releaseTempo.
     */
    private boolean timeStamperEnabled = false;
    private boolean pitchEnabled = false;
    private boolean skipEnabled = false;
    private AudioRecorder audioRecorder;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the processor; the
     * empty-track thread posts its start, stop, error and data dispatches there.
     */
    private Handler handler = new Handler();

    // 空音频轨道相关
    private long frameDurationUs;
    //开始录制的时刻
    private long startTimeMs = -1;
    //已累计的音频时长
    private long accumulatedUs = 0;
    /**
     * Set before the task is submitted so a repeated startRecord returns early; stopRecord clears
     * it and the loop exits at its next check.
     */
    private volatile boolean emptyTrackRunning;
    //空轨道暂停录制辅助对象
    private final Object pauseLock = new Object();
    //是否暂停空音频轨道录制
    private volatile boolean paused;

    //录制buffer（用于填充空的buffer）
    private byte[] recordBuffer;

    /**
     * Construct a new AudioProcessor with builder.
     */
    private AudioRecordProcessor(Builder builder) {
        // Only the channel layout, tempo mode and listeners come from the builder; sample rate and
        // PCM encoding keep their fixed values.
        channelConfig = builder.channelConfig;
        tempoMode = builder.tempoMode;
        dataListeners.addAll(builder.dataListeners);
        addPermissionListener(builder.permissionListener);
    }

    /**
     * Calls each data listener in registration order on the caller's thread. bufferLength is the
     * valid byte count of buffer, or -1. readOriginalSize is the microphone read count before
     * processing, or 0 for a flush.
     */
    @WorkerThread
    private void dispatchAudioData(byte[] buffer, int bufferLength, int readOriginalSize) {
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).onAudioData(buffer, bufferLength, readOriginalSize);
        }
    }

    /**
     * Needs context, which only onActivityCreateWithState sets; because the check runs on every
     * call, a permission revoked mid-session makes isRecording false.
     */
    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @MainThread
    private void onPermissionDenied() {
        if (DebugLog.isEnabled()) {
            DebugLog.logWarningNow(TAG, "Audio permission denied by the fucking permission manager!");
        }
        // Clearing the flag makes isRecording report false after the timeout, even though
        // startSystemRecord had set it true.
        this.recording = false;
        for (PermissionDeniedListener item : permissionListeners) {
            item.onPermissionDenied();
        }
    }

    @MainThread
    private void notifyStart() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "On audio record start.");
        }
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).onRecordStart();
        }
    }

    @MainThread
    private void notifyError() {
        if (DebugLog.isEnabled()) {
            DebugLog.logErrorNow(TAG, "On audio record error.");
        }
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).onRecordError();
        }
    }

    @MainThread
    private void notifyStop() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "On audio record stop.");
        }
        for (int i = 0; i < dataListeners.size(); i++) {
            dataListeners.get(i).onRecordStop();
        }
    }

    private void startSystemRecord() {
        // Returns before recording is set or a recorder exists; the empty-track loop that
        // startRecord launched first keeps running.
        if (!hasRecordPermission()) {
            if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "Failed to start record as audio permission denied at runtime.");
            }
            return;
        }
        // Set before the existing-recorder check, so a repeated start marks recording true again
        // without building a second AudioRecorder.
        recording = true;
        if (audioRecorder != null) {
            DebugLog.logDebug(TAG, "initStartSystemRecordAudio has initialized, return");
            return;
        }
        // The recorder is built with the minimum buffer size for this rate, channel layout and
        // encoding; its callbacks are split between the main thread and a worker thread as
        // annotated.
        audioRecorder = AudioRecorder.createWithMinBufferSize(MediaRecorder.AudioSource.MIC,
                DEFAULT_SAMPLE_RATE, channelConfig, audioFormat, new AudioRecorder.Callback<byte[]>() {

                    @MainThread
                    @Override
                    public void onStart() {
                        // Every microphone lifecycle callback is dropped while muted, so listeners
                        // see only the posted empty-track notifications in that mode.
                        if (!muted) {
                            notifyStart();
                        }
                    }

                    @Override
                    @WorkerThread
                    public void onData(byte[] buffer, int bufferLengthOrErrorStatus) {
                        // The two AudioRecord error codes are skipped; any other value is treated
                        // as the number of valid bytes in buffer.
                        if (!muted && bufferLengthOrErrorStatus != AudioRecord.ERROR_BAD_VALUE && bufferLengthOrErrorStatus != AudioRecord.ERROR_INVALID_OPERATION) {
                            // Processing happens only when a stage exists and a mode is active.
                            // For example, speed 1.5 with pitch 1 is processed. After
                            // setTimeStamper without enablePitchShift, buffers still pass through
                            // raw, because the time-stamper case needs both flags.
                            if (audioTempo != null && (speed != 1f || pitch != 1f || (timeStamperEnabled && pitchEnabled) || skipEnabled)) {
                                //变速、time stamper录制需要做pcm处理
                                synchronized (tempoLock) {
                                    processedBuffer = audioTempo.process(buffer, bufferLengthOrErrorStatus);
                                }
                                // When the stage returns no output for this input, the original
                                // buffer is dispatched with length -1 while the raw read count
                                // still goes in the third argument.
                                if (processedBuffer != null && processedBuffer.length != 0) {
                                    dispatchAudioData(processedBuffer, processedBuffer.length, bufferLengthOrErrorStatus);
                                } else {
                                    dispatchAudioData(buffer, -1, bufferLengthOrErrorStatus);
                                }
                            } else {
                                // Pass-through case: both length arguments equal the raw read
                                // count.
                                dispatchAudioData(buffer, bufferLengthOrErrorStatus, bufferLengthOrErrorStatus);
                            }
                        }
                    }

                    @MainThread
                    @Override
                    public void onTimeout() {
                        if (!muted) {
                            // Reached when the recorder reports a timeout after the 3000 ms given
                            // to startRecord; it is handled as a permission denial.
                            onPermissionDenied();
                        }
                    }

                    @MainThread
                    @Override
                    public void onStop() {
                        if (!muted) {
                            notifyStop();
                        }
                    }

                    @MainThread
                    @Override
                    public void onError() {
                        if (!muted) {
                            notifyError();
                        }
                    }

                    @MainThread
                    @Override
                    public void onCancel() {
                        if (!muted) {
                            // A cancelled recording is reported to listeners as an error, not as a
                            // stop.
                            notifyError();
                        }
                    }
                });
        audioRecorder.startRecord(CHECK_AUDIO_PERMISSION_DELAY);
        if(DebugLog.isEnabled()){
            DebugLog.logDebug(TAG, "initStartSystemRecordAudio is completely");
        }
    }

    private void startEmptyTrackRecord() {
        if (emptyTrackRunning) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "initStartEmptyTrackRecord is recording. return.");
            }
            return;
        }
        emptyTrackRunning = true;
        TaskExecutor.execute3(new NamedRunnable("MTRecordAudioTrackThread") {
            @Override
            public void execute() {
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "EmptyTrackRecord run." + this);
                }
                try {
                    // Uses the minimum buffer size for the same rate, channel layout and encoding,
                    // so each empty frame is a zero-filled array of that length, which is silence
                    // in 16-bit PCM.
                    int bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE,
                            channelConfig, audioFormat);
                    //计算buffer 转换得到的时长
                    recordBuffer = new byte[bufferSize];
                    // frameDurationUs is the time AudioUtils computes for one such buffer; the
                    // loop below emits one buffer per elapsed frameDurationUs.
                    frameDurationUs = AudioUtils.getDurationUs(bufferSize, 2,
                            DEFAULT_SAMPLE_RATE, 1);
                    // The worker thread cannot call listeners directly, so start, stop and error
                    // notifications are posted to handler to run on the handler's thread. Every
                    // empty-track dispatch in this method is conditioned on muted being true.
                    if (muted) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyStart();
                            }
                        });
                    }
                    while (emptyTrackRunning) {
                        // While paused, the thread blocks until resumeRecord or stopRecord calls
                        // notifyAll. The clock reset afterwards stops the paused interval from
                        // producing a burst of catch-up frames.
                        synchronized (pauseLock) {
                            if (paused) {
                                pauseLock.wait();
                                startTimeMs = -1;
                                accumulatedUs = 0;
                            }
                        }
                        long now;
                        // On the first pass or after a reset, the clock restarts at zero and no
                        // frame is due yet.
                        if (startTimeMs < 0) {
                            startTimeMs = System.currentTimeMillis();
                            accumulatedUs = 0;
                            now = 0;
                        } else {
                            now = (System.currentTimeMillis() - startTimeMs) * 1000;
                        }
                        // If frameDurationUs were 20000 and 50 ms had passed with accumulatedUs 0,
                        // diff is 50000. Two frames are emitted, accumulatedUs becomes 40000 and
                        // diff is left at 10000.
                        long diff = now - accumulatedUs;
                        while (diff >= frameDurationUs) {
                            if (muted) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //分发空的音频数据
                                        dispatchAudioData(recordBuffer,
                                                recordBuffer.length, recordBuffer.length);
                                    }
                                });
                            }
                            diff -= frameDurationUs;
                            accumulatedUs += frameDurationUs;
                        }
                        // Sleeps until the next frame is due; the division truncates, so 10999 µs
                        // sleeps 10 ms, and the next pass catches up on whatever is owed.
                        long sleepUs = frameDurationUs - diff;
                        try {
                            // An interrupt during sleep is only printed; the loop ends only when
                            // emptyTrackRunning is cleared.
                            Thread.sleep(sleepUs / 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The clock is reset so the next run starts from zero.
                    accumulatedUs = 0;
                    startTimeMs = -1;
                    if (muted) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyStop();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception ends the task, including an interrupt during pauseLock.wait;
                    // listeners hear of it only when muted.
                    DebugLog.logErrorWithThrowable(TAG, e);
                    if (muted) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyError();
                            }
                        });
                    }
                }
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "EmptyTrackRecord exit." + this);
                }
            }
        });
        if(DebugLog.isEnabled()){
            DebugLog.logDebug(TAG, "initStartEmptyTrackRecord is completely");
        }
    }

    /**
     * Get audio channel config you specified when Builder invoked.
     *
     * @return Audio record channel config.
     */
    public int getChannelConfig() {
        return channelConfig;
    }

    /**
     * Set record speed (变声变调）
     *
     * @param speed 语速
     * @param pitch 音调
     */
    public void setSpeedAndPitch(@FloatRange(from = 0.5, to = 2) float speed, @FloatRange(from = 0.25, to = 2) float pitch) {
        // A neutral pair returns without touching the current stage or the stored speed and pitch.
        if (speed == 1f && pitch == 1f) {
            return;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "start record speed. speed:" + speed + " pitch:" + pitch);
        }
        // Each of the three setters builds a fresh AudioTempoUtils and overwrites audioTempo. The
        // last one called sets the stage's configuration, while flags set by earlier calls stay
        // set.
        audioTempo = new AudioTempoUtils();
        audioTempo.init(getChannelCount(this), getSampleRate(), getAudioFormat());
        audioTempo.setTempo(speed);
        audioTempo.setPitch(pitch);
        audioTempo.prepare();
        audioTempo.setMode(tempoMode);
        // Stored after the stage is prepared; onData reads these to decide whether to process.
        this.speed = speed;
        this.pitch = pitch;

    }

    @Override
    public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If RECORD_AUDIO appears more than once, the last index wins.
        int index = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                index = i;
            }
        }
        // Only a grant restarts recording; a denial is ignored here.
        if (index != -1 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            DebugLog.logDebug(TAG, "onRequestPermissionResult PERMISSION_GRANTED");
            startRecord();
        }
    }

    /**
     * 设置 time stamper 参数；全部为0时不生效
     *
     * @param duration 时长
     * @param x1       x1
     * @param y1       y1
     * @param x2       x2
     * @param y2       y2
     */
    public void setTimeStamper(long duration, float x1, float y1, float x2, float y2) {
        // The long duration is compared as a float; an all-zero call leaves any existing stage in
        // place.
        if (duration == 0f && x1 == 0f && y1 == 0f && x2 == 0f && y2 == 0f) {
            return;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "start record time stamper.");
            DebugLog.logDebug(TAG, "x1:" + x1 + " y1:" + y1 + " x2:" + x2 + " y2:" + y2);
        }
        audioTempo = new AudioTempoUtils();
        audioTempo.init(getChannelCount(this), getSampleRate(), getAudioFormat());
        audioTempo.setDuration(duration);
        audioTempo.setTimeStamper(x1, y1, x2, y2, 0.002f);
        audioTempo.prepare();
        audioTempo.setMode(tempoMode);

        // This flag alone does not route buffers through the stage; onData also needs
        // pitchEnabled.
        timeStamperEnabled = true;
    }

    @Override
    public void setNodesServer(NodesServer server) {
        this.nodesServer = server;
    }

    @Override
    public void onActivityCreate(@NonNull CameraContext activity) {
        // Relies on context already being set by onActivityCreateWithState.
        startRecord();
    }

    @Override
    public void onActivityCreateWithState(CameraContext activity, Bundle bundle) {
        context = activity.getContext();
    }

    @Override
    public void onActivityStart(@NonNull CameraContext activity) {
    }

    @Override
    public void onActivitySaveState(CameraContext activity, Bundle outState) {

    }

    void addPermissionListener(PermissionDeniedListener listener) {
        // Duplicates are detected with equals through contains; null is ignored.
        if (listener != null && !permissionListeners.contains(listener)) {
            permissionListeners.add(listener);
        }
    }

    void addDataListener(AudioDataListener listener) {
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    /**
     * @param value 需要跳过的时间段，数值除以1000后传给音频处理
     */
    public void setSkipTimes(ArrayList<BaseVideoRecorder.SkipTimeValue> value) {
        if (value == null || value.size() == 0) {
            return;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "start record skip time stamper.");
        }

        float[] skipParams = new float[value.size() * 2];
        for (int i = 0; i < value.size(); i++) {
            BaseVideoRecorder.SkipTimeValue skipTimeValue = value.get(i);
            // Ranges are interleaved as start, end pairs: values 1500 and 3000 become 1.5 and 3.0
            // in slots 2i and 2i+1.
            skipParams[2 * i] = skipTimeValue.getStartTime() / 1000f;
            skipParams[2 * i + 1] = skipTimeValue.getEndTime() / 1000f;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "skip time:" + Arrays.toString(skipParams));
        }
        audioTempo = new AudioTempoUtils();
        audioTempo.init(getChannelCount(this), getSampleRate(), getAudioFormat());
        // The length passed is the float count, two per range.
        audioTempo.setSkipTimes(skipParams, skipParams.length);
        audioTempo.prepare();
        audioTempo.setMode(tempoMode);
        skipEnabled = true;
    }

    void setMuted(boolean muted) {
        // Takes effect on the next microphone buffer or empty-track pass, switching which source
        // listeners hear.
        this.muted = muted;
    }

    /**
     * 立体声返回2，否则返回1
     */
    private int getChannelCount(AudioRecordProcessor recorderProcessor) {
        // Any layout other than CHANNEL_IN_STEREO counts as one channel.
        if (recorderProcessor.getChannelConfig() == AudioFormat.CHANNEL_IN_STEREO) {
            return 2;
        }
        return 1;
    }

    public int getSampleRate() {
        return DEFAULT_SAMPLE_RATE;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    @Override
    public void onActivityResume(CameraContext activity) {

    }

    @Override
    public void onActivityRestoreState(CameraContext activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPause(@NonNull CameraContext activity) {
        // Pausing the activity tears down the whole pipeline through stopRecord, not pauseRecord.
        stopRecord();
    }

    public boolean isRecording() {
        return recording && hasRecordPermission();
    }

    /**
     * 暂停录音
     */
    public void pauseRecord() {
        // paused is written under pauseLock so the empty-track loop sees it at its next
        // synchronized check; recording stays true.
        synchronized (pauseLock) {
            if (audioRecorder != null) {
                audioRecorder.pauseRecord();
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "pauseRecord AudioRecorder");
                }
            } else if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "pauseRecord AudioRecorder is null");
            }
            paused = true;
        }
    }

    @Override
    public void onActivityDestroy(CameraContext activity) {

    }

    /**
     * 恢复录音
     */
    public void resumeRecord() {
        synchronized (pauseLock) {
            if (audioRecorder != null) {
                audioRecorder.resumeRecord();
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "resumeRecord AudioRecorder");
                }
            } else if (DebugLog.isEnabled()) {
                DebugLog.logErrorNow(TAG, "resumeRecord AudioRecorder is null");
            }
            // notifyAll wakes the empty-track thread blocked in pauseLock.wait.
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * 开启录音，同时启动空音轨录制和系统录音。
     */
    public void startRecord() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "startRecord");
        }
        // The empty track starts first, so it runs even when startSystemRecord returns early for
        // lack of permission.
        startEmptyTrackRecord();
        startSystemRecord();
    }

    /**
     * 退出录音。通知空音轨录制线程退出并停止系统录音，同时释放音频处理
     */
    public void stopRecord() {
        if (DebugLog.isEnabled()) {
            DebugLog.logDebug(TAG, "Stop record audio.");
        }
        // The recorder is nulled so the next startSystemRecord builds a new one. emptyTrackRunning
        // is cleared before notifyAll so a paused loop wakes and then exits.
        recording = false;
        if (audioRecorder != null) {
            audioRecorder.stopRecord();
            audioRecorder = null;
        }
        emptyTrackRunning = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        // Runs last, so tail samples flushed from the stage still reach listeners after the
        // sources have stopped.
        releaseTempo();
    }

    public void enablePitchShift() {
        pitchEnabled = true;
    }

    protected void releaseTempo() {
        // Flags are cleared before the lock is taken, so any buffer arriving during release passes
        // through raw.
        speed = 1f;
        pitch = 1f;
        timeStamperEnabled = false;
        pitchEnabled = false;
        skipEnabled = false;
        // The unlocked check skips locking when there is no stage; the recheck inside covers a
        // concurrent release that already nulled it.
        if (audioTempo != null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logDebug(TAG, "try release record speed.");
            }
            synchronized (tempoLock) {
                if (audioTempo == null) {
                    return;
                }
                if (DebugLog.isEnabled()) {
                    DebugLog.logDebug(TAG, "release record speed in a sync block.");
                }
                // Drains samples the stage still holds; they are dispatched with original size 0
                // because no new microphone input produced them.
                processedBuffer = audioTempo.flush();
                if (processedBuffer != null && processedBuffer.length > 0) {
                    dispatchAudioData(processedBuffer, processedBuffer.length, 0);
                }
                audioTempo.release();
                audioTempo = null;
            }
        }
    }

    public interface PermissionDeniedListener {
        void onPermissionDenied();
    }

    /**
     * onAudioData is called on the recorder's data thread or the handler thread, depending on the
     * source; the other three methods run through main-thread callbacks or handler posts.
     */
    public interface AudioDataListener {
        @WorkerThread
        void onAudioData(byte[] buffer, int bufferLength, int sampleSize);

        @MainThread
        void onRecordStart();

        @MainThread
        void onRecordError();

        @MainThread
        void onRecordStop();
    }

    public static final class Builder {
        /**
         * Defaults match the processor's own field defaults: mono input and tempo mode 1.
         */
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int tempoMode = 1;
        private ArrayList<AudioDataListener> dataListeners = new ArrayList<>();
        private PermissionDeniedListener permissionListener;

        /**
         * Set audio record channel config.
         *
         * @param config Audio record channel config, {@link AudioFormat#CHANNEL_IN_MONO} by default.
         * @return Builder instance.
         */
        public Builder setChannelConfig(int config) {
            channelConfig = config;
            return this;
        }

        /**
         * Only one permission listener can be passed through the builder; addPermissionListener
         * adds more.
         */
        public Builder setPermissionListener(PermissionDeniedListener listener) {
            permissionListener = listener;
            return this;
        }

        /**
         * 使用Builder构建 AudioProcessor实例
         */
        public AudioRecordProcessor build() {
            return new AudioRecordProcessor(this);
        }
    }
}
