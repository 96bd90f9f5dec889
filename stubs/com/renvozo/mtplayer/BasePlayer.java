/*
 * Stand-in for the listener-holding base class of the native media player core of
 * com.renvozo.mtplayer, which is not served: keeps one listener of each kind and hands events on.
 */
package com.renvozo.mtplayer;

import android.os.Bundle;

public abstract class BasePlayer implements PlayerInstance {

    private BufferingProgressListener bufferingProgressListener;
    private CompletionListener completionListener;
    private ErrorListener errorListener;
    private InfoListener infoListener;
    private NativeInvokeListener nativeInvokeListener;
    private PlayStateListener playStateListener;
    private PreparedListener preparedListener;
    private SeekCompleteListener seekCompleteListener;
    private VideoSizeListener videoSizeListener;

    public void setOnBufferingUpdateListener(BufferingProgressListener listener) {
        bufferingProgressListener = listener;
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnNativeInvokeListener(NativeInvokeListener listener) {
        nativeInvokeListener = listener;
    }

    public void setOnPlayStateChangeListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    public void resetListeners() {
        bufferingProgressListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        nativeInvokeListener = null;
        playStateListener = null;
        preparedListener = null;
        seekCompleteListener = null;
        videoSizeListener = null;
    }

    protected void notifyOnBufferingUpdate(int percent) {
        if (bufferingProgressListener != null) {
            bufferingProgressListener.onBufferingUpdate(this, percent);
        }
    }

    protected boolean notifyOnCompletion() {
        return completionListener != null && completionListener.onCompletion(this);
    }

    protected boolean notifyOnError(int what, int extra) {
        return errorListener != null && errorListener.onError(this, what, extra);
    }

    protected boolean notifyOnInfo(int what, int extra) {
        return infoListener != null && infoListener.onInfo(this, what, extra);
    }

    protected boolean notifyOnNativeInvoked(int what, Bundle args) {
        return nativeInvokeListener != null && nativeInvokeListener.onNativeInvoke(what, args);
    }

    protected void notifyOnPlayStateChange(int playState) {
        if (playStateListener != null) {
            playStateListener.onPlayStateChange(playState);
        }
    }

    protected void notifyonPrepared() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    protected void notifyOnSeekComplete(int success) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this, success != 0);
        }
    }

    protected void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }
}
