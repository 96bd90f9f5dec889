package com.renvozo.mtplayer.widget;

import android.view.View;

/**
 * A {@link MediaController} over an inflated controller view: a tap on the view plays or pauses,
 * and the view is activated while playing and selected while paused.
 */
public class ViewMediaController implements MediaController, View.OnClickListener {
    private final View controllerView;
    private MediaControllerListener listener;
    private boolean prepared;

    public ViewMediaController(View controllerView) {
        this.controllerView = controllerView;
        controllerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener attached yet, a tap does nothing; the view state is only changed
        // through setPlaying and setPaused.
        if (listener == null) {
            return;
        }
        if (listener.isPlaying()) {
            listener.pause();
        } else {
            listener.startPlayback();
        }
    }

    @Override
    public void show() {
        controllerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void reset() {
        // Clears the prepared flag as well, so buffering updates stop showing the view until
        // setPrepared(true) is called again.
        prepared = false;
        controllerView.setActivated(false);
        controllerView.setSelected(false);
    }

    @Override
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    @Override
    public void setPlaying(boolean playing) {
        controllerView.setActivated(playing);
    }

    @Override
    public void setPaused(boolean paused) {
        controllerView.setSelected(paused);
    }

    @Override
    public void onPlayerPrepared() {
        show();
    }

    /** The plain controller view has no buffering indicator: it only shows while the player waits. */
    @Override
    public void updateBufferingProgress(int percent) {
        // Updates that come before the player is marked prepared leave the view as it is.
        if (prepared) {
            show();
        }
    }

    @Override
    public void hideBuffering() {
    }

    @Override
    public void setControllerListener(MediaControllerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTouchListener(View.OnTouchListener listener) {
        controllerView.setOnTouchListener(listener);
    }
}
