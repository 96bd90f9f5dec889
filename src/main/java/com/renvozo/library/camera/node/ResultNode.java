/*
 * Node that reports readiness and computes a result from a render session.
 */
package com.renvozo.library.camera.node;

import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;

public interface ResultNode extends NamedNode {

    boolean isResultReady();

    Object computeResult(RenderSession session);
}
