/*
 * Lets AspectJ proceed with a stored WifiInfo and join point by passing them to
 * DeviceUtil.NetworkUtil.getMacAddressCall.
 */
package com.renvozo.library.analytics.sdk.device;

import android.net.wifi.WifiInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// AspectJ closure: forwards the intercepted call with its join point.
public class WifiMacCallRunnable extends AroundClosure {
    public WifiMacCallRunnable(Object[] argv) {
        super(argv);
    }

    @Override
    public Object run(Object[] args) {
        // state is the constructor array, ordered WifiInfo first and join point second.
        Object[] state = this.state;
        return DeviceUtil.NetworkUtil.getMacAddressCall((WifiInfo) state[0], (JoinPoint) state[1]);
    }
}
