package com.renvozo.boxxcam.effect.EF;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One filter of the filter list: its id, display name, asset paths and default strengths. It is
 * kept in MMKV as the last applied filter.
 */
public class FilterEntity implements Parcelable {
    /**
     * An empty or null id marks the entity as holding nothing stored, which is what isEmpty
     * reports.
     */
    private String id;
    private int nameResId;
    /**
     * Filter strength (0-100) used until the user sets one; full strength unless the list gives
     * another.
     */
    private int defaultAlpha = 100;
    /**
     * Skin-tone strength (0-100) used until the user sets one: the skin-tone part's default.
     */
    private int defaultFaceColor = 60;
    private int gender;
    private String configPath;
    /**
     * Config used instead of configPath while the back camera is active, if any.
     */
    private String backConfigPath;
    private String coverPath;

    public FilterEntity() {
    }

    protected FilterEntity(Parcel in) {
        // The fields must be read in exactly the order writeToParcel writes them. Parcel stores no
        // names, so swapping two ints or two strings silently mixes their values.
        id = in.readString();
        nameResId = in.readInt();
        // Values from the parcel replace the 100 and 60 defaults, including a stored 0.
        defaultAlpha = in.readInt();
        defaultFaceColor = in.readInt();
        gender = in.readInt();
        configPath = in.readString();
        backConfigPath = in.readString();
        coverPath = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNameResId() {
        return nameResId;
    }

    public void setNameResId(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getDefaultAlpha() {
        return defaultAlpha;
    }

    public void setDefaultAlpha(int defaultAlpha) {
        this.defaultAlpha = defaultAlpha;
    }

    public int getDefaultFaceColor() {
        return defaultFaceColor;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getBackConfigPath() {
        return backConfigPath;
    }

    public void setBackConfigPath(String backConfigPath) {
        this.backConfigPath = backConfigPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * An entity without an id (nothing stored) is empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(nameResId);
        dest.writeInt(defaultAlpha);
        dest.writeInt(defaultFaceColor);
        dest.writeInt(gender);
        dest.writeString(configPath);
        // A null back config comes back as null, so a filter without one stays without one after
        // the round trip.
        dest.writeString(backConfigPath);
        dest.writeString(coverPath);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<FilterEntity> CREATOR = new Creator<FilterEntity>() {
        @Override
        public FilterEntity createFromParcel(Parcel in) {
            return new FilterEntity(in);
        }

        @Override
        public FilterEntity[] newArray(int size) {
            return new FilterEntity[size];
        }
    };
}
