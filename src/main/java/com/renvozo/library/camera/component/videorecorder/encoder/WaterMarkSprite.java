/*
 * Draws a watermark bitmap as a blended quad in a corner of the video frame. create checks that
 * the info, its bitmap and its display size are present and returns null otherwise. The
 * constructor uploads the bitmap into a GL texture, so a context must be current. draw builds the
 * quad's vertices from the display size and corner position, caching them per video size; release
 * deletes the texture.
 */
package com.renvozo.library.camera.component.videorecorder.encoder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.NonNull;

import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.TextureDrawer;
import com.renvozo.library.renderarch.arch.frame.WaterMarkInfo;
import com.renvozo.library.renderarch.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * 水印图片。支持设置显示位置。
 */
public class WaterMarkSprite {

    private FloatBuffer vertexBuffer;
    private int[] textureIds;
    private WaterMarkInfo info;
    /**
     * Starts at -1 so the first computeVertices call always builds vertices.
     */
    private final Size2 lastSize = new Size2(-1, -1);

    private WaterMarkSprite(@NonNull WaterMarkInfo info) {
        this.info = info;
        if (textureIds == null) {
            textureIds = new int[1];
        } else {
            GLES20.glDeleteTextures(1, textureIds, 0);
        }
        Bitmap bitmap = this.info == null ? null : this.info.getWaterMarkSrc();

        // Allocates a texture of the bitmap's size, then uploads the pixels into it.
        GlUtils.allocateTexture2D(textureIds, bitmap.getWidth(), bitmap.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public static WaterMarkSprite create(WaterMarkInfo info) {
        if (info == null) {
            DebugLog.logDebug("WaterMarkSprite", "createWaterMarkSprite failed. water mark info is null!");
            return null;
        }
        if (info.getWaterMarkSrc() == null) {
            DebugLog.logDebug("WaterMarkSprite", "createWaterMarkSprite failed. WaterMarkInfo#getWaterMarkSrc is null!");
            return null;
        }
        if (info.getDisplaySize() == null) {
            DebugLog.logDebug("WaterMarkSprite", "createWaterMarkSprite failed. WaterMarkInfo#getDisplaySize is null!");
            return null;
        }
        return new WaterMarkSprite(info);
    }

    private FloatBuffer computeVertices(Size2 videoSize, boolean mirror) {
        // The cache key is the video size alone.
        if (lastSize.width == videoSize.width && lastSize.height == videoSize.height && vertexBuffer != null) {
            return vertexBuffer;
        }
        lastSize.set(videoSize);
        final WaterMarkInfo info = getInfo();
        int pos = info.getPosition();
        Size2 target = info.getDisplaySize();
        // Converts pixel size to a fraction of the 2-unit span of normalized device coordinates;
        // for example 200×100 on 1280×720 gives 0.3125 by about 0.278.
        float targetW = target.width / (float) videoSize.width * 2;
        float targetH = target.height / (float) videoSize.height * 2;
        // Mirroring swaps 0 with 2 and 1 with 3.
        if (mirror) {
            pos += 2;
            pos %= 4;
        }
        float left, top, right, bottom;
        // Positions 0 and 1 touch y = +1, positions 2 and 3 touch y = -1; positions 0 and 2 touch
        // x = -1, positions 1 and 3 touch x = +1. Any other value throws.
        switch (pos) {
            case 0:
                left = -1;
                top = 1 - targetH;
                right = left + targetW;
                bottom = top + targetH;
                break;
            case 1:
                left = 1 - targetW;
                top = 1 - targetH;
                right = left + targetW;
                bottom = top + targetH;
                break;
            case 2:
                left = -1;
                top = -1;
                right = left + targetW;
                bottom = -1 + targetH;
                break;
            case 3:
                left = 1 - targetW;
                top = -1;
                right = left + targetW;
                bottom = -1 + targetH;
                break;
            default:
                throw new RuntimeException("invalid water mark position");
        }
        // Corners in order (left, top), (right, top), (left, bottom), (right, bottom).
        vertexBuffer = GlUtils.createFloatBuffer(new float[]{left, top, right, top, left, bottom, right, bottom});
        return vertexBuffer;
    }

    /**
     * Nulling the array makes a repeated release a no-op.
     */
    public void release() {
        if (textureIds != null) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds = null;
        }
    }

    public void draw(TextureDrawer drawer, Size2 videoSize) {
        FloatBuffer vertices = computeVertices(videoSize, false);
        int[] textures = getTextureIds();
        GLES20.glViewport(0, 0, videoSize.width, videoSize.height);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE with ONE_MINUS_SRC_ALPHA blends premultiplied-alpha pixels over the frame.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawer.draw(vertices,
                ArchConstants.INDEX_BUFFER,
                textures,
                GLES20.GL_TEXTURE_2D,
                0,
                ArchConstants.TEXTURE_COORDS,
                ArchConstants.WATERMARK_TEXTURE_COORDS);
        // Blending is turned off again so later draws are unaffected.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public WaterMarkInfo getInfo() {
        return info;
    }

    public int[] getTextureIds() {
        return textureIds;
    }
}
