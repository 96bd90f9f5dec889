package com.renvozo.library.camera.node.listener;

import android.os.Bundle;

import com.renvozo.library.camera.CameraOwner;
import com.renvozo.library.camera.listener.BaseListener;

/**
 * Activity callbacks; NodesServer collects nodes of this type into cameraListeners.
 */
public interface ActivityCallbacks extends BaseListener {
    void onActivityCreate(CameraOwner owner);

    void onActivityStart(CameraOwner owner);

    void onActivityCreateWithState(CameraOwner owner, Bundle savedInstanceState);

    void onActivitySaveState(CameraOwner owner, Bundle outState);

    void onActivityResume(CameraOwner owner);

    void onActivityRestoreState(CameraOwner owner, Bundle savedInstanceState);

    void onActivityPause(CameraOwner owner);

    void onActivityDestroy(CameraOwner owner);
}
