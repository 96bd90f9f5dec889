/*
 * Returns true when the manufacturer, a space and the model together exactly match a listed name.
 * The comparison is case-sensitive, and the first hit ends the search.
 */
package com.renvozo.library.camera.quirks;

import android.os.Build;

public class DeviceQuirks {

    private static final String[] blacklistedModels = {
            "nubia NX531J",
            "vivo vivo Y22iL"
    };

    public static boolean isBlacklistedModel() {
        String name = Build.MANUFACTURER + " " + Build.MODEL;
        for (int i = 0; i < blacklistedModels.length; i++) {
            if (blacklistedModels[i].contentEquals(name)) {
                return true;
            }
        }
        return false;
    }
}
