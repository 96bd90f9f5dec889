package com.renvozo.library.camera.component.preview;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera preview is drawn on, placed in the MTCameraLayout.
 */
public class MTSurfaceView extends SurfaceView {

    /**
     * There is only the code constructor, so the view cannot be inflated from an XML layout.
     */
    public MTSurfaceView(Context context) {
        super(context);
    }
}
