/*
 * Adapts an AspectJ around-advice closure so that proceeding hands a stored Method, its receiver,
 * its arguments and the join point to StatusBarUtil.invokeMethod.
 */
package com.renvozo.library;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.renvozo.boxxcam.utils.StatusBarUtil;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class MethodClosure extends AroundClosure {
	public MethodClosure(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) throws InvocationTargetException, IllegalAccessException {
		Object[] state = this.state;
		// The state array given to the constructor must hold, in this order, the Method, the
		// receiver, the argument array and the JoinPoint; run ignores its own args.
		return StatusBarUtil.invokeMethod((Method) state[0], state[1], (Object[]) state[2], (JoinPoint) state[3]);
	}
}
