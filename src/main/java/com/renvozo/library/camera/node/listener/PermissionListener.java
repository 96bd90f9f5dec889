/*
 * Receives a permission request outcome with the same parameters as Android's permission result
 * callback.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.listener.BaseListener;

public interface PermissionListener extends BaseListener {
    void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
