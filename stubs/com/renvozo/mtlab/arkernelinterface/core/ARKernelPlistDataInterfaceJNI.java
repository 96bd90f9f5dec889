// Stand-in for the AR kernel's parsed configuration (native ARKernel library, not served): the parts
// read from a configuration plist, with the layer and apply flag given.
package com.renvozo.mtlab.arkernelinterface.core;

/**
 * A parsed configuration. Its parts are drawn once it is applied and the kernel reloads its parts.
 */
public class ARKernelPlistDataInterfaceJNI {
    private final String path;
    private final ARKernelPartControlInterfaceJNI[] partControls;
    private int layer;
    private boolean apply;
    private boolean prepared;

    ARKernelPlistDataInterfaceJNI(String path, ARKernelPartControlInterfaceJNI[] partControls) {
        this.path = path;
        this.partControls = partControls;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    boolean isApply() {
        return apply;
    }

    public ARKernelPartControlInterfaceJNI[] getPartControl() {
        return partControls;
    }

    public void prepare() {
        prepared = true;
    }
}
