/*
 * Draws decoded video with OpenGL ES 2. onSurfaceCreated builds the shader program and two
 * textures, wraps the external video texture in a SurfaceTexture and a Surface, and posts that
 * Surface to the UI thread for the player. Each new frame triggers requestRender; onDrawFrame then
 * latches the frame, uploads the lookup image if it changed, and draws one full-screen quad.
 * setLutImage hands the lookup image to the GL thread through lutImage and lutChanged.
 */
package com.renvozo.mtplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render view type 2: the player draws into a GL texture that this view draws on screen, through
 * a colour lookup table when one is set ({@link #setLutImage}, a 512x512 image of 8x8 tiles).
 */
public class MediaGLSurfaceView extends GLSurfaceView implements RenderView, GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {
    /**
     * Positions pass straight through, and each texture coordinate is mapped by uMatrix, the
     * SurfaceTexture transform, so sampling follows the frame's orientation and crop.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;attribute vec2 aCoord;"
            + "uniform mat4 uMatrix;varying vec2 vCoord;"
            + "void main(){gl_Position=aPosition;vCoord=(uMatrix*vec4(aCoord,0.0,1.0)).xy;}";
    /**
     * lut picks two of the 64 tiles from blue scaled to 0..63; tile n sits at column n mod 8, row
     * n/8, and each tile spans an eighth of the image. Red and green pick the point inside the
     * tile, inset by half a texel. Example: blue 0.5 gives 31.5, so tile 31 at (7,3) and tile 32
     * at (0,4) are sampled and mixed half and half, and alpha is kept from the video.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 vCoord;uniform samplerExternalOES uVideo;"
            + "uniform sampler2D uLut;uniform float uUseLut;"
            + "vec4 lut(vec4 c){float b=c.b*63.0;vec2 q1=vec2(floor(floor(b)-8.0*floor(floor(b)/8.0)),floor(floor(b)/8.0));"
            + "vec2 q2=vec2(floor(ceil(b)-8.0*floor(ceil(b)/8.0)),floor(ceil(b)/8.0));"
            + "vec2 t=vec2(0.5/512.0+(63.0/512.0)*c.r,0.5/512.0+(63.0/512.0)*c.g);"
            + "vec4 c1=texture2D(uLut,q1*0.125+t);vec4 c2=texture2D(uLut,q2*0.125+t);"
            + "return vec4(mix(c1,c2,fract(b)).rgb,c.a);}"
            + "void main(){vec4 c=texture2D(uVideo,vCoord);gl_FragColor=uUseLut>0.5?lut(c):c;}";
    /**
     * Four vertices of x, y, u, v interleaved, in triangle-strip order, covering the whole
     * viewport with texture coordinates 0 to 1.
     */
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    private final VideoMeasure measure = new VideoMeasure();
    private final float[] textureMatrix = new float[16];
    /**
     * A direct buffer in native byte order, as glVertexAttribPointer needs for client-side arrays;
     * 4 bytes per float.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    private MediaPlayerController player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Bitmap lutImage;
    /**
     * Set by setLutImage and onSurfaceCreated; onDrawFrame uploads the image only while this is
     * true, then clears it.
     */
    private boolean lutChanged;
    private int program;
    private int videoTexture;
    private int lutTexture;

    public MediaGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only on requestRender, which onFrameAvailable and setLutImage call.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setLutImage(Bitmap lut) {
        lutImage = lut;
        lutChanged = true;
        requestRender();
    }

    @Override
    public int getRenderViewType() {
        return 2;
    }

    @Override
    public void setPlayer(final MediaPlayerController player) {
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
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        videoTexture = textures[0];
        lutTexture = textures[1];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        surfaceTexture = new SurfaceTexture(videoTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        final Surface created = new Surface(surfaceTexture);
        // The textures were just generated, so any lookup image already set must be uploaded again
        // on the next frame.
        lutChanged = true;
        // post runs the assignment on the UI thread, where setPlayer and hasSurface read surface;
        // whichever of this and setPlayer runs second gives the player the Surface.
        post(new Runnable() {
            @Override
            public void run() {
                surface = created;
                if (player != null) {
                    player.setSurface(created);
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest decoded frame into videoTexture; getTransformMatrix then returns the
        // matrix for that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        // Read once, so the upload and uUseLut below see the same image.
        Bitmap lut = lutImage;
        if (lutChanged && lut != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lut, 0);
        }
        lutChanged = false;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uVideo"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLut"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uUseLut"), lut != null ? 1f : 0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, textureMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        quad.position(0);
        // A stride of 16 bytes is one vertex of four floats; position 0 reads x,y here, and
        // position 2 below reads u,v from the same buffer.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // requestRender only schedules onDrawFrame on the GL thread, where updateTexImage must
        // run.
        requestRender();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public VideoMeasure getVideoMeasure() {
        return measure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measure.measure(getContext(), widthMeasureSpec, heightMeasureSpec);
        // Null from VideoMeasure means no video layout applies, so the view measures as a plain
        // GLSurfaceView.
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(size[0], size[1]);
        }
    }
}
