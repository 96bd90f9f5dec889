/*
 * Shows a captured photo that the user can zoom, then saves it or hands it to the share panel. The
 * raw bitmap comes in through setBitmap or showBitmap. A PictureResult comes from the fragment
 * arguments, which loadArguments reads when the view is created and each time the fragment is
 * shown again, or from MMKV after the fragment is re-created. showPictureResult sizes the image
 * view from the result, and addWatermark swaps in a watermarked copy from a worker thread. Save
 * and share both go through savePicture, which writes a watermarked JPEG off the UI thread,
 * records the path in the shared PictureResult and the saved flag, then hides the fragment or
 * opens the share panel.
 */
package com.renvozo.boxxcam.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.bean.PictureResult;
import com.renvozo.boxxcam.utils.DeviceUtil;
import com.renvozo.boxxcam.utils.MediaScanUtil;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.StoragePaths;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.WatermarkUtil;
import com.renvozo.boxxcam.utils.task.NamedRunnable;
import com.renvozo.boxxcam.utils.task.ThreadPoolHelper;
import com.renvozo.boxxcam.widget.view.GestureImageView;
import com.renvozo.boxxcam.widget.view.CheckButton;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.storage.StorageUtils;
import com.renvozo.widget.layeredimageview.layer.ImageMatrixLayer;
import com.tencent.mmkv.MMKV;

import java.io.File;

/**
 * 拍照结果界面
 */
public class PictureResultFragment extends BaseSharePanelFragment {

    public static final String TAG = PictureResultFragment.class.getSimpleName();

    private ViewGroup rootLayout;
    private TextView backButton;
    private TextView shareButton;
    private CheckButton saveButton;
    private GestureImageView imageView;

