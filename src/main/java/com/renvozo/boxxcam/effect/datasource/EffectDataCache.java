/*
 * Caches the effect data built by the factories in static fields. Each getter builds its object on
 * the first call and returns the same instance afterwards. clear() drops all five, so the next
 * getter call rebuilds. getBeautyParts also recomputes the defaults of the non-skipped parts from
 * the FACE001 preset, once, when the list is built.
 */
package com.renvozo.boxxcam.effect.datasource;

import android.util.SparseIntArray;

import com.renvozo.boxxcam.effect.AR.BeautyFacePartBean;
import com.renvozo.boxxcam.effect.EF.FilterEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EffectDataCache {
    private static ArrayList<FilterEntity> filters;
    private static FilterEntity defaultFilter;
    private static Map<String, String> makeupConfigs;
    private static SparseIntArray sparseDefaults;
    private static List<BeautyFacePartBean> beautyParts;

    public static ArrayList<FilterEntity> getFilters() {
        if (filters == null) {
            filters = FilterListFactory.createFilterList();
        }

        return filters;
    }

    public static FilterEntity getDefaultFilter() {
        if (defaultFilter == null) {
            defaultFilter = FilterListFactory.createDefaultFilter();
        }
        return defaultFilter;
    }

    public static Map<String, String> getMakeupConfigs() {
        if (makeupConfigs == null) {
            makeupConfigs = MakeupDataFactory.createMakeupConfigs();
        }

        return makeupConfigs;
    }

    public static SparseIntArray getSparseDefaults() {
        if (sparseDefaults == null) {
            sparseDefaults = MakeupDataFactory.createSparseDefaults();
        }
        return sparseDefaults;
    }

    /**
     * Objects already handed out stay with their callers. Only later getter calls see rebuilt
     * copies, with the beauty defaults recomputed.
     */
    public static void clear() {
        filters = null;
        defaultFilter = null;
        makeupConfigs = null;
        sparseDefaults = null;
        beautyParts = null;
    }

    public static List<BeautyFacePartBean> getBeautyParts() {
        if (beautyParts == null) {
            beautyParts = BeautyPartFactory.createBeautyParts();
            int size = beautyParts.size();
            // Runs only on the build pass, so values set on the beans afterwards are not
            // overwritten until clear() forces a rebuild.
            for (int i = 0; i < size; ++i) {
                BeautyFacePartBean bean = beautyParts.get(i);
                // Types on this list keep the default given by BeautyPartFactory.
                if (bean.getType() == 8
                        || bean.getType() == 1
                        || bean.getType() == 2
                        || bean.getType() == 3
                        || bean.getType() == 4
                        || bean.getType() == 6
                        || bean.getType() == 8
                        || bean.getType() == 7) {
                    continue;
                }

                int nativeValue = bean.getNative_default_value();
                // Adds the native offset to the preset value. For example, 4098 gives 60 + 0 = 60
                // and 4099 gives 0 + 50 = 50. An id missing from the preset gives -1 + 0 = -1,
                // which the next line replaces with the factory default.
                int defaultValue = BeautyDefaults.lookupDefault("FACE001", bean.getType()) + nativeValue;
                defaultValue = (defaultValue < 0 ? bean.getDef_value() : defaultValue);
                bean.setDef_value(defaultValue);
            }
        }

        return beautyParts;
    }
}
