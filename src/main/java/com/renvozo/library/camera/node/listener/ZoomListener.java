package com.renvozo.library.camera.node.listener;

import com.renvozo.library.camera.listener.BaseListener;

/**
 * 变焦 通知
 */
public interface ZoomListener extends BaseListener {
    /**
     * 变焦启动
     */
    void onZoomStart(int value);

    /**
     * 变焦状态触发
     */
    void onZoomChanged(int value);
}
