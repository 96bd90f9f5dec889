/*
 * Declares a single hook that receives an observer registry.
 */
package com.renvozo.library.analytics.sdk.observer;

/**
 * 监听主体接口
 */
public interface Subject<Observer> {
    public void attach(ObserverRegistry<Observer> registry);
}
