package com.renvozo.library.renderarch.arch;

import com.renvozo.library.renderarch.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Shared vertex data and 4x4 matrices (column-major) of the pipeline's draws. The arrays are
 * shared: callers must not write into them.
 */
public class ArchConstants {

    /**
     * The three defaults are separate identity arrays that share no storage.
     */
    public static final float[] DEFAULT_MATRIX = identity();
    public static final float[] DEFAULT_MVP_MATRIX = identity();
    public static final float[] DEFAULT_TEX_MATRIX = identity();

    /**
     * Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    public static final FloatBuffer VERTEX_BUFFER = GlUtils.createFloatBuffer(new float[]{
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Texture coordinates matching VERTEX_BUFFER corner for corner.
     */
    public static final FloatBuffer TEXTURE_BUFFER = GlUtils.createFloatBuffer(new float[]{
            0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    /**
     * Holds the same values as TEXTURE_BUFFER.
     */
    public static final FloatBuffer INDEX_BUFFER = GlUtils.createFloatBuffer(new float[]{
            0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    /**
     * Position matrix that keeps the quad as it is.
     */
    public static final float[] TEXTURE_COORDS = identity();
    /**
     * Position matrix that mirrors the quad left to right.
     */
    public static final float[] FLIPPED_TEXTURE_COORDS = {
            -1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f};
    /**
     * Texture matrix for drawing one framebuffer texture into another.
     */
    public static final float[] FBO_TEXTURE_COORDS = identity();
    /**
     * Texture matrix for a bitmap uploaded with texImage2D, whose first row is its top.
     */
    public static final float[] WATERMARK_TEXTURE_COORDS = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f};

    /**
     * Texture matrices turning the picture about its centre by 0, 90, 180 and 270 degrees.
     */
    public static final float[] ROTATION_0_MATRIX = identity();
    /**
     * Maps (s,t) to (1-t, s), so corner (0,0) samples (1,0).
     */
    public static final float[] ROTATION_90_MATRIX = rotation90();
    /**
     * Maps (s,t) to (1-s, 1-t).
     */
    public static final float[] ROTATION_180_MATRIX = rotation180();
    /**
     * Maps (s,t) to (t, 1-s).
     */
    public static final float[] ROTATION_270_MATRIX = rotation270();
    /**
     * The ORIENTATION_* arrays hold the same values as ROTATION_* but are separate arrays.
     */
    public static final float[] ORIENTATION_0_MATRIX = identity();
    public static final float[] ORIENTATION_90_MATRIX = rotation90();
    public static final float[] ORIENTATION_180_MATRIX = rotation180();
    public static final float[] ORIENTATION_270_MATRIX = rotation270();
    /**
     * Indexed by rotation / 90.
     */
    public static final float[][] ROTATED_TEXTURE_COORDS = {
            identity(), rotation90(), rotation180(), rotation270()};

    /**
     * Each call returns a new array, so no two constants share storage.
     */
    private static float[] identity() {
        return new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f};
    }

    private static float[] rotation90() {
        return new float[]{
                0f, 1f, 0f, 0f,
                -1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f,
                1f, 0f, 0f, 1f};
    }

    private static float[] rotation180() {
        return new float[]{
                -1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                1f, 1f, 0f, 1f};
    }

    private static float[] rotation270() {
        return new float[]{
                0f, -1f, 0f, 0f,
                1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 1f, 0f, 1f};
    }
}
