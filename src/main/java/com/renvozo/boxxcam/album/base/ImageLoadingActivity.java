/*
 * Ties one image loader to an activity's lifecycle. onCreate asks the subclass for the loader.
 * onPause and onResume pause and resume it unless shouldPauseImageLoader is overridden to return
 * false, and onDestroy destroys it only when shouldReleaseOnDestroy returns true. A null loader is
 * logged, and every later lifecycle step skips it.
 */
package com.renvozo.boxxcam.album.base;

import android.os.Bundle;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.ui.activity.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ImageLoadingActivity extends BaseActivity {
    protected ImageLoader imageLoader;

    public ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * Called once from onCreate, after super.onCreate; the result is kept in imageLoader and may
     * be null.
     */
    public abstract ImageLoader createImageLoader();

    public abstract boolean shouldReleaseOnDestroy();

    public boolean shouldPauseImageLoader() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.imageLoader = createImageLoader();
        if (this.imageLoader == null) {
            Debug.debug(getClass().getSimpleName(), "mImageLoader === null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldReleaseOnDestroy() && this.imageLoader != null) {
            this.imageLoader.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.imageLoader != null && shouldPauseImageLoader()) {
            this.imageLoader.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.imageLoader != null && shouldPauseImageLoader()) {
            this.imageLoader.resume();
        }
    }
}
