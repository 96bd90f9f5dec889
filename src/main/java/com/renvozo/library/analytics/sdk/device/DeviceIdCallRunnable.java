/*
 * Lets AspectJ proceed with a stored TelephonyManager and join point by passing them to
 * DeviceUtil.DeviceIdentifier.getSimSerialNumberCall.
 */
package com.renvozo.library.analytics.sdk.device;

import android.telephony.TelephonyManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// AspectJ closure: forwards the intercepted call with its join point.
public class DeviceIdCallRunnable extends AroundClosure {
    public DeviceIdCallRunnable(Object[] argv) {
        super(argv);
    }

    @Override
    public Object run(Object[] args) {
        // state is the constructor array, ordered manager first and join point second.
        Object[] state = this.state;
        return DeviceUtil.DeviceIdentifier.getSimSerialNumberCall((TelephonyManager) state[0], (JoinPoint) state[1]);
    }
}
