/*
 * Holds one album (bucket) as MediaStoreHelper builds it and carries it through Android Parcels. A
 * Parcel is read back by position, so writeToParcel and the Parcel constructor must handle the
 * fields in the same order: count, type, index, coverUri, mediaType, bucketName, path,
 * thumbnailPath, dateModified.
 */
package com.renvozo.boxxcam.album.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BucketModel implements Parcelable {
    /**
     * The raw Creator's createFromParcel and newArray delegate to the typed helpers, so Parcel
     * readers get BucketModel instances and BucketModel arrays.
     */
    public static final Creator<BucketModel> CREATOR = new Creator() {
        public BucketModel readFromParcel(Parcel source) {
            return new BucketModel(source);
        }

        public BucketModel[] newArrayOf(int size) {
            return new BucketModel[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }
    };
    private int count;
    private Uri coverUri;
    /**
     * Copied from the MediaStore DATE_MODIFIED column. listAllBuckets compares it to choose a
     * merged bucket's cover.
     */
    private long dateModified;
    private String bucketName;
    /**
     * listAllBuckets sets this to the video count of the bucket an image bucket was merged with.
     */
    private int index;
    private int mediaType;
    /**
     * MediaStoreHelper fills this with the BUCKET_ID column value, and listAllBuckets matches
     * image and video buckets on it.
     */
    private String path;
    /**
     * Parent directory of the cover item's file; MediaStoreHelper checks it to skip hidden
     * folders.
     */
    private String thumbnailPath;
    private int type;

    public BucketModel() {

    }

    protected BucketModel(Parcel in) {
        this.count = in.readInt();
        this.type = in.readInt();
        this.index = in.readInt();
        this.coverUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        this.mediaType = in.readInt();
        this.bucketName = in.readString();
        this.path = in.readString();
        this.thumbnailPath = in.readString();
        this.dateModified = in.readLong();
    }

    public int getCount() {
        return this.count;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setCoverUri(Uri coverUri) {
        this.coverUri = coverUri;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public Uri getCoverUri() {
        return this.coverUri;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBucketName() {
        return this.bucketName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public long getDateModified() {
        return this.dateModified;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.count);
        dest.writeInt(this.type);
        dest.writeInt(this.index);
        // coverUri is written as a Parcelable and read back with Uri's class loader, so a null Uri
        // round-trips as null.
        dest.writeParcelable(this.coverUri, 0);
        dest.writeInt(this.mediaType);
        dest.writeString(this.bucketName);
        dest.writeString(this.path);
        dest.writeString(this.thumbnailPath);
        dest.writeLong(this.dateModified);
    }
}
