package com.renvozo.mtplayer.widget;

/**
 * A view the player renders video into. Implemented by {@link MediaSurfaceView} (type 0),
 * {@link MediaTextureView} (type 1) and {@link MediaGLSurfaceView} (type 2).
 */
public interface RenderView {

    int getRenderViewType();

    /** Hands this view's surface to the player, now or as soon as the surface exists. */
    void setPlayer(MediaPlayerController player);

    boolean hasSurface();

    /** Detaches the view from its player. */
    void clear();

    void setVideoSize(int width, int height);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int rotation);

    void setLayoutMode(int mode);

    /** The content size to lay out instead of the decoded video size. */
    void setLayoutSize(int width, int height);

    /** The window the video is laid out in instead of the parent's measure. */
    void setViewSize(int width, int height);

    void setKeepScreenOn(boolean keepScreenOn);
}
