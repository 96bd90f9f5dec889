/*
 * Four callbacks covering camera open, preview start, preview stop and close, each receiving a
 * non-null MTCamera.
 */
package com.renvozo.library.camera.node.listener;

import android.support.annotation.NonNull;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.listener.BaseListener;

public interface CameraLifecycleListener extends BaseListener {
    /**
     * 打开摄像头
     */
    void onOpen(@NonNull MTCamera camera);

    /**
     * 预览启动成功之后会调用
     */
    void onPreviewStart(@NonNull MTCamera camera);

    /**
     * 预览关闭之后会调用
     */
    void onPreviewStop(@NonNull MTCamera camera);

    /**
     * 关闭摄像头
     */
    void onClose(@NonNull MTCamera camera);
}
