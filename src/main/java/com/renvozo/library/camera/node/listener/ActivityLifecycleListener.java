/*
 * Lifecycle callbacks keyed to a camera context, with onResumeEarly beside onResume. onCreate and
 * onRestore receive the saved Bundle, and onSave receives the Bundle to fill.
 */
package com.renvozo.library.camera.node.listener;

import android.os.Bundle;

import com.renvozo.library.camera.CameraContext;
import com.renvozo.library.camera.listener.BaseListener;

public interface ActivityLifecycleListener extends BaseListener {
    void onCreate(CameraContext camera, Bundle savedInstanceState);

    void onRestore(CameraContext camera, Bundle savedInstanceState);

    void onResumeEarly(CameraContext camera);

    void onSave(CameraContext camera, Bundle outState);

    void onPause(CameraContext camera);

    void onResume(CameraContext camera);

    void onDestroy(CameraContext camera);

    void onStart(CameraContext camera);
}
