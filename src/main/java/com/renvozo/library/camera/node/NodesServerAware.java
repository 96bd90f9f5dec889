package com.renvozo.library.camera.node;

/**
 * Lets the server hand itself to a node when the node is added.
 */
public interface NodesServerAware {
    void setNodesServer(NodesServer server);
}
