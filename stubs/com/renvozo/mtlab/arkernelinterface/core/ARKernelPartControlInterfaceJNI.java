// Stand-in for the AR kernel's part control (native ARKernel library, not served): one part of a
// configuration as its plist describes it.
package com.renvozo.mtlab.arkernelinterface.core;

import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;

/**
 * A part (face shape, blusher, mouth ...) of a configuration, with its parameters.
 */
public class ARKernelPartControlInterfaceJNI {
    private final int partType;
    private final String customName;
    private final int genderType;
    private final ARKernelParamControlJNI[] paramControls;
    private int layer;

    ARKernelPartControlInterfaceJNI(int partType, String customName, int genderType,
                                    ARKernelParamControlJNI[] paramControls) {
        this.partType = partType;
        this.customName = customName;
        this.genderType = genderType;
        this.paramControls = paramControls;
    }

    public void setPartControlLayer(int layer) {
        this.layer = layer;
    }

    int getLayer() {
        return layer;
    }

    public int getPartType() {
        return partType;
    }

    public ARKernelParamControlJNI[] getParamControl() {
        return paramControls;
    }

    public String getCustomName() {
        return customName;
    }

    public int getGenderType() {
        return genderType;
    }
}
