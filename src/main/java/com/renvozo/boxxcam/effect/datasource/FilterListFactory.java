/*
 * Describes the selectable filters as FilterEntity objects, each pointing at a config plist and a
 * cover image under EF/filter/<id>/. createFilterList returns a new list on each call, starting
 * with the default filter. createDefaultFilter builds that default on its own for EffectDataCache.
 */
package com.renvozo.boxxcam.effect.datasource;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.effect.EF.FilterEntity;

import java.io.File;
import java.util.ArrayList;

public class FilterListFactory {
    static ArrayList<FilterEntity> createFilterList() {
        return new ArrayList<FilterEntity>() {{
            // This is a separate instance from the one createDefaultFilter returns to the cache,
            // though it is built with the same values.
            add(createDefaultFilter());
            add(createFilter("ET001389", R.string.filter_name_ET001389, 60, 0));
            // Passing -1 skips setDefaultAlpha, leaving whatever default alpha FilterEntity itself
            // holds.
            add(createFilter("ET004284", R.string.filter_name_ET004284, -1, 0));
            add(createFilter("ET0061450", R.string.filter_name_ET0061450, 80, 0));
            add(createFilter("ET0061449", R.string.filter_name_ET0061449, 90, 0));
            add(createFilter("ET004893", R.string.filter_name_ET004893, -1, 0));
            add(createFilter("ET0061436", R.string.filter_name_ET0061436, 90, 0));
            add(createFilter("ET001116", R.string.filter_name_ET001116, 65, 0));
            add(createFilter("ET0011090", R.string.filter_name_ET0011090, 60, 0));

            FilterEntity et0061443 = createFilter("ET0061443", R.string.filter_name_ET0061443, 60, 0);
            // Only this filter gets a back config path, and it sits in the same folder as its main
            // config.
            et0061443.setBackConfigPath("EF/filter" + File.separator + "ET0061443" + File.separator + "filterConfig_back.plist");
            add(et0061443);

            add(createFilter("ET001477", R.string.filter_name_ET001477, 50, 0));
            add(createFilter("ET0061434", R.string.filter_name_ET0061434, 80, 0));
            add(createFilter("ET004565", R.string.filter_name_ET004565, 60, 0));
        }};
    }

    static FilterEntity createDefaultFilter() {
        return createFilter("ET000000", R.string.filter_name_default, 60, 0);
    }

    private static FilterEntity createFilter(String filterId, int nameId, int defAlpha, int gender) {
        FilterEntity entity = new FilterEntity();
        entity.setNameResId(nameId);
        entity.setId(filterId);

        if (defAlpha >= 0) {
            entity.setDefaultAlpha(defAlpha);
        }

        entity.setGender(gender);
        // With Android's "/" separator, ET001389 resolves to EF/filter/ET001389/filterConfig.plist
        // and EF/filter/ET001389/bg_cover_thumb.jpg.
        entity.setConfigPath("EF/filter" + File.separator + filterId + File.separator + "filterConfig.plist");
        entity.setCoverPath("EF/filter" + File.separator + filterId + File.separator + "bg_cover_thumb.jpg");
        return entity;
    }
}
