// Stand-in for the AR kernel's parameter control (native ARKernel library, not served).
package com.renvozo.mtlab.arkernelinterface.core.ParamControl;

/**
 * One adjustable parameter of a loaded part, named by its flag.
 */
public class ARKernelParamControlJNI {
    private final int paramFlag;

    protected ARKernelParamControlJNI(int paramFlag) {
        this.paramFlag = paramFlag;
    }

    public int getParamFlag() {
        return paramFlag;
    }
}
