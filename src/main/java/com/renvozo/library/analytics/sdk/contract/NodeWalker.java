package com.renvozo.library.analytics.sdk.contract;

import android.support.annotation.WorkerThread;

/**
 * 节点遍历器.
 *
 */
@WorkerThread
public interface NodeWalker<Node> {

    /**
     * 进入一个节点，之后将对其属性进行遍历
     *
     * @see #onLeave(Object)
     * @see #onVisit(Object)
     */
    void onEnter(Node node);

    /**
     * 对一个节点的属性进行访问
     */
    void onVisit(Node node);

    /**
     * 离开一个节点，之后将不再访问它的任何属性值
     *
     * @see #onEnter(Object)
     * @see #onExit(Object)
     * @see #onVisit(Object)
     */
    void onLeave(Node node);

    /**
     * 关闭当前遍历
     *
     * @see #onEnter(Object)
     */
    void onExit(Node node);
}
