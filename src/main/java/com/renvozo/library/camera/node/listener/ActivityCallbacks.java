/*
 * Activity lifecycle hooks, each given the camera context; the state variants also carry a Bundle.
 */
package com.renvozo.library.camera.node.listener;

import android.os.Bundle;

import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.listener.BaseListener;

/**
 * Activity callbacks; NodesServer collects nodes of this type into activityCallbacks.
 */
public interface ActivityCallbacks extends BaseListener {
    void onActivityCreate(CameraContext owner);

    void onActivityStart(CameraContext owner);

    void onActivityCreateWithState(CameraContext owner, Bundle savedInstanceState);

    /**
     * outState is the Bundle to write into; onActivityRestoreState and onActivityCreateWithState
     * receive a saved Bundle instead.
     */
    void onActivitySaveState(CameraContext owner, Bundle outState);

    void onActivityResume(CameraContext owner);

    void onActivityRestoreState(CameraContext owner, Bundle savedInstanceState);

    void onActivityPause(CameraContext owner);

    void onActivityDestroy(CameraContext owner);
}
