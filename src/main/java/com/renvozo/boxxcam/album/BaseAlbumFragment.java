/*
 * Common base for the album screens. It builds the shared image loader configuration, holds the
 * thumbnail display options and dimensions, and owns a progress dialog. It also calls
 * onResumeRefresh when the screen returns after a pause. createImageLoader is the only place that
 * sets displayOptions, thumbnailSize and thumbnailSpacing, so it must run before they are read.
 */
package com.renvozo.boxxcam.album;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvozo.boxxcam.album.base.ImageLoadingActivity;
import com.renvozo.boxxcam.album.widget.ProgressDialog;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public abstract class BaseAlbumFragment extends ImageLoadingActivity {
    /**
     * Set by onPause so onResume can tell a return from the first resume.
     */
    private boolean paused = false;
    protected DisplayImageOptions displayOptions;
    protected int thumbnailSize;
    protected int thumbnailSpacing;
    protected ProgressDialog progressDialog;

    protected abstract void onResumeRefresh();

    @Override
    public boolean shouldReleaseOnDestroy() {
        // Answers false to the base class's release-on-destroy query.
        return false;
    }

    @Override
    public ImageLoader createImageLoader() {
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.album_image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.album_image_thumbnail_spacing);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The same placeholder shows while loading, for an empty URI and on failure; RGB_565 takes
        // two bytes per pixel.
        builder.showImageOnLoading(R.drawable.album_empty)
                .showImageForEmptyUri(R.drawable.album_empty)
                .showImageOnFail(R.drawable.album_empty)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true);

        displayOptions = builder.build();

        int memoryCacheSize;
        // The cache is a fraction of the heap limit: at 128 MiB (0x08000000 bytes) or more it
        // takes an eighth, below that a twelfth. For example, 256 MiB gives 32 MiB and 64 MiB
        // gives about 5.3 MiB.
        int memClass = (int) Runtime.getRuntime().maxMemory();
        if (memClass >= 0x08000000) {
            memoryCacheSize = memClass / 8;
        } else {
            memoryCacheSize = memClass / 12;
        }

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.getActivity());
        // Images cached in memory and on disk are bounded to the thumbnail size, and the disk
        // cache is capped at 100 MiB.
        configBuilder.threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(displayOptions)
                .memoryCacheSize(memoryCacheSize)
                .memoryCacheExtraOptions(thumbnailSize, thumbnailSize)
                .diskCacheExtraOptions(thumbnailSize, thumbnailSize, null)
                .diskCacheFileNameGenerator(DefaultConfigurationFactory.createFileNameGenerator())
                .diskCacheSize(100 * 1024 * 1024);

        // ImageLoader is a process-wide singleton; any earlier configuration is destroyed so this
        // one takes effect, and the last caller's settings apply to every screen.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(configBuilder.build());
        return ImageLoader.getInstance();
    }

    protected void showProgress() {
        // Shows only while attached and not hidden, and only if the dialog exists and is not
        // already showing; before onCreate creates the dialog, the call does nothing.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (progressDialog == null || progressDialog.isShowing() || isHidden()) {
            return;
        }
        progressDialog.show();
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismisses only while the host activity is not finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog.Builder(getActivity()).setMessage(R.string.album_please_wait).create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any showing dialog is dismissed so it does not outlive the fragment.
        dismissProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation skips the refresh; only resumes that follow a pause call
        // onResumeRefresh.
        if (paused) {
            paused = false;
            onResumeRefresh();
        }
    }

}
