package com.renvozo.library.analytics.sdk.device;

/**
 * Singly linked node; append adds the value at the end of the chain.
 */
public class ChainNode<Node> {
    private ChainNode<Node> next;
    public final Node value;

    private ChainNode(Node value) {
        this.value = value;
    }

    public static <Node> ChainNode<Node> of(Node value) {
        return new ChainNode<>(value);
    }

    public ChainNode<Node> getNext() {
        return this.next;
    }

    /**
     * Walks recursively to the tail, costing O(n) per append, and a very long chain can overflow
     * the stack. Returns this node, not the new tail, so chained appends keep extending the same
     * list.
     */
    public ChainNode<Node> append(Node node) {
        if (this.next != null) {
            this.next.append(node);
        } else {
            this.next = of(node);
        }
        return this;
    }
}
