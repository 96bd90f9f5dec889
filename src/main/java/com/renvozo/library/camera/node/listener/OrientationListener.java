/*
 * Single callback delivering an orientation value as an int.
 */
package com.renvozo.library.camera.node.listener;

import com.renvozo.library.camera.listener.BaseListener;

/**
 * 监听预览界面方向变化
 */
public interface OrientationListener extends BaseListener {
    void onOrientation(int orientation);
}
