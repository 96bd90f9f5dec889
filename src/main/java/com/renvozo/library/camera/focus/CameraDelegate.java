/*
 * The camera side that BaseFocusExposure talks to. Its applyAreas returns whether the areas were
 * accepted, and that result decides whether area listeners are told.
 */
package com.renvozo.library.camera.focus;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.CameraInterface;

import java.util.List;

public interface CameraDelegate {
    boolean applyAreas(boolean commit, boolean updateFocusArea, List<MTCamera.Area> focusAreas,
            boolean updateMeteringArea, List<MTCamera.Area> meteringAreas, boolean canSetDelay, String tag);

    CameraInterface.FocusListener getFocusListener();

    void onAutoFocusError();

    void cancelAutoFocus();

    void setResultCallback(ResultCallback callback);

    interface ResultCallback {
        void onResult(boolean focus);
    }
}
