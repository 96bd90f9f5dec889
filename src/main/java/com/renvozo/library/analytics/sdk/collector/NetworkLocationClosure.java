package com.renvozo.library.analytics.sdk.collector;

import android.location.LocationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure whose state must be {LocationManager, provider String, JoinPoint} in that order.
 */
public class NetworkLocationClosure extends AroundClosure {

    public NetworkLocationClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] params) {
        Object[] obj = this.state;
        // Casts depend on the state order built in getBestLocation for the network provider.
        return LocationCreator.queryNetworkLocation((LocationManager) obj[0], (String) obj[1], (JoinPoint) obj[2]);
    }
}
