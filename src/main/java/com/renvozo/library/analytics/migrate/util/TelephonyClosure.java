/*
 * Wraps a TelephonyManager and a JoinPoint in an AspectJ around-closure. When the aspect runs it,
 * run reads the network operator name through TelephonyUtils.queryOperatorName.
 */
package com.renvozo.library.analytics.migrate.util;

import android.telephony.TelephonyManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TelephonyClosure extends AroundClosure {

    public TelephonyClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] params) {
        Object[] obj = this.state;
        return TelephonyUtils.queryOperatorName((TelephonyManager) obj[0], (JoinPoint) obj[1]);
    }
}
