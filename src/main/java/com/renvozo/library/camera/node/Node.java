/*
 * Marker for nodes that NodesServer files into its render node list.
 */
package com.renvozo.library.camera.node;

public interface Node extends NodesServerAware {

}
