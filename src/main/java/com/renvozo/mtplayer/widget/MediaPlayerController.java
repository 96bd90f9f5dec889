/*
 * Wraps one MTMediaPlayer at a time and caches its settings (rate, volume, looping, auto-play, log
 * level, buffering profile) so that initPlayer can reapply them to each new player. Playback
 * begins with prepare(), called directly or by start() when no player is active. prepare may route
 * the source through a Downloader interceptor, waits for a render surface by retrying every 50 ms,
 * applies decoder options and calls prepareAsync. The controller registers itself for every player
 * event, keeps the RenderView and keep-screen-on state in step, and forwards events to
 * BasePlayer's notify methods. A Handler-based loading timeout turns long buffering or seeks into
 * error 806. Errors 802 and 807 that no listener consumes reset the player and start it again.
 */
package com.renvozo.mtplayer.widget;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvozo.mtplayer.BasePlayer;
import com.renvozo.mtplayer.DecoderConfig;
import com.renvozo.mtplayer.Downloader;
import com.renvozo.mtplayer.MTMediaPlayer;
import com.renvozo.mtplayer.PlayerInstance;
import com.renvozo.mtplayer.helper.LogHelper;

/**
 * Implements every PlayerInstance listener itself, and bindListeners registers this object for all
 * of them on each new player, so one controller receives events from whichever player is current.
 */
