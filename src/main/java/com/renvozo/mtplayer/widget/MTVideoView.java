/*
 * A FrameLayout that drives a MediaPlayerController. Settings are kept in fields and pushed to the
 * player whenever one exists, and initPlayer replays them when a player is created, so setters
 * work before or after playback starts. Player callbacks arrive through the implemented listener
 * interfaces. They update the controller and cover, then go to the optional external listeners.
 * startPlayback first tries to take a cached player for the current path, otherwise creates one,
 * makes sure a render view of the chosen type exists, then sets the data source and starts.
 * release stops playback and drops the player and render view, so the next startPlayback builds
 * fresh ones.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.mtplayer.DecoderConfig;
import com.renvozo.mtplayer.Downloader;
import com.renvozo.mtplayer.PlayerInstance;
import com.renvozo.mtplayer.R;
import com.renvozo.mtplayer.helper.PlayerCache;

/**
 * Video view that hosts a render view, a cover image and an optional media controller.
 */
public class MTVideoView extends FrameLayout
        implements PlayerInstance.BufferingProgressListener, PlayerInstance.CompletionListener, PlayerInstance.ErrorListener,
        PlayerInstance.InfoListener, PlayerInstance.NativeInvokeListener, PlayerInstance.PlayStateListener, PlayerInstance.PreparedListener,
        PlayerInstance.SeekCompleteListener, PlayerInstance.VideoSizeListener, MediaController.MediaControllerListener {
    /**
     * Kept so initPlayer can reapply it to a new or replaced player. The same holds for
     * playbackRate, nativeLogLevel, maxLoadingTime, streamType, looping, autoPlay and downloader.
     */
    private float audioVolume = 1.0f;

    private View.OnClickListener playListener;
    private float playbackRate = 1.0f;

    /**
     * Fraction of the view height used by touchListener. The default 0 means no touch at or below
     * the top edge shows the controller.
     */
    private float touchShowControllerArea = 0f;
    private int nativeLogLevel = 8;
    /**
     * Filled only by onVideoSizeChanged and read only through the getters; the layout is not
     * recomputed from them here.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoSarNum = 0;
    private int videoSarDen = 0;
    private long maxLoadingTime = 0;

    /**
     * Last rotation reported by info 4. It is stored even when autoRotate is off, but then not
     * applied.
     */
    private int rotationInfo = 0;
    private int videoRotation = 0;
    private boolean autoRotate = true;

    /**
     * Filled by info 10 and 11. Each arrival reapplies the layout size with the latest pair, so
     * the first one pairs with 0 or a stale value. For example, info 10 with 1280 gives
     * setLayoutSize(1280, 0), then info 11 with 720 gives (1280, 720).
     */
    private int videoWidthInfo = 0;
    private int videoHeightInfo = 0;
    /**
     * Kept so createRenderView can apply them to a newly created render view.
     */
    private int layoutWidth = 0;
    private int layoutHeight = 0;
    private boolean autoPadding = true;

    /**
     * Also the key used to take a player from PlayerCache.
     */
    private String videoPath;
    private boolean looping = false;
    private boolean autoPlay = true;
    /**
     * Set by seekToAccurate and cleared by onSeekComplete and onError. While it is true, a
     * buffering update of 100 does not hide the buffering indicator.
     */
    private boolean seeking = false;
    private boolean renderVisible = true;
    private boolean screenOnWhilePlaying = false;

    private int layoutMode = 1;
    /**
     * -1 means unset. createRenderView reapplies the override only when both values are positive.
     */
    private int overrideWidth = -1;
    private int overrideHeight = -1;

    private int streamType = 0;
    /**
     * The requested render view type. startPlayback recreates the render view when the current
     * view reports a different type.
     */
    private int renderViewType;
    private boolean ignoreVideoSAR = false;
    private DecoderConfig decoderConfig = new DecoderConfig();

    private Downloader downloader;
    private View controllerView;
    private ImageView coverView;

    private MediaPlayerController player;
    private MediaController mediaController;
    private RenderView renderView;

    private PlayerInstance.CompletionListener completionListener;
    private PlayerInstance.ErrorListener errorListener;
    private PlayerInstance.PreparedListener preparedListener;
    private PlayerInstance.SeekCompleteListener seekCompleteListener;
    private PlayerInstance.InfoListener infoListener;
    private PlayerInstance.NativeInvokeListener nativeInvokeListener;
    private PlayerInstance.PlayStateListener playStateListener;
    private PlayerInstance.BufferingProgressListener bufferingProgressListener;

    // Touches in the upper part of the view (as a fraction of its height) show the controller
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns true, consuming the touch, only when a controller exists and the touch is
            // inside the area; other touches pass on.
            int viewHeight = MTVideoView.this.getHeight();
            if (mediaController == null)
                return false;
            if (motionEvent.getY() < viewHeight * touchShowControllerArea) {
                mediaController.show();
                return true;
            }
            return false;
        }
    };

    public MTVideoView(Context context) {
        super(context);
        this.setupView(context, null);
    }

    public MTVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setupView(context, attributeSet);
    }

    /**
     * Runs only with XML attributes, so a view built from code alone has no cover view. Such a
     * view also gets no render view until startPlayback.
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MTVideoView);
            this.screenOnWhilePlaying = typedArray.getBoolean(R.styleable.MTVideoView_keep_screen_on_while_playing, false);
            int renderViewType = typedArray.getInt(R.styleable.MTVideoView_render_view, -1);
            if (renderViewType > -1)
                this.createRenderView(context, renderViewType);
            this.coverView = new ImageView(context);
            // Added after any render view and before the controller view, so it sits above the
            // video and below the controls; -1 is MATCH_PARENT.
            this.addView(this.coverView, -1, -1);
            this.coverView.setVisibility(View.GONE);
            // A resource id of 0 means the attribute is absent, so no controller view is inflated.
            int controllerLayoutId = typedArray.getResourceId(R.styleable.MTVideoView_media_controller_layout, 0);
            if (controllerLayoutId != 0)
                this.inflateControllerView(context, controllerLayoutId);
            this.touchShowControllerArea = typedArray.getFloat(R.styleable.MTVideoView_touch_show_controller_area, 0.0f);
            // The TypedArray must be recycled after reading and is not used past this point.
            typedArray.recycle();
        }
    }

    /**
     * Also used for players taken from PlayerCache, so callbacks from a cached player reach this
     * view.
     */
    private void bindPlayerListeners(MediaPlayerController player) {
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnNativeInvokeListener(this);
        player.setOnPlayStateChangeListener(this);
    }

    private void inflateControllerView(Context context, int layoutId) {
        // Inflated with no parent, so the layout root's own layout parameters are ignored and
        // addView gives it default ones.
        View layoutView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        this.controllerView = layoutView;
        this.addView(layoutView);
    }

    /**
     * The controller is wrapped only after initAttributes, since that is where controllerView gets
     * inflated.
     */
    private void setupView(Context context, AttributeSet attributeSet) {
        initAttributes(context, attributeSet);
        if (this.controllerView != null) {
            this.setMediaControllerView(this.controllerView);
        }
    }

    /**
     * Builds the player from the stored decoder config. The setter calls keep each field and the
     * player in step. setIgnoreVideoSAR only stores its flag, so that flag reaches a player only
     * here.
     */
    private void initPlayer() {
        this.player = new MediaPlayerController(this.decoderConfig);
        this.player
                .setLayoutLocked(this.ignoreVideoSAR);
        this.bindPlayerListeners(this.player);
        if (this.renderView != null) {
            this.player.setRenderView(this.renderView);
        }
        this.player.setScreenOnWhilePlaying(this.screenOnWhilePlaying);
        this.setNativeLogLevel(this.nativeLogLevel);
        this.setStreamType(this.streamType);
        this.setMaxLoadingTime(this.maxLoadingTime);
        this.setPlaybackRate(this.playbackRate);
        this.setAudioVolume(this.audioVolume);
        this.setLooping(this.looping);
        this.setAutoPlay(this.autoPlay);
        this.setDownloader(this.downloader);
    }

    /**
     * Resets the controller and shows the cover even when there is no player.
     */
    private void stopPlayback() {
        if (this.player != null) {
            this.player.stop();
        }
        this.resetControllerAndCover();
    }

    private void resetControllerAndCover() {
        if (this.mediaController != null) {
            this.mediaController.setPaused(false);
            this.mediaController.reset();
        }
        this.setCoverVisible(true);
    }

    /**
     * After this, startPlayback has to create both the player and the render view again.
     */
    private void releasePlayerAndRenderView() {
        if (this.player != null) {
            this.player.release();
        }
        this.player = null;
        if (this.renderView != null) {
            this.removeView((View) this.renderView);
            this.renderView = null;
        }
    }

    @Override
    public void startPlayback() {
        // A player taken from the cache replaces any current one and skips initPlayer.
        this.loadPlayerFromCache();
        if (this.player == null) {
            this.initPlayer();
        }
        // With no path set, a player is still created but nothing is played.
        if (this.videoPath == null) {
            return;
        }
        // This is where a code-built view gets its first render view, and where a changed
        // renderViewType takes effect.
        if (this.renderView == null || this.renderView.getRenderViewType() != this.renderViewType) {
            this.createRenderView(this.getContext(), this.renderViewType);
        }
        // A player that is playing and not completed is left alone, so repeated calls don't
        // restart it.
        if (this.player.isPlaying() && !this.player.isCompleted()) {
            return;
        }
        if (this.player.isCompleted()) {
            this.setCoverVisible(false);
        }
        // The data source is set on every start, including a restart after completion.
        this.player.setDataSource(this.videoPath);
        this.player.start();
        // The play listener gets this view as the clicked view.
        if (this.playListener != null) {
            this.playListener.onClick(this);
        }
        if (this.mediaController != null) {
            this.mediaController.setPlaying(true);
            // If the player is buffering right after start, the controller shows 0% progress.
            if (this.player.isBuffering()) {
                this.mediaController.updateBufferingProgress(0);
            }
        }
    }

    @Override
    public void onPlayStateChange(int state) {
        if (this.playStateListener != null) {
            this.playStateListener.onPlayStateChange(state);
        }
    }

    /**
     * Stored even without a render view; createRenderView applies the stored value later.
     */
    public void setLayoutSize(int layoutWidth, int layoutHeight) {
        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
        if (this.renderView != null) {
            this.renderView.setLayoutSize(layoutWidth, layoutHeight);
            this.refreshRender();
        }
    }

    @Override
    public void seekTo(long position) {
        this.seekToAccurate(position, false);
    }

    /**
     * Ignored when there is no player, and then the seeking flag is left unchanged.
     */
    public void seekToAccurate(long position, boolean accurate) {
        if (this.player != null) {
            this.seeking = true;
            this.player.seekTo(position, accurate);
        }
    }

    public void createRenderView(Context context, int renderViewType) {
        // The player's display is detached before the old view is removed, and the field is
        // cleared first.
        if (this.renderView != null) {
            if (this.player != null) {
                this.player.setDisplay(null);
            }
            View render_view = (View) this.renderView;
            this.renderView = null;
            this.removeView(render_view);
        }
        this.renderViewType = renderViewType;

        // Type 2 is the GL view and 1 the texture view. Any other value, including the default 0,
        // gives the surface view, while the field keeps the raw value.
        if (renderViewType == 2) {
            this.renderView = new MediaGLSurfaceView(context);
        } else if (renderViewType == 1) {
            this.renderView = new MediaTextureView(context);
        } else {
            this.renderView = new MediaSurfaceView(context);
        }

        // Index 0 keeps the render view below the cover and controller; -1 by -1 fills the parent,
        // centred.
        FrameLayout.LayoutParams renderLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        renderLayoutParams.gravity = Gravity.CENTER;
        this.addView((View) this.renderView, 0, renderLayoutParams);

        if (this.player != null) {
            this.player.setRenderView(this.renderView);
        }

        // Replays the stored rotation, layout size, mode and visibility on the new view.
        this.setVideoRotation(this.videoRotation);
        this.setLayoutSize(this.layoutWidth, this.layoutHeight);
        this.setLayoutMode(this.layoutMode);
        this.setRenderVisible(this.renderVisible);

        if (this.overrideWidth > 0 && this.overrideHeight > 0) {
            this.setOverrideSize(this.overrideWidth, this.overrideHeight);
        }
    }

    @Override
    public void onPrepared(PlayerInstance iPlayerInstance) {
        if (this.mediaController != null) {
            this.mediaController.setPrepared(true);
            this.mediaController.onPlayerPrepared();
        }
        if (this.preparedListener != null) {
            this.preparedListener.onPrepared(iPlayerInstance);
        }
    }

    /**
     * Progress below 100 updates the indicator. At 100 or more the indicator is hidden unless a
     * seek is pending, in which case onSeekComplete hides it.
     */
    @Override
    public void onBufferingUpdate(PlayerInstance iPlayerInstance, int stream_progress) {
        if (this.mediaController != null) {
            if (stream_progress < 100) {
                this.mediaController.updateBufferingProgress(stream_progress);
            } else {
                if (!this.seeking) {
                    this.mediaController.hideBuffering();
                }
            }
        }
        if (this.bufferingProgressListener != null) {
            this.bufferingProgressListener.onBufferingUpdate(iPlayerInstance, stream_progress);
        }
    }

    @Override
    public void onVideoSizeChanged(PlayerInstance iPlayerInstance, int video_width, int video_height, int video_sar_num, int video_sar_den) {
        this.videoWidth = video_width;
        this.videoHeight = video_height;
        this.videoSarNum = video_sar_num;
        this.videoSarDen = video_sar_den;
    }

    /**
     * The external listener runs first. The indicator is then hidden only if the player has
     * stopped buffering.
     */
    @Override
    public void onSeekComplete(PlayerInstance iPlayerInstance, boolean isFastSeek) {
        if (this.seekCompleteListener != null) {
            this.seekCompleteListener.onSeekComplete(iPlayerInstance, isFastSeek);
        }
        this.seeking = false;
        MediaPlayerController player = this.player;
        if (this.mediaController != null && player != null && !player.isBuffering()) {
            this.mediaController.hideBuffering();
        }
    }

    @Override
    public boolean onNativeInvoke(int statusCode, Bundle statusBundle) {
        if (this.nativeInvokeListener != null) {
            return this.nativeInvokeListener.onNativeInvoke(statusCode, statusBundle);
        }
        return false;
    }

    /**
     * seeking is cleared first so later buffering updates can hide the indicator. Returns true
     * only when the external listener handles the error, and false on every other path.
     */
    @Override
    public boolean onError(PlayerInstance iPlayerInstance, int errorCode, int exception_code) {
        this.seeking = false;
        if (this.errorListener != null && this.errorListener.onError(iPlayerInstance, errorCode, exception_code)) {
            return true;
        }
        // Error codes 802 and 807 leave the controller and cover untouched
        boolean recoverable = true;
        switch (errorCode) {
            case 802:
            case 807:
                recoverable = false;
            default:
                if (recoverable) {
                    this.resetControllerAndCover();
                    return false;
                }
        }
        return false;
    }

    /**
     * Needs existing layout params. Values are written to them as given, so -1 and -2 act as
     * MATCH_PARENT and WRAP_CONTENT. The render view size is set only for a positive pair.
     */
    public void setOverrideSize(int overrideWidth, int overrideHeight) {
        this.overrideWidth = overrideWidth;
        this.overrideHeight = overrideHeight;
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.width = overrideWidth;
        layoutParams.height = overrideHeight;
        this.setLayoutParams(layoutParams);
        if (overrideWidth > 0 && overrideHeight > 0 && this.renderView != null) {
            this.renderView.setViewSize(overrideWidth, overrideHeight);
        }
    }

    /**
     * Returns false on every path.
     */
    @Override
    public boolean pause() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
            if (this.mediaController != null) {
                this.mediaController.setPlaying(false);
            }
        }
        return false;
    }

    /**
     * A true result from the external listener keeps the cover hidden. Otherwise the cover is
     * shown and the controller unpaused, and the method returns true on every path.
     */
    @Override
    public boolean onCompletion(PlayerInstance iPlayerInstance) {
        if ((this.completionListener != null && this.completionListener.onCompletion(iPlayerInstance))) {
            return true;
        }
        this.setCoverVisible(true);
        if (this.mediaController != null) {
            this.mediaController.setPaused(false);
        }
        return true;
    }

    @Override
    public boolean onInfo(PlayerInstance iPlayerInstance, int arg, int extra) {
        boolean handled;
        // Info 4 carries the rotation, 10 and 11 the width and height used for the layout size
        switch (arg) {
            case 4:
                this.rotationInfo = extra;
                if (this.autoRotate && this.rotationInfo != 0) {
                    this.setVideoRotation(extra);
                }
                break;
            case 11:
                this.videoHeightInfo = extra;
                if (this.autoPadding && this.videoHeightInfo != 0) {
                    this.setLayoutSize(this.videoWidthInfo, this.videoHeightInfo);
                }
                break;
            case 10:
                this.videoWidthInfo = extra;
                if (this.autoPadding && this.videoWidthInfo != 0) {
                    this.setLayoutSize(this.videoWidthInfo, this.videoHeightInfo);
                }
                break;
            default:
                break;
        }

        // The rotation and size handling above runs even when the external listener then handles
        // the info.
        handled = this.infoListener != null && this.infoListener.onInfo(iPlayerInstance, arg, extra);

        if (handled)
            return true;
        // Info 2 hides the cover only when no external listener handled it.
        if (arg == 2)
            this.setCoverVisible(false);
        return false;
    }

    @Override
    public boolean isPlaying() {
        return this.player != null ? this.player.isPlaying() : false;
    }

    /**
     * Stops first so the controller and cover are reset before the player is released.
     */
    public void release() {
        this.stopPlayback();
        this.releasePlayerAndRenderView();
    }

    public void refreshRender() {
        if (this.player != null) {
            this.player.refreshFrame();
        }
    }

    /**
     * takeCachedPlayer empties the cache even when the player it returns is idle. An idle player
     * is not adopted, so the current player stays, or startPlayback creates one.
     */
    public void loadPlayerFromCache() {
        MediaPlayerController player = PlayerCache.takeCachedPlayer(this.videoPath);
        if (player != null) {
            if (player.isIdle()) {
                return;
            }
            this.player = player;
            this.bindPlayerListeners(this.player);
            if (this.renderView != null) {
                this.player.setRenderView(this.renderView);
            }
            this.setCoverVisible(false);
            if (this.mediaController != null) {
                this.mediaController.setPrepared(true);
                // A cached player that is active but neither started nor completed is shown as
                // paused.
                if (!this.player.isStarted() && !this.player.isCompleted() && this.player.isActiveState()) {
                    this.mediaController.setPaused(true);
                } else {
                    this.mediaController.setPaused(false);
                }
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return this.player != null ? this.player.getCurrentPosition() : 0;
    }

    /**
     * Without a player this returns a copy of the stored config; with one, the player's own copy
     * of its options.
     */
    public DecoderConfig getDecoderConfigCopy() {
        if (this.player == null) {
            return new DecoderConfig().copyFrom(this.decoderConfig);
        }
        return this.player.copyOptions();
    }

    @Override
    public long getDuration() {
        return this.player != null ? this.player.getDuration() : 0;
    }

    public boolean getIgnoreVideoSAR() {
        return this.ignoreVideoSAR;
    }

    @Override
    public int getLayoutMode() {
        return this.layoutMode;
    }

    public int getRenderViewType() {
        return this.renderViewType;
    }

    public int getVideoDecoder() {
        return this.player == null ? 0 : this.player.getVideoDecoder();
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public int getVideoRotation() {
        return this.videoRotation;
    }

    public int getVideoSarDen() {
        return this.videoSarDen;
    }

    public int getVideoSarNum() {
        return this.videoSarNum;
    }

    public int getVideoWith() {
        return this.videoWidth;
    }

    public void setAudioVolume(float volume) {
        this.audioVolume = volume;
        if (this.player != null) {
            this.player.setVolume(volume);
        }
    }

    public void setAutoPadding(boolean enabled) {
        this.autoPadding = enabled;
    }

    public void setAutoPlay(boolean enabled) {
        this.autoPlay = enabled;
        if (this.player != null) {
            this.player.setAutoPlay(enabled);
        }
    }

    public void setAutoRotate(boolean enabled) {
        this.autoRotate = enabled;
    }

    public void setCoverVisible(boolean visible) {
        if (this.coverView != null) {
            this.coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies into the stored config for future players and also pushes the given config to the
     * current player.
     */
    public void setDecoderConfigCopyFrom(DecoderConfig config) {
        this.decoderConfig.copyFrom(config);
        if (this.player != null) {
            this.player.setOptions(config);
        }
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
        if (this.player != null) {
            this.player.setInterceptor(downloader);
        }
    }

    public void setIgnoreVideoSAR(boolean ignored) {
        this.ignoreVideoSAR = ignored;
    }

    @Override
    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
        if (this.renderView != null) {
            this.renderView.setLayoutMode(mode);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (this.player != null) {
            this.player.setLooping(looping);
        }
    }

    /**
     * Only the GL render view takes a lookup image; any other render view ignores it.
     */
    public void setLutImage(Bitmap lut) {
        if (this.renderView instanceof MediaGLSurfaceView) {
            ((MediaGLSurfaceView) this.renderView).setLutImage(lut);
        }
    }

    public void setMaxLoadingTime(long maxLoadingTime) {
        this.maxLoadingTime = maxLoadingTime;
        if (this.player != null) {
            this.player.setMaxLoadingTime(maxLoadingTime);
        }
    }

    /**
     * null removes the inflated controller view when one exists. The prepared state is taken from
     * the player, so a controller set later still reflects an active player.
     */
    public void setMediaController(MediaController controller) {
        if (controller == null && this.controllerView != null) {
            this.mediaController = null;
            this.removeView(this.controllerView);
            return;
        }
        this.mediaController = controller;
        if (this.mediaController != null) {
            this.mediaController.setControllerListener(this);
            this.mediaController.setPrepared(this.player != null ? this.player.isActiveState() : false);
            this.mediaController.setTouchListener(this.touchListener);
        }
    }

    public void setMediaControllerView(View controllerView) {
        this.setMediaController(new ViewMediaController(controllerView));
    }

    public void setNativeLogLevel(int nativeLogLevel) {
        this.nativeLogLevel = nativeLogLevel;
        if (this.player != null) {
            this.player.setLogLevel(nativeLogLevel);
        }
    }

    public void setOnBufferingProgressListener(PlayerInstance.BufferingProgressListener listener) {
        this.bufferingProgressListener = listener;
    }

    public void setOnCompletionListener(PlayerInstance.CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(PlayerInstance.ErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(PlayerInstance.InfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnNativeInvokeListener(PlayerInstance.NativeInvokeListener listener) {
        this.nativeInvokeListener = listener;
    }

    public void setOnPlayListener(View.OnClickListener listener) {
        this.playListener = listener;
    }

    public void setOnPlayStateChangeListener(PlayerInstance.PlayStateListener listener) {
        this.playStateListener = listener;
    }

    public void setOnPreparedListener(PlayerInstance.PreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnSeekCompleteListener(PlayerInstance.SeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
        if (this.player != null) {
            this.player.setPlaybackRate(playbackRate);
        }
    }

    public void setRenderVisible(boolean visible) {
        this.renderVisible = visible;
        if (this.renderView != null) {
            ((View) this.renderView).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOnWhilePlaying) {
        this.screenOnWhilePlaying = screenOnWhilePlaying;
        if (this.player != null) {
            this.player.setScreenOnWhilePlaying(screenOnWhilePlaying);
        }
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
        if (this.player != null) {
            // The stream type is passed to the player as its buffering profile.
            this.player.setBufferingProfile(streamType);
        }
    }

    public void setTouchShowControllerArea(float area) {
        this.touchShowControllerArea = area;
    }

    /**
     * Only stored. It takes effect on the next startPlayback, which also uses it as the cache key.
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setVideoRotation(int rotation) {
        this.videoRotation = rotation;
        if (this.renderView != null) {
            this.renderView.setVideoRotation(rotation);
            this.refreshRender();
        }
    }
}
