// Stand-in for the AR kernel's on/off parameter (native ARKernel library, not served): keeps the
// value set and the value dispatched to the part.
package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/**
 * A parameter that is on or off; setCurrentValue takes effect on dispatch.
 */
public class ARKernelParamCheckControlJNI extends ARKernelParamControlJNI {
    private final int paramType;
    private boolean currentValue = true;
    private boolean value = true;

    public ARKernelParamCheckControlJNI(int paramFlag, int paramType) {
        super(paramFlag);
        this.paramType = paramType;
    }

    public int getParamType() {
        return paramType;
    }

    public void setCurrentValue(boolean value) {
        currentValue = value;
    }

    public void dispatch() {
        value = currentValue;
    }
}
