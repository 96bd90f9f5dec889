/*
 * Listener contract that adds no methods beyond awareness of the nodes server.
 */
package com.renvozo.library.camera.listener;

import com.renvozo.library.camera.node.NodesServerAware;

public interface BaseListener extends NodesServerAware {
}
