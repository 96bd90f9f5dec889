/*
 * Extended listener that receives raw preview frame bytes with their width and height, plus an
 * enable flag and an end hook.
 */
package com.renvozo.library.camera.node.listener;

import com.renvozo.library.camera.listener.ExtendedListener;

public interface PreviewFrameListener extends ExtendedListener {
    boolean isFrameEnabled();

    void onFrame(byte[] data, int width, int height);

    void onFrameEnd();
}
