package com.renvozo.mtplayer.widget;

import android.view.View;

/**
 * Playback controls over an {@link MTVideoView}: told the player's state by the view, and driving
 * it back through {@link MediaControllerListener}.
 */
public interface MediaController {

    void show();

    void reset();

    void setPrepared(boolean prepared);

    void setPlaying(boolean playing);

    void setPaused(boolean paused);

    void onPlayerPrepared();

    void updateBufferingProgress(int percent);

    void hideBuffering();

    void setControllerListener(MediaControllerListener listener);

    void setTouchListener(View.OnTouchListener listener);

    /** What a controller may ask of the video view. */
    interface MediaControllerListener {

        void startPlayback();

        boolean pause();

        void seekTo(long position);

        boolean isPlaying();

        long getCurrentPosition();

        long getDuration();

        int getLayoutMode();

        void setLayoutMode(int mode);
    }
}
