package com.renvozo.boxxcam.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;

import com.renvozo.library.util.bitmap.BitmapUtils;

/**
 * A picture for the photo result page: a capture (its bitmap comes separately) or a picture file
 * picked in the album, plus the temp copy kept across re-creation and the saved gallery file.
 */
public class PictureResult extends AbsResult {

    private String path;
    private String tempPath;
    private String savedPath;

    public PictureResult() {
    }

    protected PictureResult(Parcel in) {
        super(in);
        // The fields are read after AbsResult's fields, in the order writeToParcel writes them.
        // Parcel keeps no names, so change both methods together.
        path = in.readString();
        tempPath = in.readString();
        savedPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(path);
        dest.writeString(tempPath);
        dest.writeString(savedPath);
    }

    public static final Creator<PictureResult> CREATOR = new Creator<PictureResult>() {
        @Override
        public PictureResult createFromParcel(Parcel in) {
            return new PictureResult(in);
        }

        @Override
        public PictureResult[] newArray(int size) {
            return new PictureResult[size];
        }
    };

    /**
     * The picture file this result shows, if it comes from a file.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Decodes the picture file; null when the result has no file.
     */
    public Bitmap getBitmap() {
        // The file is decoded at full size on every call, so callers should keep the bitmap
        // instead of calling again. A null or empty path never reaches the decoder.
        return TextUtils.isEmpty(path) ? null : BitmapUtils.decodeFileFull(path);
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public String getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }
}
