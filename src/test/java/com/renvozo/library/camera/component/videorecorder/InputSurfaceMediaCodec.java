package com.renvozo.library.camera.component.videorecorder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ShadowMediaCodec that also gives an encoder its input surface, which Robolectric leaves native
 * (null). It records the surfaces it gave.
 */
@Implements(MediaCodec.class)
public class InputSurfaceMediaCodec extends ShadowMediaCodec {
    /**
     * Static, so it holds every surface given since the class was loaded, across tests.
     * Synchronized for callers on other threads.
     */
    public static final List<Surface> SURFACES = Collections.synchronizedList(new ArrayList<Surface>());

    /**
     * The AVC and AAC encoders a device has; here they copy their input.
     */
    public static void addCopyEncoders() {
        // Input and output buffers are 8192 bytes each. The whole input is put into the output, so
        // any input up to 8192 bytes fits.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                });
        // One config serves both MIME types, so video and audio are both copied through unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
    }

    @Implementation
    protected Surface createInputSurface() {
        // A real SurfaceTexture backs the surface so callers get a usable Surface instead of null;
        // false turns single-buffer mode off.
        Surface surface = new Surface(new SurfaceTexture(false));
        SURFACES.add(surface);
        return surface;
    }
}
