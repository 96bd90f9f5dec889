/*
 * Builds a new list of beauty part beans on each call. It adds six effect-type-1 entries keyed by
 * small type codes, then fourteen effect-type-2 entries keyed by parameter ids. EffectDataCache
 * calls it when building its list and then recomputes the defaults of the entries it does not
 * skip.
 */
package com.renvozo.boxxcam.effect.datasource;

import com.renvozo.boxxcam.effect.AR.BeautyFacePartBean;

import java.util.ArrayList;
import java.util.List;

public class BeautyPartFactory {

    static List<BeautyFacePartBean> createBeautyParts() {
        // Double-brace initialisation makes an anonymous ArrayList subclass, and the list order is
        // the order of the add calls below.
        return new ArrayList<BeautyFacePartBean>() {{
            add(createPart(1, 10, 59, 1, "RT_EFFECT_BEAUTY"));
            add(createPart(8, 15, 60, 11, "RT_EFFECT_TONES"));
            add(createPart(7, 160, 30, 10, "RT_EFFECT_SHARPEN"));
            add(createPart(2, 100, 35, 13, "RT_EFFECT_BRIGHT_EYE"));
            add(createPart(6, 170, 0, 19, "RT_EFFECT_HIGH_LIGHT"));
            add(createPart(3, 190, 50, 16, "RT_EFFECT_WHITE_TEETH"));

            // These types are BeautyDefaults.paramIds values, except 4118 and 4116. For those two,
            // lookupDefault yields -1, so the cache keeps the defaultValue given here.
            add(createFlaggedPart(4098, 20, 60, 0, 2, "ParamFlag_FaceTrans"));
            add(createFlaggedPart(4112, 40, 30, 0, 3, "ParamFlag_Face_Whittle"));
            add(createFlaggedPart(4113, 50, 10, 0, 4, "ParamFlag_Face_Smaller"));
            add(createFlaggedPart(4125, 60, 0, 0, 20, "ParamFlag_Narrow_Face"));
            add(createFlaggedPart(4097, 70, 13, 0, 5, "ParamFlag_EyeTrans"));
            add(createFlaggedPart(4099, 30, 50, 50, 6, "ParamFlag_JawTrans"));
            add(createFlaggedPart(4110, 90, 50, 50, 12, "ParamFlag_Eye_Corner"));
            add(createFlaggedPart(4109, 80, 50, 50, 7, "ParamFlag_Eye_Distance"));
            add(createFlaggedPart(4118, 110, 0, 0, 18, "ParamFlag_Wocan"));
            add(createFlaggedPart(4100, 120, 20, 0, 8, "ParamFlag_ScaleAlaNasi"));
            add(createFlaggedPart(4111, 130, 0, 0, 14, "ParamFlag_Nose_Longer"));
            add(createFlaggedPart(4101, 140, 50, 50, 9, "ParamFlag_MouthTrans"));
            add(createFlaggedPart(4114, 150, 50, 50, 15, "ParamFlag_Face_Forehead"));// 额头
            add(createFlaggedPart(4116, 200, 0, 0, 17, "ParamFlag_Teeth_Long_Leg"));
        }};
    }

    /**
     * Marks the part as a parameter flag (effect type 2) and records nativeDefaultValue, which
     * EffectDataCache adds to the preset default. createPart leaves that field unset.
     */
    private static BeautyFacePartBean createFlaggedPart(int type, int index, int defaultValue, int nativeDefaultValue, int myxjValue, String type_name) {
        BeautyFacePartBean part = new BeautyFacePartBean();
        part.setType(type);
        part.setIndex(index);
        part.setDef_value(defaultValue);
        part.setEffect_type(2);//flag
        part.setMyxj_default_json_type(myxjValue);
        part.setNative_default_value(nativeDefaultValue);
        part.setType_name(type_name);
        return part;
    }

    /**
     * These parts use types 1, 2, 3, 6, 7 and 8, and EffectDataCache skips all of them, so the
     * defaultValue passed here is the final default.
     */
    private static BeautyFacePartBean createPart(int type, int index, int defaultValue, int myxjValue, String type_name) {

        BeautyFacePartBean part = new BeautyFacePartBean();
        part.setType(type);
        part.setIndex(index);
        part.setDef_value(defaultValue);
        part.setEffect_type(1);
        part.setMyxj_default_json_type(myxjValue);
        part.setType_name(type_name);
        return part;

    }

}
