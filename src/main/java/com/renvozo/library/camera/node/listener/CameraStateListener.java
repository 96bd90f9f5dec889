/*
 * Library-internal notifications of picture size, preview size and aspect ratio. The two size
 * callbacks take non-null values, while the aspect ratio has no nullness annotation.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface CameraStateListener extends BaseListener {
    void onPictureSizeChanged(@NonNull MTCamera.PictureSize state);

    void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize state);

    void onAspectRatioChanged(MTCamera.AspectRatio state);
}
