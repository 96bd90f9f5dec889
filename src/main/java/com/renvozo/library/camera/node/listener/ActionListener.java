/*
 * Library-internal listener with a single parameterless action callback.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.RestrictTo;

import com.renvozo.library.camera.listener.BaseListener;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ActionListener extends BaseListener {
    void onAction();
}
