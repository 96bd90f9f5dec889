// Stand-in for the MSA (MIIT) OAID SDK's MdidSdkHelper (com.bun.miitmdid, vendor aar not served by any registry).
package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Entry point of the OAID SDK. No vendor identifier service exists here, so every device is
 * reported as not supported and the listener is never called.
 */
public class MdidSdkHelper {

    /** The SDK's error code for a device it does not support. */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
