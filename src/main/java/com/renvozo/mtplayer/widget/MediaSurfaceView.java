/*
 * Gives the player its display through the SurfaceHolder callbacks. surfaceReady tracks whether
 * the holder's surface exists, and whichever of setPlayer and surfaceCreated happens second
 * attaches the holder, so their order does not matter. surfaceDestroyed tells the player to drop
 * the display.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Render view type 0: the player draws into this view's surface holder.
 */
public class MediaSurfaceView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    private final VideoMeasure measure = new VideoMeasure();
    private MediaPlayerController player;
    /**
     * True between surfaceCreated and surfaceDestroyed; hasSurface reports it.
     */
    private boolean surfaceReady;

    public MediaSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public int getRenderViewType() {
        return 0;
    }

    @Override
    public void setPlayer(MediaPlayerController player) {
        this.player = player;
        if (surfaceReady) {
            player.setDisplay(getHolder());
        }
    }

    @Override
    public boolean hasSurface() {
        return surfaceReady;
    }

    @Override
    public void clear() {
        // Only drops the reference: the holder callback stays registered, so later surface events
        // reach no player.
        player = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    public VideoMeasure getVideoMeasure() {
        return measure;
    }

    @Override
    public void setVideoSize(int width, int height) {
        // setFixedSize makes the surface buffer match the video size apart from the view's
        // measured size; the shared default then records the size and requests layout.
        getHolder().setFixedSize(width, height);
        RenderView.super.setVideoSize(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measure.measure(getContext(), widthMeasureSpec, heightMeasureSpec);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(size[0], size[1]);
        }
    }
}
