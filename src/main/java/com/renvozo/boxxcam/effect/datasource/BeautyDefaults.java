/*
 * Keeps preset default strengths for face-shaping parameters as a table. paramIds names the
 * columns, and each of the five presets owns a row of twelve values in the same column order.
 * lookupDefault maps a parameter id to its column and reads that preset's row. It returns -1 when
 * either the key or the id is absent.
 */
package com.renvozo.boxxcam.effect.datasource;

import java.util.HashMap;
import java.util.Map;

public class BeautyDefaults {
    /**
     * A position here is the column index into every defaultsFace array, so a new id needs a value
     * at the same position in all five rows.
     */
    public static final int[] paramIds = {
            4098,
            4099,
            4112,
            4113,
            4125,
            4097,
            4109,
            4110,
            4100,
            4111,
            4101,
            4114
    };

    public static final String[] faceKeys = {
            "FACE001",
            "FACE002",
            "FACE003",
            "FACE004",
            "FACE005"
    };

    private static final int[] defaultsFace001 = {
            60, 0, 30, 10, 0, 13, 0, 0, 20, 0, 0, 0
    };

    private static final int[] defaultsFace002 = {
            90, 0, 30, 0, 0, 13, 0, 0, 20, 0, 10, 0
    };


    private static final int[] defaultsFace004 = {
            90, 0, 15, 0, 0, 13, 0, 0, 20, 0, 10, 0
    };

    private static final int[] defaultsFace003 = {
            60, 0, 0, 20, 0, 13, 0, 0, 20, 0, 10, 0
    };


    private static final int[] defaultsFace005 = {
            30, 0, 0, 0, 0, 13, 0, 0, 20, 0, 5, 0
    };


    private static final Map<String, int[]> defaultsByKey = new HashMap<>(8);

    static {
        defaultsByKey.put("FACE001", defaultsFace001);
        defaultsByKey.put("FACE002", defaultsFace002);
        defaultsByKey.put("FACE004", defaultsFace004);
        defaultsByKey.put("FACE003", defaultsFace003);
        defaultsByKey.put("FACE005", defaultsFace005);
    }

    /**
     * Scans linearly for the column. For example, ("FACE002", 4101) finds index 10 and returns 10,
     * while an unlisted id such as 4118 returns -1.
     */
    static int lookupDefault(String key, int paramId) {
        if (defaultsByKey != null && defaultsByKey.containsKey(key)) {
            int[] values = defaultsByKey.get(key);
            int index = -1;
            for (int i = 0; i < paramIds.length; ++i) {
                if (paramIds[i] == paramId) {
                    index = i;
                    break;
                }
            }

            if (index >= 0 && index < values.length) {
                return values[index];
            }
        }
        return -1;
    }
}
