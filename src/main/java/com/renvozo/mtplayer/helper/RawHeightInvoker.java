/*
 * Around closure for the raw-height call in DisplayHelper.getRawScreenSize. run ignores its
 * argument array and reads the method, display, argument array and join point from state positions
 * 0 to 3. It then calls DisplayHelper.invokeReflectedMethodAlt.
 */
package com.renvozo.mtplayer.helper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RawHeightInvoker extends AroundClosure {
    public RawHeightInvoker(Object[] closureState) {
        super(closureState);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;
        return DisplayHelper.invokeReflectedMethodAlt((Method) state[0], state[1], (Object[]) state[2], (JoinPoint) state[3]);
    }
}
