/*
 * A node that exposes a name and a tag; BaseNode stores its per-frame result under the tag.
 */
package com.renvozo.library.camera.node;

public interface NamedNode extends NodesServerAware {

    String getName();

    String getTag();
}
