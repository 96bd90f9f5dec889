package com.renvozo.library.renderarch.arch;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.renvozo.library.renderarch.util.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a texture (2D or external OES) on a triangle strip into a framebuffer, with a position
 * matrix and a texture matrix. The programs are built on first use on the current GL context.
 */
public class TextureDrawer {
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    /**
     * 0 means not built yet. Each program belongs to the GL context that was current at its first
     * draw.
     */
    private int program2D;
    private int programOes;

    /**
     * @param vertices    x,y pairs of a triangle strip
     * @param texCoords   s,t pairs, one per vertex
     * @param textures    textures[0] is drawn
     * @param target      GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @param framebuffer framebuffer to draw into, 0 for the current window surface
     */
    public void draw(FloatBuffer vertices, FloatBuffer texCoords, int[] textures, int target, int framebuffer,
                     float[] mvpMatrix, float[] texMatrix) {
        int program = getProgram(target);
        // Bound first so the draw lands there; 0 is the current window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textures[0]);
        // Sampler set to unit 0 to match the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        vertices.position(0);
        texCoords.position(0);
        GLES20.glEnableVertexAttribArray(position);
        // Stride 8 bytes: two floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);

        // Vertex count comes from capacity / 2, so VERTEX_BUFFER's 8 floats give 4 vertices.
        // texCoords must hold at least as many pairs.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.capacity() / 2);

        // Attributes, texture and program are reset afterwards; the framebuffer stays bound.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    private int getProgram(int target) {
        // Any target other than external OES uses the 2D program.
        if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            if (programOes == 0) {
                programOes = GlUtils.linkProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
            }
            return programOes;
        }
        if (program2D == 0) {
            program2D = GlUtils.linkProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        return program2D;
    }

    /**
     * Deletes the programs; call on the context that built them.
     */
    public void release() {
        if (program2D != 0) {
            GLES20.glDeleteProgram(program2D);
            // Zeroed so a later draw links the program again.
            program2D = 0;
        }
        if (programOes != 0) {
            GLES20.glDeleteProgram(programOes);
            programOes = 0;
        }
    }
}
