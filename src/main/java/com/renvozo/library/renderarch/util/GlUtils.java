/*
 * Wraps common OpenGL ES 2.0 setup: compiling shaders, linking them into a program, building
 * native float buffers for vertex data, and generating and configuring textures. linkProgram
 * builds on compileShader, while allocateTexture2D, createTexture2D and createExternalOesTextures
 * all route through generateTextures. Shader and program failures are reported by returning 0 and
 * logging the GL info log, not by throwing. Every method issues GL calls, so it must run on a
 * thread with a current GL context.
 */
package com.renvozo.library.renderarch.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.renvozo.library.camera.util.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The class for OpenGL operations.
 */
public class GlUtils {

    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means compilation failed; the shader is deleted and 0 is returned, so
        // callers test for failure the same way as for a failed glCreateShader.
        if (compiled[0] == 0) {
            DebugLog.logErrorNow("MTGLUtils", "Could not compile shader " + shaderType + ":");
            DebugLog.logErrorNow("MTGLUtils", " " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    public static int linkProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // The already compiled vertex shader is deleted here because the cleanup at the end of the
        // method is not reached on this path.
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            DebugLog.logErrorNow("MTGLUtils", "Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            DebugLog.logErrorNow("MTGLUtils", "Could not link program: ");
            DebugLog.logErrorNow("MTGLUtils", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // Deleting the shaders after linking only flags them while they are attached, so GL keeps
        // them alive until the program itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float: 8 coordinates take a 32-byte direct buffer, in native byte order
        // as GL expects for client-side vertex data.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        ((Buffer) fb).position(0);
        return fb;
    }

    public static void createExternalOesTextures(int[] buffer) {
        generateTextures(buffer, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_LINEAR);
    }

    /**
     * Creates one texture per array slot, then gives each an uninitialized RGBA image of width by
     * height at mip level 0; the last texture is left bound to GL_TEXTURE_2D.
     */
    public static void allocateTexture2D(int[] texturePool, int width, int height) {
        createTexture2D(texturePool);
        for (int i = 0; i < texturePool.length; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePool[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
    }

    /**
     * Fills texturePool with new texture names, then binds each to target and sets the same wrap
     * mode on both axes and the same filter for minifying and magnifying; the last texture stays
     * bound to target afterwards.
     */
    public static void generateTextures(int[] texturePool, int target, int wrap, int filter) {
        GLES20.glGenTextures(texturePool.length, texturePool, 0);
        for (int i = 0; i < texturePool.length; i++) {
            GLES20.glBindTexture(target, texturePool[i]);
            // set the wrap and filter rules of the texture
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, wrap);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, wrap);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        }
    }

    public static void createTexture2D(int[] buffer) {
        generateTextures(buffer, GLES20.GL_TEXTURE_2D, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_LINEAR);
    }
}