public class MediaPlayerController extends BasePlayer
        implements Downloader.SurfaceListener, PlayerInstance.BufferingProgressListener,
        PlayerInstance.CompletionListener, PlayerInstance.ErrorListener, PlayerInstance.InfoListener,
        PlayerInstance.NativeInvokeListener, PlayerInstance.PlayStateListener, PlayerInstance.PreparedListener,
        PlayerInstance.SeekCompleteListener, PlayerInstance.VideoSizeListener {
    private static final String TAG = MediaPlayerController.class.getSimpleName();

    /**
     * Null until prepare or reset creates a player, and null again after releasePlayer; methods
     * copy it into a local before using it.
     */
    private MTMediaPlayer mediaPlayer;
    private String dataSource;
    /**
     * Owned by this controller: the constructor and setOptions copy into it rather than keeping
     * the caller's object, and copyOptions returns a fresh copy.
     */
    private DecoderConfig options;

    /**
     * Set by onCompletion and cleared by prepare, start, stop and reset; while it is set,
     * isPlaying reports false and start resumes the existing player instead of preparing.
     */
    private boolean completed;
    private boolean buffering;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the loading
     * timeout, prepare retries and refresh callbacks all run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when a refresh was asked for without a surface; setSurface and setDisplay call
     * refreshFrame again once a non-null surface arrives.
     */
    private boolean pendingRefresh;

    private Downloader interceptor;
    /**
     * Profile 1 selects the real-time options in configurePlayer, and onPrepared and onError then
     * skip resume positions; profile 2 uses other buffering options; every profile other than 1
     * gets exact seek.
     */
    private int bufferingProfile = 0;
    /**
     * Passed to native_setLogLevel only inside initPlayer, so a change takes effect when the next
     * player is created.
     */
    private int logLevel = 8;
    private boolean screenOnWhilePlaying;

    /**
     * Settings from here on are kept even without a player so that initPlayer can push them into
     * each new one.
     */
    private float playbackRate = 1.0f;
    private float volume = 1.0f;
    private boolean looping = false;
    private boolean autoPlay = true;

    public MediaPlayerController() {
        this(null);
    }

    public MediaPlayerController(DecoderConfig config) {
        options = new DecoderConfig();
        if (config != null) {
            options.copyFrom(config);
        }

    }

    /**
     * -1 means no resume position; onError stores the current position here and onPrepared seeks
     * to it once the restarted player is prepared.
     */
    private long seekPosition = -1;

    public DecoderConfig copyOptions() {
        return new DecoderConfig().copyFrom(options);
    }

    /**
     * Called by prepare before setDataSource, so every option reaches the player before the source
     * is opened; codec switches come from the options, buffering behaviour from bufferingProfile.
     */
    private void configurePlayer(MTMediaPlayer mp) {
        mp.setOption(4, "tcp-http-info", "1");    //用户打开http开关，为http流媒体

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mp.setOption(4, "mediacodec-avc",
                    options.isCodecEnabled(1) ? 1 : 0);
            mp.setOption(4, "mediacodec-hevc",
                    options.isCodecEnabled(2) ? 1 : 0);
            // The config counts as applied only on API 16 and later, where the hardware codec
            // switches are actually set.
            options.setConfigApplied(true);
        }
        mp.setOption(4, "decoder-config-flags", options.getFlags());

        //用户直播状态情况
        if (bufferingProfile == 1) {
            // Profile 1 uses zero time watermarks and a 50 KB byte watermark, checked every 150
            // ms, and it is the only branch that leaves exact seek unset.
            mp.setOption(1, "fpsprobesize", 0);
            mp.setOption(4, "realtime-stream", 1);	//设置底层实时流

            mp.setOption(4, "first-high-water-mark-ms", 0);
            mp.setOption(4, "next-high-water-mark-ms", 0);
            mp.setOption(4, "last-high-water-mark-ms", 0);
            mp.setOption(4, "high-water-mark-in-bytes", 50 * 1024);
            /**
             * 设置检查网络状态的频率
             */
            mp.setOption(4, "buffering-check-per-ms", 150);
            mp.setOption(4, "buffer-progress-frames", 5);

        } else {
            // Profile 2 also uses zero time watermarks, but with a larger 256 KB byte watermark;
            // any other profile value keeps the player defaults.
            if (bufferingProfile == 2) {
                /**
                 * 设置停留在上一帧等待缓冲的最长时间
                 */
                mp.setOption(4, "first-high-water-mark-ms", 0);
                mp.setOption(4, "next-high-water-mark-ms", 0);
                mp.setOption(4, "last-high-water-mark-ms", 0);
                mp.setOption(4, "high-water-mark-in-bytes", 256 * 1024);
            }

            mp.setOption(4, "exact-seek", 1);
        }
    }

    private void updateKeepScreenOn(boolean screenOn) {
        if (renderView != null) {
            renderView.setKeepScreenOn(screenOn);
        }
    }

    private RenderView renderView;

    /**
     * mediaPlayer is assigned first so the public setters below reach the new player instead of
     * only updating their fields; the render view is then reattached and the listeners bound last.
     */
    private void initPlayer() {
        mediaPlayer = new MTMediaPlayer();
        MTMediaPlayer.native_setLogLevel(logLevel);

        // apply the stored settings to the new player
        setPlaybackRate(playbackRate);
        setVolume(volume);
        setLooping(looping);
        setAutoPlay(autoPlay);

        if (renderView != null) {
            setRenderView(renderView);
        }
        bindListeners();
    }

    private void bindListeners() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnPlayStateChangeListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnNativeInvokeListener(this);
    }

    /**
     * Cancels the pending loading timeout and prepare retry so that neither runs for a player that
     * is being released, and cancels the interceptor; the field is cleared at once.
     */
    private void releasePlayer() {
        final MTMediaPlayer player = mediaPlayer;
        handler.removeCallbacks(loadingTimeoutRunnable);
        // Release runs on its own thread so the caller is not blocked, and the captured local
        // keeps the old player reachable after the field is set to null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                }
            }
        }, "MTMediaPlayer Release").start();
        if (interceptor != null) {
            interceptor.cancel();
        }
        if (prepareRetryRunnable != null) {
            handler.removeCallbacks(prepareRetryRunnable);
        }
        mediaPlayer = null;
    }

    private void releaseRenderView() {
        if (renderView != null) {
            renderView.clear();
            renderView = null;
        }
    }

    /**
     * Used by refreshFrame: true when the play state is 3, after completion, or while the player
     * reports playing.
     */
    private boolean isActive() {
        return isStarted() || isCompleted() || isPlaying();
    }

    /**
     * Delay in milliseconds for the loading timeout; 0 or less means the timeout is never armed.
     */
    private long maxLoadingTime = 0;
    /**
     * This is armed when buffering reaches 0% or when a seek starts. It is removed at 0% or 100%
     * and by every new seek, so it only fires if maxLoadingTime passes without either.
     */
    private Runnable loadingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // buffering took longer than maxLoadingTime: report it through the error path
            onError(mediaPlayer, 806, 0);
        }
    };

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // The flag is stored even without a player, so setRenderView, start and onPrepared apply
        // it later; keep-screen-on is turned on only while the player is in an active state.
        MTMediaPlayer mp = mediaPlayer;
        screenOnWhilePlaying = screenOn;
        if (mp != null) {
            mp.setScreenOnWhilePlaying(screenOn);
            updateKeepScreenOn(screenOn && isActiveState());
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder secondSurface) {
        MTMediaPlayer mp = mediaPlayer;
        screenOnWhilePlaying = screenOn;
        if (mp != null) {
            // Same as the single-argument version, but also passes the second surface holder to
            // the player.
            mp.setScreenOnWhilePlaying(screenOn, secondSurface);
            updateKeepScreenOn(screenOn && isActiveState());
        }
    }

    /**
     * Applied at once when a player exists; otherwise initPlayer applies the stored value to the
     * next player.
     */
    public void setPlaybackRate(float playbackRate) {
        MTMediaPlayer mp = mediaPlayer;
        this.playbackRate = playbackRate;
        if (mp != null) {
            mp.setPlaybackRate(playbackRate);
        }
    }

    /**
     * Only stored here; prepare reads it, and an interceptor may replace it at that point.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Copied into the owned config; configurePlayer applies it at the next prepare.
     */
    public void setOptions(DecoderConfig options) {
        this.options.copyFrom(options);
    }

    /**
     * On API 16 and later, a held SurfaceTexture is handed to a MediaTextureView unless that view
     * already uses it; the held reference is dropped in every case.
     */
    public void setRenderView(RenderView renderView) {
        this.renderView = renderView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && pendingSurfaceTexture != null && renderView instanceof MediaTextureView
                && ((MediaTextureView) renderView).getSurfaceTexture() != pendingSurfaceTexture) {
            ((MediaTextureView) renderView).setSurfaceTexture(pendingSurfaceTexture);
        }
        pendingSurfaceTexture = null;

        // With a live player, the view is synced to the current video size, the sample aspect
        // ratio (unless the layout is locked) and the keep-screen-on state; without a player,
        // initPlayer calls this again later.
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            renderView.setPlayer(this);
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            }
            if (!layoutLocked && mp.getVideoSarNum() > 0 && mp.getVideoSarDen() > 0) {
                renderView.setVideoSampleAspectRatio(mp.getVideoSarNum(), mp.getVideoSarDen());
            }
            renderView.setKeepScreenOn(screenOnWhilePlaying && isActiveState());
        }
    }

    @Override
    public void setSurface(Surface surface) {

        // A held SurfaceTexture is released before the player switches to the new surface.
        if (pendingSurfaceTexture != null) {
            pendingSurfaceTexture.release();
            pendingSurfaceTexture = null;
            LogHelper.logWarn(TAG, "switching surface while an surfaceTexture on held");
        }

        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.setSurface(surface);
            // Replays a refresh that was requested while no surface was present.
            if (pendingRefresh && surface != null) {
                refreshFrame();
            }
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {

        if (pendingSurfaceTexture != null) {
            pendingSurfaceTexture.release();
            pendingSurfaceTexture = null;
            LogHelper.logWarn(TAG, "switching surface while an surfaceTexture on held");
        }

        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.setDisplay(sh);

            if (pendingRefresh && sh != null) {
                refreshFrame();
            }
        }
    }

    /**
     * When true, sample aspect ratio updates stop reaching the view, while size updates still do.
     */
    private boolean layoutLocked = false;

    public void setLayoutLocked(boolean layoutLocked) {
        this.layoutLocked = layoutLocked;
    }

    @Override
    public void onVideoSizeChanged(PlayerInstance mp, int width, int height, int sar_num, int sar_den) {
        if (renderView != null) {
            renderView.setVideoSize(width, height);
            if (!layoutLocked) {
                renderView.setVideoSampleAspectRatio(sar_num, sar_den);
            }
        }
        notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
    }

    @Override
    public void onPlayStateChange(int playState) {
        notifyOnPlayStateChange(playState);
    }

    @Override
    public void onSeekComplete(PlayerInstance mp, boolean success) {
        // BasePlayer receives success as 1 and failure as 0.
        notifyOnSeekComplete(success ? 1 : 0);
    }

    @Override
    public void onPrepared(PlayerInstance mp) {
        //点播状态
        if (bufferingProfile != 1) {
            // Example: an error at 42000 ms stores 42000, so after the restart the player seeks
            // there and the field goes back to -1.
            if (seekPosition > 0) {
                seekTo(seekPosition);
                seekPosition = -1;
            }
        }

        notifyonPrepared();

        // Reporting 100 clears the buffering flag and cancels the loading timeout that prepare
        // armed with its 0% report.
        onBufferingUpdate(mp, 100);
        updateKeepScreenOn(screenOnWhilePlaying);

    }

    @Override
    public boolean onNativeInvoke(int what, Bundle args) {
        return notifyOnNativeInvoked(what, args);
    }


    @Override
    public boolean onError(PlayerInstance mp, int what, int extra) {
        // A listener that returns true consumes the error, and then no position is saved and no
        // restart happens.
        if (notifyOnError(what, extra)) {
            return true;
        }

        // remember the position so a retried playback can resume there
        if (mediaPlayer != null && bufferingProfile != 1 && mediaPlayer.getCurrentPosition() > 0) {
            seekPosition = mediaPlayer.getCurrentPosition();
        }

        // Only 802 and 807 restart: reset creates a fresh player, and start then goes through
        // prepare when that player is not in an active state. Other codes, such as the 806
        // timeout, are only reported; the method returns true in every case.
        if (what == 802 || what == 807) {

            reset();

            if (what == 802) {
                options.setErrorCode(1);
            }
            start();
        }
        return true;
    }

    /**
     * Created once and then reused, so that stop and releasePlayer can cancel it with
     * removeCallbacks.
     */
    private Runnable prepareRetryRunnable = null;
    /**
     * Read by setRenderView, which hands it to a new MediaTextureView; freed by setSurface,
     * setDisplay and release; onSurfaceTextureDestroying compares surfaces against it.
     */
    private SurfaceTexture pendingSurfaceTexture = null;

    /**
     * Prepare for playback.
     * This is an asynchronous operation.
     */
    public void prepare() {
        // The interceptor may rewrite the source and is given this controller; if it is not ready,
        // prepare stops, and preparing needs another call.
        if (interceptor != null) {
            dataSource = interceptor.intercept(dataSource, this);
            if (!interceptor.isReady()) {
                return;
            }
        }

        if (mediaPlayer == null) {
            initPlayer();
        }
        MTMediaPlayer mp = mediaPlayer;

        // Without a render view, prepare stops after creating the player, and setRenderView does
        // not resume it, so prepare must be called again.
        if (renderView == null) {
            return;
        }

        // put retry runnable
        if (options.needsSurface() && !renderView.hasSurface()) {
            // If the config needs a surface the view lacks, prepare is tried again every 50 ms,
            // running interception again each time, until stop or releasePlayer cancels it.
            LogHelper.logWarn(TAG, "retry: prepareAsync but surface is null");
            if (prepareRetryRunnable == null) {
                prepareRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        prepare();
                    }
                };
            }
            handler.postDelayed(prepareRetryRunnable, 50);
            return;
        }

        // Reporting 0% marks the state as buffering and arms the loadingTimeoutRunnable timeout when
        // maxLoadingTime > 0.
        onBufferingUpdate(this, 0);
        // Clearing completed here lets start use the normal path once the new source is prepared.
        completed = false;
        // Options are applied before setDataSource so that they take effect for this source.
        configurePlayer(mp);

        renderView.setPlayer(this);
        mp.setDataSource(dataSource);
        mp.prepareAsync();
    }

    /**
     * Applied now if a player exists; otherwise initPlayer applies it.
     */
    public void setVolume(float volume) {
        MTMediaPlayer mp = mediaPlayer;
        this.volume = volume;
        if (mp != null) {
            mp.setAudioVolume(volume);
        }
    }

    /**
     * Takes effect only when initPlayer next creates a player.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Given in milliseconds, as used by postDelayed; 0 disables the timeout.
     */
    public void setMaxLoadingTime(long maxLoadingTime) {
        this.maxLoadingTime = maxLoadingTime;
    }

    /**
     * Applied now if a player exists; otherwise initPlayer applies it.
     */
    public void setLooping(boolean looping) {
        MTMediaPlayer mp = mediaPlayer;
        this.looping = looping;
        if (mp != null) {
            mp.setLooping(looping);
        }
    }

    @Override
    public boolean onCompletion(PlayerInstance mp) {
        // With completed set, the next start calls mp.start on the same player instead of
        // preparing again.
        completed = true;
        updateKeepScreenOn(false);
        return notifyOnCompletion();
    }

    @Override
    public boolean onInfo(PlayerInstance mp, int what, int extra) {
        return notifyOnInfo(what, extra);
    }

    /**
     * Stops playback at any time and can be started again by {@link #prepare()} or {@link #start()}.
     */
    public void stop() {
        // Keeps the player instance and any saved seekPosition; only a pending prepare retry is
        // cancelled.
        final MTMediaPlayer mp = mediaPlayer;
        completed = false;
        if (mp != null) {
            mp.stop();
            updateKeepScreenOn(false);
        }
        if (handler != null && prepareRetryRunnable != null) {
            handler.removeCallbacks(prepareRetryRunnable);
        }
    }

    public void setInterceptor(Downloader interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Read by configurePlayer, onPrepared and onError, so a change takes effect at the next
     * prepare.
     */
    public void setBufferingProfile(int bufferingProfile) {
        this.bufferingProfile = bufferingProfile;
    }

    /**
     * Applied now if a player exists; otherwise initPlayer applies it.
     */
    public void setAutoPlay(boolean autoPlay) {
        MTMediaPlayer mp = mediaPlayer;
        this.autoPlay = autoPlay;
        if (mp != null) {
            mp.setAutoPlay(autoPlay);
        }
    }

    @Override
    public void start() {
        final MTMediaPlayer mp = mediaPlayer;
        // If the player is neither completed nor active (prepared, playing or paused), start()
        // means prepare. With no dataSource it does nothing. Otherwise mp is non-null here,
        // because isActiveState() or completed required a player.
        if (!completed && !isActiveState()) {
            if (dataSource != null) {   //start->prepare
                // events sent in prepare
                prepare();
            }
            return;
        }

        // Cleared before starting so that isPlaying follows the player's own state again.
        completed = false;
        mp.start();
        updateKeepScreenOn(screenOnWhilePlaying);
    }

    public void pause() {
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            mp.pause();
            updateKeepScreenOn(false);
        }
    }

    public boolean isPlaying() {
        MTMediaPlayer mp = mediaPlayer;
        // After completion this returns false whatever the player reports.
        if (isCompleted()) {
            return false;
        }
        if (mp != null) {
            return mp.isPlaying();
        }
        return false;
    }

    /**
     * Play states 0, 1 and 6 count as inactive and every other state as active; no player counts
     * as inactive.
     */
    public boolean isActiveState() {
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            int playState = mp.getPlayState();
            return playState != 0
                    && playState != 1
                    && playState != 6;
        }
        return false;
    }

    public boolean isStarted() {
        MTMediaPlayer mp = mediaPlayer;
        return mp != null && mp.getPlayState() == 3;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * States 6 and 0, or no player at all, count as idle; state 1 is neither idle nor active.
     */
    public boolean isIdle() {
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            int playState = mp.getPlayState();
            return playState == 6 || playState == 0;
        }
        return true;
    }

    public long getCurrentPosition() {
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            return mp.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long position) {
        seekTo(position, false);
    }

    public void seekTo(long position, boolean accurate) {
        RenderView renderView = this.renderView;
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            long duration = mediaPlayer.getDuration();
            // never seek closer than 300 to the end
			long seekMax = duration - 300L;
			if (position > seekMax) {
				position = seekMax;
			}

            mp.seekTo(position, accurate);

            // Each seek restarts the timeout; onSeekComplete does not cancel it, and only a
            // buffering report of 0 or 100, another seek or releasePlayer does.
            handler.removeCallbacks(loadingTimeoutRunnable);
            if (maxLoadingTime > 0) {
                handler.postDelayed(loadingTimeoutRunnable, maxLoadingTime);
            }
        }
    }

    public long getDuration() {
        MTMediaPlayer mp = mediaPlayer;
        if (mp != null) {
            return mp.getDuration();
        }
        return 0;
    }

    public void release() {
        // A held SurfaceTexture is released unless the MediaTextureView already uses it; then the
        // view, the player and the listeners are cleared, so a later prepare needs a new render
        // view.
        if (pendingSurfaceTexture != null && renderView instanceof MediaTextureView
                && ((MediaTextureView) renderView).getSurfaceTexture() != pendingSurfaceTexture) {
            pendingSurfaceTexture.release();
        }
        pendingSurfaceTexture = null;
        releaseRenderView();
        releasePlayer();
        resetListeners();
    }

    /**
     * Releases the current MTMediaPlayer and creates a new one in its uninitialized state.
     */
    public void reset() {
        // Unlike release, this keeps the render view (only cleared) and the listeners, and creates
        // a new player at once with the cached settings reapplied.
        MTMediaPlayer mp = mediaPlayer;
        if (renderView != null) {
            renderView.clear();
        }
        if (mp != null) {
            releasePlayer();
            updateKeepScreenOn(false);
        }
        completed = false;
        initPlayer();
    }

    public boolean isBuffering() {
        return buffering;
    }


    public void markNeedsRefresh() {
        pendingRefresh = true;
    }

    public void refreshFrame() {
        // Does nothing unless the player is active; without a surface it only sets pendingRefresh,
        // which a later setSurface or setDisplay acts on.
        if (!isActive() || mediaPlayer == null) {
            return;
        }

        if (renderView == null || !renderView.hasSurface()) {
            markNeedsRefresh();
            return;
        }

        // The refresh is requested now and once more 50 ms later, and pendingRefresh is cleared
        // only after the second request.
        mediaPlayer.requestForceRefresh();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final MTMediaPlayer mp = mediaPlayer;
                if (mp != null) {
                    mp.requestForceRefresh();
                }
                pendingRefresh = false;
            }
        }, 50);
    }

    public int getVideoDecoder() {
        MTMediaPlayer mp = mediaPlayer;
        // Returns 0 when no player exists.
        if (mp == null) {
            return 0;
        }
        return mp.getVideoDecoder();
    }

    @Override
    public void onBufferingUpdate(PlayerInstance mp, int percent) {
        // Any value outside 0 to 99 counts as finished and is reported as 100; for example, both
        // 150 and -5 become 100.
        if (percent >= 0 && percent < 100) {
            buffering = true;
        } else {
            buffering = false;
            percent = 100;
        }

        // 0 removes and then re-posts the timeout, so only one is ever pending; 100 cancels it;
        // values 1 to 99 leave it running.
        if (percent == 0 || percent == 100) {
            handler.removeCallbacks(loadingTimeoutRunnable);
        }
        if (percent == 0 && maxLoadingTime > 0) {
            handler.postDelayed(loadingTimeoutRunnable, maxLoadingTime);
        }
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public boolean onSurfaceTextureDestroying(SurfaceTexture surface) {
        // Returns false only when the surface is the SurfaceTexture this controller holds, and
        // true when none is held or the surface is a different one.
        return pendingSurfaceTexture == null || pendingSurfaceTexture != surface;
    }
}
