/*
 * Closure that performs one reflective observer call from a five-slot state array, for use by the
 * method aspect.
 */
package com.renvozo.library.analytics.sdk.observer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * 切面中执行观察者方法调用的闭包
 */
public class ProxyClosure extends AroundClosure {
    public ProxyClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Everything comes from the state captured at construction, not from the run arguments.
        Object[] tmp=(Object[])this.state;
        Object obj=ObserverBroadcaster.invokeMethod((ObserverBroadcaster.ProxyHandler) tmp[0], (Method)tmp[1],tmp[2],(Object[]) tmp[3],(JoinPoint)tmp[4]);
        return obj;
    }
}
