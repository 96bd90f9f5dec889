package com.renvozo.libmtsns.framwork.i;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture of a share: a bitmap in memory or the Uri of an image.
 */
public class ImageItem {
    public Bitmap bitmap;
    /**
     * Either field may be null; nothing here requires one of them.
     */
    public Uri url;

    public ImageItem() {
    }

    public ImageItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
