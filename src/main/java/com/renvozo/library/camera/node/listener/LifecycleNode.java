/*
 * Extended listener with start and stop hooks and an isAlive query.
 */
package com.renvozo.library.camera.node.listener;

import com.renvozo.library.camera.listener.ExtendedListener;

public interface LifecycleNode extends ExtendedListener {
    void onStart();

    void onStop();

    boolean isAlive();
}
