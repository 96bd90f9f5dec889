/*
 * Registry that sorts added objects into typed lists by the interfaces they implement, so one
 * object can land in several lists. Each node gets the server injected before sorting. Nodes that
 * are activity callbacks or layout listeners are also gathered into a shared ListenerLists.
 * Instances are created only through Builder, which replays its nodes into addNode in insertion
 * order.
 */
package com.renvozo.library.camera.node;

import com.renvozo.library.camera.node.listener.ActivityCallbacks;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.listener.BaseListener;
import com.renvozo.library.camera.listener.ExtendedListener;
import com.renvozo.library.camera.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class NodesServer {
    private final ArrayList<Node> renderNodes = new ArrayList<>();
    private final ArrayList<RenderNode> processNodes = new ArrayList<>();
    private final ArrayList<ResultNode> resultNodes = new ArrayList<>();
    private final ArrayList<BaseListener> cameraNodes = new ArrayList<>();
    private final ArrayList<ExtendedListener> listenerNodes = new ArrayList<>();

    private ListenerLists listeners = new ListenerLists();

    /**
     * Private, so construction goes through Builder; null entries are logged and skipped by
     * addNode.
     */
    private NodesServer(Builder builder) {
        int listSize = builder.nodes.size();
        for (int i = 0; i < listSize; i++) {
            NodesServerAware node = builder.nodes.get(i);
            addNode(node);
        }
    }

    /**
     * Only these two lists are deduplicated; the typed lists in addNode accept duplicates.
     */
    private void collectListeners(NodesServerAware node) {
        if (node instanceof ActivityCallbacks) {
            if (!listeners.activityCallbacks.contains(node)) {
                listeners.activityCallbacks.add((ActivityCallbacks) node);
            }
        }

        if (node instanceof LayoutListener) {
            if (!listeners.layoutListeners.contains(node)) {
                listeners.layoutListeners.add((LayoutListener) node);
            }
        }
    }

    /**
     * The getters return the live lists, so callers see later additions and can change the
     * contents.
     */
    public ArrayList<Node> getRenderNodes() {
        return renderNodes;
    }

    /**
     * Used by the constructor and afterwards, for example from BaseNode on a camera switch. The
     * server is injected first, so setNodesServer runs before the node appears in any list. Adding
     * a node twice injects the server again and duplicates the node in every typed list, but not
     * in ListenerLists.
     */
    public void addNode(NodesServerAware node) {
        if (node == null) {
            DebugLog.logErrorNow("NodesServer", "add node is NULL!!");
            return;
        }
        node.setNodesServer(this);
        collectListeners(node);
        // These are independent checks, not else-ifs. A BaseNode is a RenderNode and, through
        // CameraSwitchListener, a BaseListener, so it lands in both processNodes and cameraNodes.
        if (node instanceof RenderNode) {
            processNodes.add((RenderNode) node);
        }
        if (node instanceof ResultNode) {
            resultNodes.add((ResultNode) node);
        }
        if (node instanceof Node) {
            renderNodes.add((Node) node);
        }
        if (node instanceof ExtendedListener) {
            listenerNodes.add((ExtendedListener) node);
        }
        if (node instanceof BaseListener) {
            cameraNodes.add((BaseListener) node);
        }
    }

    public ArrayList<RenderNode> getProcessNodes() {
        return processNodes;
    }

    public ArrayList<ResultNode> getResultNodes() {
        return resultNodes;
    }

    public ArrayList<BaseListener> getCameraNodes() {
        return cameraNodes;
    }

    public ArrayList<ExtendedListener> getListenerNodes() {
        return listenerNodes;
    }

    public ListenerLists getListeners() {
        return listeners;
    }

    /**
     * Public mutable lists; getListeners returns this same object to every caller.
     */
    public static class ListenerLists {
        public List<com.renvozo.library.camera.node.listener.ActivityCallbacks> activityCallbacks = new ArrayList<>();
        public List<LayoutListener> layoutListeners = new ArrayList<>();
    }

    /**
     * Collects the nodes in the order they are added.
     */
    public static class Builder {
        /**
         * Entries are not checked here; a null is passed through to addNode, which logs it and
         * drops it.
         */
        private final ArrayList<NodesServerAware> nodes = new ArrayList<>();

        public Builder addNode(NodesServerAware node) {
            nodes.add(node);
            return this;
        }

        public NodesServer build() {
            return new NodesServer(this);
        }
    }
}
