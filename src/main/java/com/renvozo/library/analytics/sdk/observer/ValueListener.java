/*
 * Callback interface that receives one int value.
 */
package com.renvozo.library.analytics.sdk.observer;

/**
 * Int 值监听器
 */

public interface ValueListener {
    public void onValue(int value);
}
