/*
 * Supplies fixed makeup defaults. One method returns a map from makeup part name to its suit
 * configuration plist, and the other returns a SparseIntArray that gives the value 20 to ids 4119
 * and 4120. Each call builds new objects.
 */
package com.renvozo.boxxcam.effect.datasource;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Map;

public class MakeupDataFactory {
    static Map<String, String> createMakeupConfigs() {
        Map<String, String> makeupMap = new HashMap<>(4);
        makeupMap.put("Blusher", "AR/makeup/suit/Blusher/009/configuration.plist");
        makeupMap.put("Mouth", "AR/makeup/suit/Mouth/001/configuration.plist");
        return makeupMap;
    }

    public static SparseIntArray createSparseDefaults() {
        SparseIntArray array = new SparseIntArray();
        array.put(4120, 20);
        array.put(4119, 20);
        return array;
    }
}
