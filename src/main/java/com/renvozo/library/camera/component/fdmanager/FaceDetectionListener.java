/*
 * Contract for nodes that receive face detection results, where null means no result, when they
 * opt in.
 */
package com.renvozo.library.camera.component.fdmanager;

import android.support.annotation.Nullable;

import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.node.Node;

public interface FaceDetectionListener extends Node {
    void onFaceData(@Nullable MTFaceData mtFaceData);

    boolean wantsFaceData();
}
