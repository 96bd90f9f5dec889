/*
 * Library-internal extension of crop-change notifications that also delivers the crop region on
 * its own as a float rectangle.
 */
package com.renvozo.library.camera.node.listener;

import android.graphics.RectF;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CropRegionListener extends CropRegionChangeListener {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void onCropRegion(RectF cropRegion);
}
