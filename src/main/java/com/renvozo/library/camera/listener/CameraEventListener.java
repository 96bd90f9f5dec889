/*
 * Camera event contract that adds nothing beyond awareness of the nodes server.
 */
package com.renvozo.library.camera.listener;

import com.renvozo.library.camera.node.NodesServerAware;

public interface CameraEventListener extends NodesServerAware {
}
