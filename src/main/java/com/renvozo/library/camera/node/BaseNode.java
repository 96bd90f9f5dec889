/*
 * Base for render nodes that compute a per-frame result and store it under their tag in the
 * frame's detector result map. They then pass the frame on to their child nodes through a Detector
 * pipeline that is created lazily. A countdown lets a node skip frames between updates. After a
 * camera switch, the children are registered with the shared NodesServer.
 */
package com.renvozo.library.camera.node;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.listener.CameraSwitchListener;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseNode implements CameraSwitchListener, RenderNode {

    /**
     * These children run after this node on each processed frame, via renderPipeline.
     */
    private List<RenderNode> children = new ArrayList<>();

    private Detector renderPipeline;
    private NodesServer nodesServer;
    /**
     * 非第一次更新需要跳过的帧间隔，如果为非positive value，那么会没帧都更新
     */
    private int repeatCount;

    /**
     * Frames left before the next computation; process decrements it and computes only when it is
     * 0 or below.
     */
    private int remainingCount;

    @Override
    public void onCameraSwitched(MTCamera camera) {
        // Registers children with the server after a camera switch, each child once.
        if (children.size() > 0 && nodesServer != null) {
            // Each child is given the server even if it was already registered.
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                if (!nodesServer.getProcessNodes().contains(children.get(i))) {
                    nodesServer.addNode(children.get(i));
                }
                children.get(i).setNodesServer(nodesServer);
            }
        }
    }

    /**
     * Called only on frames that pass the countdown; a null return leaves the map untouched.
     */
    public abstract Object computeResult(FrameRecord record, Map<String, Object> map);

    @Override
    public void setNodesServer(NodesServer server) {
        this.nodesServer = server;
    }

    @Override
    public final synchronized void process(FrameRecord record, FrameContext slot) {
        // The decrement comes first. Starting at 3, the next two calls return early and the third
        // runs. After that the count stays at or below zero and every call runs until resetCount.
        remainingCount--;
        if (remainingCount > 0) {
            return;
        }
        // slot.data must hold a Detector.ResultExtras; any other type throws ClassCastException
        // here.
        Map<String, Object> map = ((Detector.ResultExtras) slot.data).values;
        Object resutl = computeResult(record, map);
        if (resutl != null) {
            // Results are keyed by getTag(), so nodes sharing a tag overwrite each other in the
            // shared map. Children run after this put and can read the value.
            map.put(getTag(), resutl);
        }
        // Built on the first computed frame that has children, and reused afterwards.
        if (renderPipeline == null && children.size() > 0) {
            renderPipeline = new Detector();
            renderPipeline.setNodes(children);
        }
        if (renderPipeline != null) {
            renderPipeline.detectNodes(record, slot);
        }
    }

    /**
     * Restarts the countdown, so with repeatCount 3 the node again skips two frames before
     * computing.
     */
    public final void resetCount() {
        remainingCount = repeatCount;
    }

    /**
     * Does nothing until a processed frame with children has created the pipeline.
     */
    public final void startPipeline() {
        if (renderPipeline != null) {
            renderPipeline.resume();
        }
    }

    public final void stopPipeline() {
        if (renderPipeline != null) {
            renderPipeline.pause();
        }
    }

    /**
     * True only when no frame skipping is configured.
     */
    public boolean isReady() {
        return repeatCount <= 0;
    }
}
