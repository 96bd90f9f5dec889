/*
 * Closure handed to MethodAspect: run unpacks the WifiCollector, WifiInfo and JoinPoint held at
 * state indexes 0, 1 and 2 and returns WifiCollector.getBssid's result.
 */
package com.renvozo.library.analytics.sdk.collector;

import android.net.wifi.WifiInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BssidCall extends AroundClosure {
    public BssidCall(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] obj) {
        Object[] state = this.state;
        return WifiCollector.getBssid((WifiCollector) state[0], (WifiInfo) state[1], (JoinPoint) state[2]);
    }
}
