/*
 * Library-internal factory hook: given the preview surface view, it returns an MTCameraLayout for
 * that view.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.preview.MTSurfaceView;
import com.renvozo.library.camera.listener.BaseListener;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface LayoutProvider extends BaseListener {
    MTCameraLayout createLayout(MTSurfaceView surfaceView);
}
