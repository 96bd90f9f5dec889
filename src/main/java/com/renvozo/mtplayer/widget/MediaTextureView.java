/*
 * Wraps the view's SurfaceTexture in a Surface once it is available and gives it to the player,
 * either then or when setPlayer comes later. When the texture is destroyed the Surface reference
 * is dropped and the player decides the return value: true lets TextureView release the texture,
 * false keeps it for reuse.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Render view type 1: the player draws into a surface made from this view's texture. The player
 * may keep the texture over a view change ({@link MediaPlayerController#onSurfaceTextureDestroying}).
 */
public class MediaTextureView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    private final VideoMeasure measure = new VideoMeasure();
    private MediaPlayerController player;
    private Surface surface;

    public MediaTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public int getRenderViewType() {
        return 1;
    }

    @Override
    public void setPlayer(MediaPlayerController player) {
        this.player = player;
        if (surface != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean hasSurface() {
        return surface != null;
    }

    @Override
    public void clear() {
        player = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A new Surface each time a texture becomes available, since a later texture is a
        // different object.
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        surface = null;
        // With no player attached nothing holds the texture, so true lets TextureView release it;
        // otherwise the player's answer decides.
        return player == null || player.onSurfaceTextureDestroying(texture);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public VideoMeasure getVideoMeasure() {
        return measure;
    }

    @Override
    public void setVideoRotation(int rotation) {
        // Turns the view itself on screen with View.setRotation; the shared default then records
        // the angle for measuring and requests layout.
        setRotation(rotation);
        RenderView.super.setVideoRotation(rotation);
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
