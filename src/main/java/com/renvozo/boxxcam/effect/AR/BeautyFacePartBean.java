package com.renvozo.boxxcam.effect.AR;

/**
 * One beauty or face-shape part: its type code (renderer type or AR parameter flag), display
 * index, default strength and the codes it is known by.
 */
public class BeautyFacePartBean {
    private int type;
    private int index;
    /**
     * def_value and native_default_value are two separate defaults. Nothing here derives one from
     * the other, and each has its own getter.
     */
    private int def_value;
    private int effect_type;
    private int myxj_default_json_type;
    private int native_default_value;
    /**
     * This is the name form of the type code; it is only set here.
     */
    private String type_name;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDef_value() {
        return def_value;
    }

    public void setDef_value(int def_value) {
        this.def_value = def_value;
    }

    public void setEffect_type(int effect_type) {
        this.effect_type = effect_type;
    }

    public void setMyxj_default_json_type(int myxj_default_json_type) {
        this.myxj_default_json_type = myxj_default_json_type;
    }

    public int getNative_default_value() {
        return native_default_value;
    }

    public void setNative_default_value(int native_default_value) {
        this.native_default_value = native_default_value;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }
}
