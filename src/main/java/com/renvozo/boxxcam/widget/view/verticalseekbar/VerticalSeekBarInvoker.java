/*
 * AspectJ around-closure for one reflective progress call from VerticalSeekBar. When MethodAspect
 * proceeds, run hands the stored bar, method, target, arguments and join point to
 * VerticalSeekBar.invokeMethod.
 */
package com.renvozo.boxxcam.widget.view.verticalseekbar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class VerticalSeekBarInvoker extends AroundClosure {
    @Override
    public Object run(Object[] args) throws IllegalAccessException, InvocationTargetException {
        Object[] state = this.state;

        // The indices follow the array built in VerticalSeekBar.setProgressAnimated; reordering
        // either side breaks the casts.
        return VerticalSeekBar.invokeMethod((VerticalSeekBar) state[0], (Method) state[1], state[2], (Object[]) state[3], (JoinPoint) state[4]);
    }

    public VerticalSeekBarInvoker(Object[] state) {
        super(state);
    }
}