    /**
     * Written by the save worker thread and read on the UI thread. It is true once the current
     * picture has a file on disk, so another save or share reuses that file instead of writing a
     * new one.
     */
    private volatile boolean saved = false;
    /**
     * Unwatermarked capture. While it is null, the back, save and share buttons do nothing.
     */
    private Bitmap bitmap;
    /**
     * Last result passed to showPictureResult. Worker threads later set its temp path and saved
     * path.
     */
    private PictureResult pictureResult;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must exist before loadArguments touches them.
        initViews(view);
        loadArguments();
        // On re-creation, the record restored from MMKV runs after the arguments and replaces what
        // they showed.
        if (savedInstanceState != null) {
            restorePictureResult();
        }
    }

    private void initViews(@NonNull View view) {
        // The image view sits inside a ViewStub, so the stub must be inflated before findViewById
        // can return iv_capture_result.
        final ViewStub stubImage = view.findViewById(R.id.stub_image);
        stubImage.inflate();
        imageView = view.findViewById(R.id.iv_capture_result);
        rootLayout = view.findViewById(R.id.rl_root);
        // Zoom is limited to between 1x and 3x. A double tap jumps to the maximum or restores the
        // view.
        imageView.setMaxScale(3);
        imageView.setMinScale(1);
        imageView.setPinchAction(ImageMatrixLayer.PinchAction.SCALE);
        imageView.setDoubleTapAction(ImageMatrixLayer.DoubleTapAction.SCALE_MAX_OR_RESTORE);
        imageView.setScrollAction(ImageMatrixLayer.ScrollAction.SINGLE_POINTER_DRAG);
        imageView.setOnTapListener(new GestureImageView.OnTapListener() {
            @Override
            public void onTap() {
                // Tapping the photo closes the share panel if it is open.
                hideSharePanel();
            }
        });

        backButton = view.findViewById(R.id.btn_back);
        saveButton = view.findViewById(R.id.btn_save);
        shareButton = view.findViewById(R.id.btn_share);
        setClickListeners();
    }

    /**
     * Only stores the bitmap; the screen updates on the next showBitmap or loadArguments.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Null checks allow this to run from panel callbacks before initViews has set the buttons.
     */
    private void setControlsVisibility(int visibility) {
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
        if (shareButton != null) {
            shareButton.setVisibility(visibility);
        }
        if (saveButton != null) {
            saveButton.setVisibility(visibility);
        }
    }

    private void showPictureResult(PictureResult result) {
        if (result == null) {
            ToastUtils.showToast(R.string.picture_not_exist);
            return;
        }
        // Stored so that navigateWithPicture and savePicture can read the ratio and saved path
        // later.
        pictureResult = result;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        int screenWidth = DeviceUtil.getShortSide(BaseApplication.getApplication());
        // Width is the screen's short side; height is width × ratio for an upright result and
        // width ÷ ratio otherwise. Example: short side 1080 and ratio 1.333 give 1440 upright and
        // 810 otherwise.
        int screenHeight = result.isUpright() ? (int) (screenWidth * result.getAspectRatio()) : (int) (screenWidth / result.getAspectRatio());
        params.width = screenWidth;
        params.height = screenHeight;
        params.topMargin = result.getTopMargin();
        imageView.setLayoutParams(params);
        // Watermarks the result's own bitmap, which is not necessarily the bitmap field.
        addWatermark(result.getBitmap());
    }

    @Override
    protected void onSharePanelStateChanged(boolean hidden) {
        // Back, share and save are hidden while the panel covers the screen and return when it
        // closes.
        setControlsVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void prepareShow() {
        setControlsVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPanelHidden() {
        setControlsVisibility(View.VISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On hide, clears the saved flag, zoom and image so the next capture starts fresh. On
        // show, reloads arguments to pick up a new capture.
        if (hidden) {
            saved = false;
            if (imageView != null) {
                imageView.reset();
                imageView.setImageResource(android.R.color.transparent);
            }
            setControlsVisibility(View.VISIBLE);
            com.renvozo.library.analytics.Teemo.recordEndEvent("CameraPictureResultFragment");
            com.renvozo.library.analytics.Teemo.recordStartEvent("CameraFragment", new com.renvozo.library.analytics.sdk.observer.intent.IntentSpec.Rule[0]);
        } else {
            loadArguments();
        }
    }

    /**
     * Can be called from any thread; the view work is posted to the UI thread. A null bitmap
     * leaves a transparent background.
     */
    public void showBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    rootLayout.setBackgroundColor(Color.WHITE);
                    // The unwatermarked bitmap is shown first, and addWatermark replaces it with
                    // the watermarked copy when that is ready.
                    addWatermark(bitmap);
                } else if (rootLayout != null) {
                    rootLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }

    /**
     * Key names must match what ShareFragment.loadArguments reads. pictureResult must be non-null
     * here for the ratio.
     */
    private void navigateWithPicture(String savePath) {
        Bundle args = new Bundle();
        args.putString("key_picture_path", savePath);
        args.putFloat("key_aspect_ratio", pictureResult.getAspectRatio());
        showSharePanel(args);
    }

    /**
     * Watermarking runs off the UI thread. It is skipped when the library check on source fails,
     * and the result is posted back only if the view still exists. Only the displayed image gets
     * the watermark; savePicture watermarks what it writes itself.
     */
    private void addWatermark(final Bitmap source) {
        ThreadPoolHelper.execute(new NamedRunnable("AddWatermarkThread") {
            @Override
            public void work() {
                if (BitmapUtils.isBitmapValid(source)) {
                    final Bitmap watermarked = WatermarkUtil.addWatermark(source);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView != null) {
                                imageView.setImageBitmap(watermarked);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // With no bitmap, returns true without calling the base handler.
        if (bitmap == null) {
            return true;
        }
        return super.handleBackPressed();
    }

    private void setTopDrawable(@DrawableRes int id, TextView textView) {
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to the minimum
        // size first.
        Drawable topDrawable = getResources().getDrawable(id);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        textView.setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * Light theme uses white text and light icons, otherwise grey text and dark icons. Only back
     * and share change; save keeps its look.
     */
    private void updateButtonTheme(boolean isLightTheme) {
        if (isLightTheme) {
            int textColor = getResources().getColor(R.color.white);
            backButton.setTextColor(textColor);
            setTopDrawable(R.drawable.ic_result_back_light, backButton);
            shareButton.setTextColor(textColor);
            setTopDrawable(R.drawable.ic_result_share_light, shareButton);
        } else {
            int textColor = getResources().getColor(R.color.color_696969);
            backButton.setTextColor(textColor);
            setTopDrawable(R.drawable.ic_result_back_dark, backButton);
            shareButton.setTextColor(textColor);
            setTopDrawable(R.drawable.ic_result_share_dark, shareButton);
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button drops taps that the limiter throttles with 500 and taps made while
                // no bitmap is set.
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                if (!isActivityAlive()) {
                    return;
                }
                hideSelf();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                // Save reports its stats event, then saves without opening the share panel. Share
                // saves and then opens the panel.
                CameraStatsReporter.reportBeautyClose();
                savePicture(false);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                savePicture(true);
            }
        });
    }

    /**
     * Reads the record that onSaveInstanceState wrote. Without a temp path the bitmap cannot be
     * reloaded, so nothing is restored.
     */
    private void restorePictureResult() {
        PictureResult result = MMKV.defaultMMKV().decodeParcelable("key_picture_result", PictureResult.class, null);
        if (result == null || TextUtils.isEmpty(result.getTempPath())) {
            return;
        }
        // A stored saved path means the file already exists, so save and share will reuse it.
        saved = !TextUtils.isEmpty(result.getSavedPath());
        showPictureResult(result);
        String tempPicPath = result.getTempPath();
        if (!TextUtils.isEmpty(tempPicPath)) {
            File file = new File(tempPicPath);
            if (file.exists()) {
                // Decoded at full size from the temp JPEG. If the file is gone, the layout is
                // still sized but no image appears.
                Bitmap bitmap = BitmapUtils.decodeFileFull(tempPicPath);
                showBitmap(bitmap);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current bitmap so the worker writes the one shown at save time.
        final Bitmap bitmap = this.bitmap;
        if (pictureResult != null) {
            ThreadPoolHelper.execute(new NamedRunnable("PictureResultSaveThread") {
                @Override
                public void work() {
                    if (BitmapUtils.isBitmapValid(bitmap)) {
                        final String tempPicPath = StoragePaths.getTempPicturePath();
                        // The record is encoded even when the JPEG write fails; it then keeps any
                        // earlier temp path. Nothing is written when the bitmap is invalid.
                        if (BitmapUtils.saveBitmap(bitmap, tempPicPath, Bitmap.CompressFormat.JPEG)) {
                            pictureResult.setTempPath(tempPicPath);
                        }
                        MMKV.defaultMMKV().encode("key_picture_result", pictureResult);
                    }
                }
            });
        }
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            PictureResult pictureResult = args.getParcelable("key_bundle_capture_result");
            // True only when the arguments hold a result with a non-empty saved path. A missing
            // result counts as unsaved.
            saved = !TextUtils.isEmpty(pictureResult != null ? pictureResult.getSavedPath() : null);
            if (pictureResult != null) {
                showPictureResult(pictureResult);
            }
            // Uses the bitmap field, so setBitmap must run before the fragment is shown for an
            // image to appear.
            showBitmap(bitmap);
        } else {
            // With no arguments the image is cleared and the background made transparent.
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            if (rootLayout != null) {
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void savePicture(final boolean navigateToShare) {
        // Stops with a toast when the space check with 10240 fails, before any file is created.
        if (!StorageUtils.hasEnoughSpace(10240)) {
            ToastUtils.showToast(R.string.storage_insufficient);
            return;
        }
        // Already saved: reuses the existing path, so repeated taps do not write duplicate files.
        if (saved && !TextUtils.isEmpty(pictureResult.getSavedPath())) {
            if (navigateToShare) {
                navigateWithPicture(pictureResult.getSavedPath());
            } else {
                hideSelf();
            }
            return;
        }
        final Bitmap bitmap = this.bitmap;
        // The result too: the page may show the next capture before the write ends.
        final PictureResult result = pictureResult;
        ThreadPoolHelper.execute(new NamedRunnable("BitmapSaveThread") {
            @Override
            public void work() {
                if (result == null) {
                    return;
                }
                if (!BitmapUtils.isBitmapValid(bitmap)) {
                    return;
                }
                // Each save gets a new file path, and only this written copy is watermarked.
                final String savePath = StoragePaths.createPhotoFilePath();
                boolean success = BitmapUtils.saveBitmap(WatermarkUtil.addWatermark(bitmap), savePath, Bitmap.CompressFormat.JPEG);
                if (success) {
                    // Set before the UI callback so that a tap arriving during navigation takes
                    // the reuse branch above.
                    saved = true;
                    result.setSavedPath(savePath);
                    // Media scanning lets gallery apps list the new file.
                    MediaScanUtil.scanMedia(savePath, BaseApplication.getApplication());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (navigateToShare) {
                                navigateWithPicture(result.getSavedPath());
                            } else {
                                hideSelf();
                            }
                        }
                    });
                } else {
                    ToastUtils.showToast(R.string.save_failed);
                }
            }
        });
    }

}
