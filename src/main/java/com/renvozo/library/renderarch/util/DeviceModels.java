/*
 * Answers device capability questions by comparing Build.MODEL against small fixed model lists.
 * Each check is a linear scan using contentEquals, so a model matches only when the whole string
 * is equal, case included.
 */
package com.renvozo.library.renderarch.util;

import android.os.Build;

public class DeviceModels {

    private static String[] unsupportedModels = new String[]{
            "GT-N7100" //Samsung Galaxy Note2
    };

    private static String[] nexusModels = new String[]{
            "U9180",
            "Nexus 6P",
            "Nexus 6",
    };
    private static String[] glUnsupportedModels = new String[]{
            "G8142"
    };

    private static String[] nexus5xModels = new String[]{
            "Nexus 5X",
    };

    /**
     * With fullList true it scans nexusModels, otherwise only the Nexus 5X list; for example a
     * "Nexus 6P" yields true only when fullList is true, and "Nexus 5X" only when it is false.
     */
    public static boolean isNexusModel(boolean fullList) {
        if (fullList) {
            for (int i = 0; i < nexusModels.length; i++) {
                if (nexusModels[i].contentEquals(Build.MODEL)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < nexus5xModels.length; i++) {
                if (nexus5xModels[i].contentEquals(Build.MODEL)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unsupported means an API level below 18 or a model on the unsupported list; the model list
     * is only consulted from API 18 up.
     */
    public static boolean isDeviceSupported() {
        boolean supported = true;

        if (Build.VERSION.SDK_INT < 18) {
            supported = false;
        } else {
            //check if the device is unsupported
            for (int i = 0; i < unsupportedModels.length; i++) {
                if (unsupportedModels[i].contentEquals(Build.MODEL)) {
                    supported = false;
                    break;
                }
            }
        }

        return supported;
    }

    /**
     * Returns false only for a model on the GL-unsupported list; any other model counts as
     * supported.
     */
    public static boolean isGlSupported() {
        boolean supported = true;
        for (int i = 0; i < glUnsupportedModels.length; i++) {
            if (glUnsupportedModels[i].contentEquals(Build.MODEL)) {
                supported = false;
                break;
            }
        }
        return supported;
    }
}
