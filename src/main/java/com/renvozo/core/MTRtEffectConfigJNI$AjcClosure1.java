/*
 * Closure for the reflective getApplication call in MTRtEffectConfigJNI.getAssetManager. run
 * unpacks method, target, arguments and join point, in that order, and passes them to
 * MTRtEffectConfigJNI.invokeMethod.
 */
package com.renvozo.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MTRtEffectConfigJNI$AjcClosure1 extends AroundClosure
{
    public MTRtEffectConfigJNI$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;

        return MTRtEffectConfigJNI.invokeMethod((Method) state[0], state[1], (Object[]) state[2], (JoinPoint) state[3]);
    }
}
