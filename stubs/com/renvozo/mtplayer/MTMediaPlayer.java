/*
 * Stand-in for the native (ffmpeg-based) player of com.renvozo.mtplayer, which is not served. It
 * hands playback on to android.media.MediaPlayer and reports its events in the native player's
 * terms. Play states: 0 idle, 1 preparing, 3 prepared or playing, 4 paused, 5 completed,
 * 6 stopped or failed. Native options are kept but have no effect on the platform player.
 */
package com.renvozo.mtplayer;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MTMediaPlayer extends BasePlayer {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_STOPPED = 6;

    /** Info sent when the first video frame is on screen. */
    public static final int INFO_VIDEO_RENDERING_START = 2;

    private static int logLevel;

    private final Map<String, Object> options = new HashMap<>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private int playState = STATE_IDLE;
    private boolean autoPlay = true;
    private boolean looping;
    private float volume = 1.0f;
    private float playbackRate = 1.0f;
    private int videoWidth;
    private int videoHeight;
    private SurfaceHolder surfaceHolder;
    private Surface surface;

    public MTMediaPlayer() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setPlayState(STATE_PREPARED);
                notifyonPrepared();
                if (autoPlay) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlayState(STATE_COMPLETED);
                notifyOnCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setPlayState(STATE_STOPPED);
                return notifyOnError(what, extra);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return notifyOnInfo(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                        ? INFO_VIDEO_RENDERING_START : what, extra);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                notifyOnBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                notifyOnSeekComplete(1);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                notifyOnVideoSizeChanged(width, height, 1, 1);
            }
        });
    }

    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path) {
        try {
            if (playState != STATE_IDLE) {
                mediaPlayer.reset();
                applySettings();
            }
            mediaPlayer.setDataSource(path);
            setPlayState(STATE_IDLE);
        } catch (IOException | RuntimeException e) {
            setPlayState(STATE_STOPPED);
            notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void prepareAsync() {
        if (playState == STATE_STOPPED) {
            return;
        }
        setPlayState(STATE_PREPARING);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (playState == STATE_PREPARED || playState == STATE_PAUSED || playState == STATE_COMPLETED) {
            mediaPlayer.start();
            if (playbackRate != 1.0f) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackRate));
            }
            setPlayState(STATE_PREPARED);
        }
    }

    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setPlayState(STATE_PAUSED);
        }
    }

    public void stop() {
        if (playState != STATE_IDLE && playState != STATE_PREPARING && playState != STATE_STOPPED) {
            mediaPlayer.stop();
        }
        setPlayState(STATE_STOPPED);
    }

    public void release() {
        mediaPlayer.release();
        setPlayState(STATE_STOPPED);
    }

    public void seekTo(long position, boolean accurate) {
        mediaPlayer.seekTo(position, accurate ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    public boolean isPlaying() {
        return playState == STATE_PREPARED && mediaPlayer.isPlaying();
    }

    public int getPlayState() {
        return playState;
    }

    public long getCurrentPosition() {
        return playState == STATE_IDLE || playState == STATE_STOPPED ? 0 : mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return playState == STATE_PREPARED || playState == STATE_PAUSED || playState == STATE_COMPLETED
                ? mediaPlayer.getDuration() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** The platform player reports square pixels. */
    public int getVideoSarNum() {
        return videoWidth > 0 ? 1 : 0;
    }

    public int getVideoSarDen() {
        return videoHeight > 0 ? 1 : 0;
    }

    /** 0: the platform chooses the decoder. */
    public int getVideoDecoder() {
        return 0;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        this.surfaceHolder = null;
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        this.surface = null;
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder secondSurface) {
        mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        mediaPlayer.setLooping(looping);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAudioVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    /** Applied when playback starts. */
    public void setPlaybackRate(float playbackRate) {
        this.playbackRate = playbackRate;
    }

    /** Redraws the current frame: the platform player does this by itself. */
    public void requestForceRefresh() {
    }

    private void applySettings() {
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(volume, volume);
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        } else if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    private void setPlayState(int state) {
        if (playState != state) {
            playState = state;
            notifyOnPlayStateChange(state);
        }
    }
}
