// Stand-in for the AR kernel's slider parameter (native ARKernel library, not served): keeps the
// value set and the value dispatched to the part.
package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/**
 * A parameter with a strength; setCurrentValue takes effect on dispatch.
 */
public class ARKernelParamSliderControlJNI extends ARKernelParamControlJNI {
    private float currentValue;
    private float value;

    public ARKernelParamSliderControlJNI(int paramFlag) {
        super(paramFlag);
    }

    public void setCurrentValue(float value) {
        currentValue = value;
    }

    public void dispatch() {
        value = currentValue;
    }
}
