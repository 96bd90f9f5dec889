/*
 * Notified when an MTCamera is attached, attached with preview parameters, detached or reattached;
 * every callback gets a non-null camera.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

public interface CameraAttachListener extends BaseListener {
    void onAttach(@NonNull MTCamera mtCamera);

    void onAttachWithConfig(@NonNull MTCamera mtCamera, MTCamera.PreviewParams config);

    void onDetach(@NonNull MTCamera mtCamera);

    void onReattach(@NonNull MTCamera mtCamera);
}
