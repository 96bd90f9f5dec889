package com.renvozo.library.camera.node.listener;

import android.os.Bundle;

import com.renvozo.library.camera.CameraOwner;
import com.renvozo.library.camera.listener.BaseListener;

/**
 * Receives activity lifecycle events, with saved state where the activity passes it.
 */
public interface ActivityLifecycleListener extends BaseListener {
    void onCreate(CameraOwner camera, Bundle savedInstanceState);

    void onRestore(CameraOwner camera, Bundle savedInstanceState);

    void onResumeEarly(CameraOwner camera);

    void onSave(CameraOwner camera, Bundle outState);

    void onPause(CameraOwner camera);

    void onResume(CameraOwner camera);

    void onDestroy(CameraOwner camera);

    void onStart(CameraOwner camera);
}
