package com.renvozo.library.camera.component.videorecorder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ShadowMediaCodec that also gives an encoder its input surface, which Robolectric leaves native
 * (null). It records the surfaces it gave.
 */
@Implements(MediaCodec.class)
public class InputSurfaceMediaCodec extends ShadowMediaCodec {
    public static final List<Surface> SURFACES = Collections.synchronizedList(new ArrayList<Surface>());

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        SURFACES.add(surface);
        return surface;
    }
}
