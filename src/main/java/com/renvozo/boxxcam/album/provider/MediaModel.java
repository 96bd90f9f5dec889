package com.renvozo.boxxcam.album.provider;

import android.net.Uri;

/**
 * One image or video of a bucket as read from the media store: its content Uri and the path of
 * its file.
 */
public class MediaModel {
    /**
     * This is the same id that ends the content Uri. The two are set separately, and nothing here
     * keeps them in step.
     */
    private long id;
    /**
     * Until it is set, this stays 0, which the setter's rule reads as an image.
     */
    private int mediaType;
    private Uri uri;
    private String path;
    private long dateModified;
    private long duration;
    private String resolution;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 0 for an image, 1 for a video.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * The content Uri of the media, the id appended to the media store's table Uri.
     */
    public Uri getUri() {
        return this.uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * The file path (the media store's data column).
     */
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
