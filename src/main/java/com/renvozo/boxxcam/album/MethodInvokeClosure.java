/*
 * Wraps the reflective invoke in AlbumActivity.applyStatusBarStyle as an around closure: run
 * unpacks the five-element state array in its fixed order and delegates to
 * AlbumActivity.invokeMethod, ignoring its own args.
 */
package com.renvozo.boxxcam.album;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Closure that performs the woven Method.invoke call of AlbumActivity.
 */
public class MethodInvokeClosure extends AroundClosure {

    public MethodInvokeClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;
        return AlbumActivity.invokeMethod(((AlbumActivity) state[0]), (Method) state[1], state[2], (Object[]) state[3], (JoinPoint) state[4]);
    }

}
