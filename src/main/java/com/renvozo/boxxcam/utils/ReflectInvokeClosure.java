/*
 * Wraps a four-slot state array (Method, target, argument array, JoinPoint) in an AspectJ
 * around-closure. run ignores its own args and forwards the state to StatusBarUtil.invokeMethod,
 * which performs the reflective call.
 */
package com.renvozo.boxxcam.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * 反射调用的闭包实现
 * <p>
 * 在 StatusBarUtil 的 setLightStatusBar 方法中被调用
 */
public class ReflectInvokeClosure extends AroundClosure {

    public ReflectInvokeClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;
        return StatusBarUtil.invokeMethod((Method) state[0], state[1], (Object[]) state[2], (JoinPoint) state[3]);
    }
}
