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
    public void setVideoSize(int width, int height) {
        measure.videoWidth = width;
        measure.videoHeight = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        measure.sarNum = sarNum;
        measure.sarDen = sarDen;
        requestLayout();
    }

    @Override
    public void setVideoRotation(int rotation) {
        measure.rotation = rotation;
        requestLayout();
    }

    @Override
    public void setLayoutMode(int mode) {
        measure.layoutMode = mode;
        requestLayout();
    }

    @Override
    public void setLayoutSize(int width, int height) {
        measure.layoutWidth = width;
        measure.layoutHeight = height;
        requestLayout();
    }

    @Override
    public void setViewSize(int width, int height) {
        measure.viewWidth = width;
        measure.viewHeight = height;
        requestLayout();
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
