package com.renvozo.boxxcam.pull;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 最近一次处理的升级配置，存于 MMKV
 */
public class UpdateHistory implements Parcelable {
    public int id;
    public int updateType;
    public int version;

    /**
     * A new history holds 0 in all three fields.
     */
    public UpdateHistory() {
    }

    protected UpdateHistory(Parcel in) {
        // These are three ints in the same order as writeToParcel. They cannot be told apart in
        // the parcel, so a swap would go unnoticed.
        id = in.readInt();
        updateType = in.readInt();
        version = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(updateType);
        dest.writeInt(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateHistory> CREATOR = new Creator<UpdateHistory>() {
        @Override
        public UpdateHistory createFromParcel(Parcel in) {
            return new UpdateHistory(in);
        }

        @Override
        public UpdateHistory[] newArray(int size) {
            return new UpdateHistory[size];
        }
    };
}
