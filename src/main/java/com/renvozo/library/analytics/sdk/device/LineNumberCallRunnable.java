/*
 * Lets AspectJ proceed with a stored TelephonyManager and join point by passing them to
 * DeviceUtil.DeviceIdentifier.getMeidCall.
 */
package com.renvozo.library.analytics.sdk.device;

import android.telephony.TelephonyManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// AspectJ closure: forwards the intercepted call with its join point.
public class LineNumberCallRunnable extends AroundClosure {
    public LineNumberCallRunnable(Object[] argv) {
        super(argv);
    }

    @Override
    public Object run(Object[] args) {
        // state is the constructor array, ordered manager first and join point second.
        Object[] state = this.state;
        return DeviceUtil.DeviceIdentifier.getMeidCall((TelephonyManager) state[0], (JoinPoint) state[1]);
    }
}
