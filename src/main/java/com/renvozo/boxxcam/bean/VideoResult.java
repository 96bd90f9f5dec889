package com.renvozo.boxxcam.bean;

import android.os.Parcel;

/**
 * A recorded clip for the video result page.
 */
public class VideoResult extends AbsResult {

    private String path;

    public VideoResult() {
    }

    protected VideoResult(Parcel in) {
        super(in);
        // The path is read after AbsResult's fields, in the order writeToParcel writes them. Keep
        // the two methods in step.
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(path);
    }

    public static final Creator<VideoResult> CREATOR = new Creator<VideoResult>() {
        @Override
        public VideoResult createFromParcel(Parcel in) {
            return new VideoResult(in);
        }

        @Override
        public VideoResult[] newArray(int size) {
            return new VideoResult[size];
        }
    };

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
