/*
 * Stand-in for the player interface of the native (ffmpeg-based) media player core of
 * com.renvozo.mtplayer, which is not served. Declares the members and listeners the app's player
 * classes use.
 */
package com.renvozo.mtplayer;

import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

public interface PlayerInstance {

    void start();

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder holder);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setScreenOnWhilePlaying(boolean screenOn, SurfaceHolder secondSurface);

    interface BufferingProgressListener {
        void onBufferingUpdate(PlayerInstance player, int percent);
    }

    interface CompletionListener {
        boolean onCompletion(PlayerInstance player);
    }

    interface ErrorListener {
        boolean onError(PlayerInstance player, int what, int extra);
    }

    interface InfoListener {
        boolean onInfo(PlayerInstance player, int what, int extra);
    }

    interface NativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    interface PlayStateListener {
        void onPlayStateChange(int playState);
    }

    interface PreparedListener {
        void onPrepared(PlayerInstance player);
    }

    interface SeekCompleteListener {
        void onSeekComplete(PlayerInstance player, boolean success);
    }

    interface VideoSizeListener {
        void onVideoSizeChanged(PlayerInstance player, int width, int height, int sarNum, int sarDen);
    }
}
