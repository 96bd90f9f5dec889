/*
 * Called on a camera switch; the camera may be null, so implementations check it before use.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

public interface CameraSwitchListener extends BaseListener {
    void onCameraSwitched(@Nullable MTCamera camera);
}
