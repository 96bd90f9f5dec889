/*
 * Contract for a set of observers reachable through one forwarding proxy.
 */
package com.renvozo.library.analytics.sdk.observer;

/**
 * 监听主体
 */
public interface ObserverRegistry<Observer> {
    public int size();

    public void addObserver(Observer observer);

    public Observer getProxy();
}
