/*
 * Closure for the reflective getApplication call in MteApplication.getContext. run unpacks
 * instance, method, target, arguments and join point, in that order, and passes them to
 * MteApplication.invokeMethod.
 */
package com.renvozo.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MteApplication$AjcClosure1 extends AroundClosure {
    public MteApplication$AjcClosure1(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;

        return MteApplication.invokeMethod((MteApplication) state[0], (Method) state[1], state[2], (Object[]) state[3], (JoinPoint) state[4]);
    }
}
