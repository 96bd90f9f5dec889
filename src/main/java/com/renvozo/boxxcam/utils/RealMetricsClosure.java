/*
 * Around closure carrying a reflective getRealMetrics call, so MethodAspect can run it; run
 * forwards to DeviceUtil.invokeReflectiveMetrics.
 */
package com.renvozo.boxxcam.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// 切面闭包：执行 getRealMetrics 的反射调用
public class RealMetricsClosure extends AroundClosure {

    public RealMetricsClosure(Object[] values) {
        super(values);
    }

    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Indices 0 to 3 hold the method, the receiving Display, the argument array and the join
        // point, as built in DeviceUtil; args is ignored.
        Object[] state = (Object[]) this.state;
        return DeviceUtil.invokeReflectiveMetrics((Method) state[0], state[1], (Object[]) state[2],
                (JoinPoint) state[3]);
    }
}
