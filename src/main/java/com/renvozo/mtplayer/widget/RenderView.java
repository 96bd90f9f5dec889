package com.renvozo.mtplayer.widget;

/**
 * A view the player renders video into. Implemented by {@link MediaSurfaceView} (type 0),
 * {@link MediaTextureView} (type 1) and {@link MediaGLSurfaceView} (type 2).
 */
public interface RenderView {

    /**
     * 0 for MediaSurfaceView, 1 for MediaTextureView, 2 for MediaGLSurfaceView.
     */
    int getRenderViewType();

    /** Hands this view's surface to the player, now or as soon as the surface exists. */
    void setPlayer(MediaPlayerController player);

    boolean hasSurface();

    /** Detaches the view from its player. */
    void clear();

    /**
     * This and requestLayout match View methods, so the implementing views need no code for them.
     */
    void setKeepScreenOn(boolean keepScreenOn);

    /** The layout state the view measures itself with. */
    VideoMeasure getVideoMeasure();

    void requestLayout();

    /**
     * Each setter stores into the VideoMeasure and requests layout; the value takes effect at the
     * next onMeasure.
     */
    default void setVideoSize(int width, int height) {
        getVideoMeasure().videoWidth = width;
        getVideoMeasure().videoHeight = height;
        requestLayout();
    }

    default void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        getVideoMeasure().sarNum = sarNum;
        getVideoMeasure().sarDen = sarDen;
        requestLayout();
    }

    default void setVideoRotation(int rotation) {
        getVideoMeasure().rotation = rotation;
        requestLayout();
    }

    default void setLayoutMode(int mode) {
        getVideoMeasure().layoutMode = mode;
        requestLayout();
    }

    /** The content size to lay out instead of the decoded video size. */
    default void setLayoutSize(int width, int height) {
        getVideoMeasure().layoutWidth = width;
        getVideoMeasure().layoutHeight = height;
        requestLayout();
    }

    /** The window the video is laid out in instead of the parent's measure. */
    default void setViewSize(int width, int height) {
        getVideoMeasure().viewWidth = width;
        getVideoMeasure().viewHeight = height;
        requestLayout();
    }
}
