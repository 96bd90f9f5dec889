/*
 * Lets AspectJ proceed with a stored ContentResolver, setting name and join point by passing them
 * to DeviceUtil.DeviceIdentifier.getSecureStringCall.
 */
package com.renvozo.library.analytics.sdk.device;

import android.content.ContentResolver;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// AspectJ closure: forwards the intercepted call with its join point.
public class SecureSettingCallRunnable extends AroundClosure {
    public SecureSettingCallRunnable(Object[] argv) {
        super(argv);
    }

    @Override
    public Object run(Object[] args) {
        // state is the constructor array in order: resolver, name, join point.
        Object[] state = this.state;
        return DeviceUtil.DeviceIdentifier.getSecureStringCall((ContentResolver) state[0], (String) state[1], (JoinPoint) state[2]);
    }
}
