/*
 * Runs the camera screen. It builds a camera pipeline out of nodes: camera input with its render
 * chain, preview, focus with face-based exposure, zoom, gestures, face detection, audio and video
 * recording, effects and state listeners. It then drives that pipeline through the fragment
 * lifecycle. Other screens send it a command string and arguments through call() on the action
 * registry, and it reports back by invoking named functions in the main activity and the top,
 * bottom and filter fragments. When auto-save is on, a photo or clip goes straight to storage.
 * Otherwise the preview pauses, isOnConfirmPage is set and the result goes to the main activity
 * until a hidden-result command resumes rendering.
 */
package com.renvozo.boxxcam.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.bean.PictureResult;
import com.renvozo.boxxcam.bean.VideoResult;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.config.ApplicationConfigure;
import com.renvozo.boxxcam.effect.AR.ArEffectManager;
import com.renvozo.boxxcam.effect.EffectController;
import com.renvozo.boxxcam.effect.datasource.EffectDataCache;
import com.renvozo.boxxcam.effect.filter.EffectRenderer;
import com.renvozo.boxxcam.effect.EF.FilterEntity;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.CameraSizeUtil;
import com.renvozo.boxxcam.utils.FaceAttributeUtil;
import com.renvozo.boxxcam.utils.FaceDetectorManager;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.boxxcam.utils.MediaScanUtil;
import com.renvozo.boxxcam.utils.StoragePaths;
import com.renvozo.boxxcam.utils.ThreadUtils;
import com.renvozo.boxxcam.utils.WatermarkUtil;
import com.renvozo.boxxcam.utils.task.NamedRunnable;
import com.renvozo.boxxcam.utils.task.ThreadPoolHelper;
import com.renvozo.boxxcam.widget.animation.TipAnimator;
import com.renvozo.boxxcam.widget.view.GridLineView;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBar;
import com.renvozo.boxxcam.widget.view.verticalseekbar.VerticalSeekBarWrapper;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.face.ext.MTFaceDataUtils;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.library.camera.component.ZoomComponent;
import com.renvozo.library.camera.component.fdmanager.FaceDetectionListener;
import com.renvozo.library.camera.component.fdmanager.FaceDetectionManager;
import com.renvozo.library.camera.component.focusmanager.FocusManager;
import com.renvozo.library.camera.component.preview.CameraPreviewManager;
import com.renvozo.library.camera.focus.FaceFocusExposure;
import com.renvozo.library.camera.focus.ShakenClearFocusExposureOne;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.CameraListener;
import com.renvozo.library.camera.node.listener.CropRegionChangeListener;
import com.renvozo.library.camera.node.listener.FileListener;
import com.renvozo.library.camera.node.listener.LayoutListener;
import com.renvozo.library.camera.node.listener.SecurityListener;
import com.renvozo.library.camera.node.listener.TouchListener;
import com.renvozo.library.camera.component.videorecorder.AudioRecordProcessor;
import com.renvozo.library.camera.component.videorecorder.BaseVideoRecorder;
import com.renvozo.library.camera.component.videorecorder.SkipTimeInfo;
import com.renvozo.library.renderarch.arch.RenderController;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.render.RenderChain;
import com.renvozo.library.renderarch.arch.input.capture.CaptureCallback;
import com.renvozo.library.renderarch.arch.input.capture.CaptureInfo;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered in the action registry under FUNCTION_IN_CAMERA_FRAGMENT from onCreate until
 * onDestroy. Its fields are read and written from camera callbacks, the main-thread handler and
 * pool threads with no locking in this class.
 */
public class CameraFragment extends BaseFragment implements Action {
    public static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Checked on every onStart. requestMissingPermissions asks only for entries still denied, and
     * getPermissionMessage has a dialog text for each of these three.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };
    private MTCamera mtCamera;
    private CameraPreviewManager previewComponent;
    /**
     * Filled in place by LayoutChangeListener. GET_CAMERE_LAYOUT_RECT returns this same instance,
     * so a caller holding it sees later layout updates.
     */
    private Rect cameraLayoutRect = new Rect();
    private GridLineView gridLineView;
    private ArrayList<FilterEntity> filterEntities;
    private AppCompatTextView selfieFilterNameText;
    private View selfieDividingLine;
    private AppCompatTextView selfieFilterTextView;
    private AlertDialog permissionDialog;
    /**
     * Taken from cameraInput in setupCameraInput. stopRender and resumeRender on it freeze and
     * restart drawing around the confirm page and the lifecycle.
     */
    private RenderController renderer;
    private CameraInput cameraInput;
    /**
     * Set by onPreviewStarted and cleared by onPreviewStopped. capturePicture ignores requests
     * while it is false.
     */
    private boolean isPreviewStarted;
    /**
     * Replaced in initCamera by the stored ratio and later by onAspectRatioSet.
     * CameraSettingsOverride reads it whenever preview params are configured.
     */
    private MTCamera.AspectRatio previewRatio = MTCamera.AspectRatios.RATIO_4_3;
    private ArEffectManager arEffect;
    private EffectController effectHolder;
    private EffectRenderer filterEffect;
    private FaceDetectionManager faceDetectComponent;
    private BaseVideoRecorder videoRecorder;
    private FocusManager focusComponent;
    /**
     * Set from the STOP_RECORD_VIDEO argument before stopping. onSkipTime reads it, clears it and
     * then skips both saving and the confirm page for that clip.
     */
    private boolean isStopRecordingByUser = false;
    private CustomLifecycleEglEngine renderManager;
    /**
     * Main-looper handler. removeCallbacksAndMessages(null) on it, called from
     * showExposureSeekBar, onStartTrackingTouch and onDestroy, drops every queued runnable: the
     * exposure hide timer and the delayed stopRender alike.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Last rotation from OrientationListener. It is used for photo results; recordRotation is a
     * copy taken when a recording starts, so a rotation during recording does not change the
     * clip's result or watermark.
     */
    private int displayRotation;
    private int recordRotation;
    /**
     * Exposure compensation range and value from CameraInfo. The seek bar works in offsets from
     * exposureMin, so its progress runs from 0 to exposureMax - exposureMin.
     */
    private int exposureMin;
    private int exposureMax;
    private int exposureCurrent;
    private VerticalSeekBarWrapper exposureSeekBarWrapper;
    private VerticalSeekBar exposureSeekBar;
    /**
     * True while a captured photo or clip is waiting on the confirm page. It is saved across
     * instance state, forces flash "off" in selectFlashMode, and makes onFirstFrameAvailable stop
     * rendering again.
     */
    private boolean isOnConfirmPage;
    /**
     * Set when the torch was switched off on entering the confirm page. onFirstFrameAvailable
     * turns the torch back on once and clears the flag.
     */
    private boolean isBackFromConfirmNeedOpenFlash;
    /**
     * Filled from the first face-data callback after capturePicture, which sets awaitingFaceResult
     * and clears isFaceDetected. IS_FACE_REQUEST and GENDER_REQUEST return these values as they
     * stand.
     */
    private boolean isFaceDetected;
    private int genderResult;
    private boolean awaitingFaceResult;
    /**
     * Receives per-frame face rects from FaceDetectListener and area events from the shake-focus
     * node, computing face brightness through the calculator given in setupFocus.
     */
    private FaceFocusExposure brightnessCalculator;

    /**
     * The margin and rotation always come from the current state. The aspect ratio is set only
     * when camera info exists; otherwise it keeps PictureResult's default.
     */
    private PictureResult buildPictureResult(int displayRotation) {
        PictureResult pictureResult = new PictureResult();
        pictureResult.setPreviewMarginTop(mtCamera.getPreviewParams().previewMarginTop);
        pictureResult.setRotation(displayRotation);
        MTCamera.CameraInfo cameraInfo = mtCamera.getCameraInfo();
        if (cameraInfo != null) {
            pictureResult.setAspectRatio(cameraInfo.getCurrentAspectRatio().value());
        }
        return pictureResult;
    }

    /**
     * Uses recordRotation, the rotation saved when recording started, rather than the live display
     * rotation. It guards against a null current ratio before reading its value.
     */
    private VideoResult buildVideoResult(String videoFilePath) {
        VideoResult videoResult = new VideoResult();
        videoResult.setPath(videoFilePath);
        videoResult.setPreviewMarginTop(mtCamera.getPreviewParams().previewMarginTop);
        videoResult.setRotation(recordRotation);
        MTCamera.CameraInfo cameraInfo = mtCamera.getCameraInfo();
        if (cameraInfo != null) {
            if (cameraInfo.getCurrentAspectRatio() != null) {
                videoResult.setAspectRatio(cameraInfo.getCurrentAspectRatio().value());
            }
        }
        return videoResult;
    }

    /**
     * Returns without action when there is no dialog or it is not showing. It also returns when
     * the dialog's base context is an Activity that is finishing or destroyed, so dismiss is only
     * attempted on a live window.
     */
    private void dismissDialogSafely(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        dialog.dismiss();
    }

    /**
     * Watermarks, writes and media-scans the bitmap on a pool thread. The scan happens only when
     * the JPEG write succeeds, but both registry notifications run either way and are sent from
     * that pool thread.
     */
    private void saveBitmapToSd(@NonNull final Bitmap bitmap) {
        ThreadPoolHelper.execute(new NamedRunnable("SaveBitmapToSD") {
            @Override
            public void work() {
                String imagePath = StoragePaths.createPhotoFilePath();
                boolean success = com.renvozo.library.util.bitmap.BitmapUtils.saveBitmap(
                        WatermarkUtil.addWatermark(bitmap),
                        imagePath,
                        Bitmap.CompressFormat.JPEG);
                if (success) {
                    MediaScanUtil.scanMedia(imagePath, BaseApplication.getApplication());
                }
                ActionRegistry
                        .getInstance()
                        .invoke("FUNCTION_IN_TOP_FRAGMENT",
                                "METHODNAME_ANIM_ALBUM_SUBTHUM",
                                true);
                ActionRegistry
                        .getInstance()
                        .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                "METHODNAME_UPDATE_COUNT_DOWN_TEXT_VISIBILITY",
                                View.GONE);
            }
        });
    }

    /**
     * Grid-line updates come from camera crop callbacks on other threads, so the view change is
     * posted to the UI thread.
     */
    private void updateGridLineRect(final Rect cropRegion) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gridLineView.setCropRegion(cropRegion);
            }
        });
    }

    /**
     * Applies the stored grid-line setting only when restoring. On first creation,
     * setupExposureSeekBar, called just before this in onViewCreated, has already applied the same
     * MMKV key.
     */
    private void initGridLineVisibility(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        boolean isGridLineShow = MMKV.defaultMMKV().decodeBool("key_show_grid_line", false);
        gridLineView.setVisibility(isGridLineShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the filter on the controller first, then shows the filter's localized name with the
     * default-type label; showScrollTip is passed through to the tip animation.
     */
    private void applyEffectFilter(FilterEntity filterEntity, boolean showScrollTip) {
        effectHolder.setFilter(filterEntity);
        String strEffect = BaseApplication.getApplication().getString(filterEntity.getNameResId());
        TipAnimator.show(strEffect,
                getString(com.renvozo.boxxcam.R.string.effect_tip_default_type),
                showScrollTip);
    }

    /**
     * Reads the current preview params, rewrites their ratio fields, and hands them back, so other
     * fields of the params keep their values.
     */
    private void applyPreviewRatio(MTCamera.AspectRatio previewRatio) {
        MTCamera.PreviewParams configuration = mtCamera.getPreviewParams();
        applyRatioToParams(configuration, previewRatio);
        mtCamera.setPreviewParams(configuration);
    }

    /**
     * The EGL thread and core are prepared before CameraInput is built on that engine. This must
     * run before setupPreview and bindEffects, which both use cameraInput.
     */
    private void setupCameraInput(MTCamera.Builder builder) {
        renderManager = new CustomLifecycleEglEngine();
        renderManager.prepareEglThread2(true);
        renderManager.prepareEglCore2();
        cameraInput = new CameraInput.Builder()
                .setCaptureCallback(new PictureCaptureCallback())
                .setEngine(renderManager)
                .build();
        renderer = cameraInput.getRenderer();
        builder.addNode(cameraInput);
    }

    /**
     * Maps the chosen ratio onto preview params. RATIO_16_9 becomes FULL_SCREEN with no top
     * margin, RATIO_4_3 stays as is, and RATIO_1_1 is pushed down by the topPanelHeight dimension.
     * For example, a 1:1 ratio with a 48 px panel gives previewMarginTop 48.
     */
    private void applyRatioToParams(MTCamera.PreviewParams param, MTCamera.AspectRatio previewRatio) {
        if (previewRatio == MTCamera.AspectRatios.RATIO_16_9) {
            param.aspectRatio = MTCamera.AspectRatios.FULL_SCREEN;
            param.previewMarginTop = 0;
        } else if (previewRatio == MTCamera.AspectRatios.RATIO_4_3) {
            param.aspectRatio = MTCamera.AspectRatios.RATIO_4_3;
            param.previewMarginTop = 0;
        } else if (previewRatio == MTCamera.AspectRatios.RATIO_1_1) {
            int paddingTop = getResources().getDimensionPixelOffset(com.renvozo.boxxcam.R.dimen.topPanelHeight);
            param.aspectRatio = MTCamera.AspectRatios.RATIO_1_1;
            param.previewMarginTop = paddingTop;
        } else {
            return;
        }
        param.previewAlign = 1;
    }

    /**
     * Builds a watermark bitmap sized to the camera input's preview size and attaches it to the
     * recording params. Nothing is attached when there is no input or no preview size.
     */
    private void attachLastFrameBitmap(BaseVideoRecorder.RecordParams recordParams) {
        CameraInput input = cameraInput;
        if (input != null) {
            final MTCamera.Size previewSize = input.getPreviewSize();
            int rotation = recordRotation;
            Bitmap watermarkBitmap = null;
            if (previewSize != null) {
                // Preview sizes are in sensor orientation, so at rotation 0 or 180 the sides are
                // swapped. For example, a 1280x720 preview at rotation 0 asks for a 720-wide,
                // 1280-high watermark, and at 90 for 1280x720.
                if (rotation == 0 || rotation == 180) {
                    watermarkBitmap = WatermarkUtil.createWatermark(BaseApplication.getApplication(), previewSize.height, previewSize.width);
                } else {
                    watermarkBitmap = WatermarkUtil.createWatermark(BaseApplication.getApplication(), previewSize.width, previewSize.height);
                }
            }
            if (watermarkBitmap != null) {
                recordParams.setWatermark(watermarkBitmap, 2, watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
            }
        }
    }

    private void setGridLineVisible(boolean isShow) {
        gridLineView.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Below Android M, runtime permissions do not apply, so there is nothing to handle.
     */
    private void handlePermissionResult(String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Shows a dialog for the first denied permission only and returns, so one dialog is open
        // at a time; a later request round reports any other denials.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                final AlertDialog.Builder builder;
                // When the system still allows a rationale, the positive button simply re-requests
                // the missing permissions.
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    dismissPermissionDialog();
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(com.renvozo.boxxcam.R.string.permission_banned_dialog_title);
                    builder.setMessage(getString(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_template_for_request, getPermissionMessage(permissions[i])));
                    builder.setCancelable(false);
                    builder.setPositiveButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_positive_to_grant_authorization, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestMissingPermissions();
                        }
                    });
                    builder.setNegativeButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_negative_close_camera, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isActivityAlive()) {
                                activity.finish();
                            }
                        }
                    });
                } else {
                    // With no rationale allowed, asking again would not show a system prompt, so
                    // the positive button opens the app's settings page instead.
                    dismissPermissionDialog();
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.permission_banned_dialog_title);
                    builder.setMessage(getString(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_template_for_forever, getPermissionMessage(permissions[i])));
                    builder.setCancelable(false);
                    builder.setPositiveButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_positive_to_grant_authorization, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            com.renvozo.library.camera.util.BitmapUtils.openAppSettings(activity);
                        }
                    });
                    builder.setNegativeButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_negative_close_camera, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isActivityAlive()) {
                                activity.finish();
                            }
                        }
                    });
                }
                // Kept in the field so dismissPermissionDialog can close it before the next dialog
                // or in onStop.
                permissionDialog = builder.show();
                return;
            }
        }
    }

    /**
     * Gives the human-readable name inserted into the denial message for each permission in
     * PERMISSIONS.
     */
    private String getPermissionMessage(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return getString(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_camera);
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return getString(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_storage);
            case Manifest.permission.RECORD_AUDIO:
                return getString(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_audio_recording);
            // Permissions outside the known three yield an empty name in the message.
            default:
                return "";
        }
    }

    /**
     * Copies the cached filter list so fling navigation works on a stable snapshot taken at
     * onCreate.
     */
    private void loadEffectFilters() {
        filterEntities = new ArrayList<>();
        filterEntities.addAll(EffectDataCache.getFilters());
    }

    /**
     * Finds the current filter by id, steps one place and wraps around the ends. With 5 filters,
     * from index 0 a left slide gives -1 and wraps to 4; from index 4 a right slide gives 5 and
     * wraps to 0. If the current id is not in the list, the search leaves the index at 0.
     */
    private void switchFilterByFling(boolean slideLeft) {
        FilterEntity curFilter = effectHolder.getCurrentFilter();
        int selectedIndex = 0;
        for (int i = 0; i < filterEntities.size(); i++) {
            FilterEntity filter = filterEntities.get(i);
            if (filter.getId().equals(curFilter.getId())) {
                selectedIndex = i;
                break;
            }
        }

        if (slideLeft) {
            selectedIndex = selectedIndex - 1;
        } else {
            selectedIndex = selectedIndex + 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = filterEntities.size() - 1;
        } else if (selectedIndex >= filterEntities.size()) {
            selectedIndex = 0;
        }

        final FilterEntity newFilter = filterEntities.get(selectedIndex);
        // The filter fragment gets the first chance to handle the fling. Only when that invoke
        // returns null is the neighbour filter applied here, with the scroll tip shown for right
        // slides.
        Object obj = ActionRegistry.getInstance().invoke("FUNCTION_IN_FILTER_FRAGMENT",
                "METHODNAME_TOUCH_EVENT_FLING", slideLeft);
        if (obj == null) {
            applyEffectFilter(newFilter, !slideLeft);
        }
    }

    /**
     * Collects every permission from PERMISSIONS still denied and requests them together with
     * request code 1. When none are missing, no request is made, and nothing is done below M.
     */
    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> missingPermissions = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }
            if (!missingPermissions.isEmpty()) {
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1);
            }
        }
    }

    /**
     * Adds the preview node bound to the camera_layout view and the shared cameraInput, then the
     * crop-region listener that drives the grid lines and the layout listener that records the
     * camera rect.
     */
    private void setupPreview(MTCamera.Builder builder) {
        previewComponent = new CameraPreviewManager
                .CameraPreviewBuilder(this, R.id.camera_layout, cameraInput)
                .setFpsEnabled(false)
                .build();
        builder.addNode(previewComponent);
        FocusListener focusListener = new FocusListener();
        builder.addNode(focusListener);
        builder.addNode(new LayoutChangeListener());
    }

    /**
     * Builds the focus manager from the focus size dimensions: preview focus without metering,
     * touch focus with metering.
     */
    private void setupFocus(MTCamera.Builder builder) {
        int defaultFocusSize = getResources().getDimensionPixelOffset(com.renvozo.boxxcam.R.dimen.focusWidth);
        int focusAreaLargeSize = getResources().getDimensionPixelOffset(com.renvozo.boxxcam.R.dimen.focusHeight);
        focusComponent = new FocusManager.Builder(defaultFocusSize, focusAreaLargeSize)
                .setFocusViewId(com.renvozo.boxxcam.R.id.focus_view)
                .setPreviewFocusMode("FOCUS_ONLY", false)
                .setTouchFocusMode("FOCUS_AND_METERING", true)
                .build();

        // Wires face-driven exposure: the shake-based focus node forwards area changes to
        // brightnessCalculator, which gets face-move events back from it and measures average
        // brightness of the face rect in the YUV frame.
        brightnessCalculator = new FaceFocusExposure(focusComponent, new FaceFocusExposure.BrightnessCalculator() {
            @Override
            public int calculate(byte[] yuv, int width, int height, int stride, RectF faceRect) {
                return MTFaceDataUtils.calculateAvgBrightness(yuv, width, height, stride, faceRect);
            }
        });
        ShakenClearFocusExposureOne focus = new ShakenClearFocusExposureOne(getActivity());
        focus.addAreaListener(brightnessCalculator);
        brightnessCalculator.onFaceMoveListenerSet(focus);
        builder.addNode(focus);
        builder.addNode(brightnessCalculator);
        // Touch-to-capture and touch focus are exclusive: when the stored touch_take_picture flag
        // is on, tapping the preview must not also refocus.
        boolean isTouchTakePic = MMKV.defaultMMKV().decodeBool("key_touch_take_picture", false);
        focusComponent.setTouchFocusEnabled(!isTouchTakePic);
        builder.addNode(focusComponent);
    }

    /**
     * Stops rendering for the confirm page. The parameter, not the field, decides whether the
     * torch is handled: callers entering the page pass false, and onFirstFrameAvailable passes
     * true to only stop rendering.
     */
    private void stopPreviewRender(boolean isOnConfirmPage) {
        if (!isOnConfirmPage) {
            // A lit torch is switched off, remembered for onFirstFrameAvailable, and kept as
            // "torch" in storage so the stored choice survives. stopRender then runs 100 ms later
            // on uiHandler instead of immediately.
            if ("torch".equals(mtCamera.getCameraInfo().getCurrentFlashMode())) {
                mtCamera.setFlashMode("off");
                isBackFromConfirmNeedOpenFlash = true;
                MMKV.defaultMMKV().encode("key_flash_mode", "torch");
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        Logger.debug(TAG, "stopCameraPreviewRender delay");
                        renderer.stopRender();
                    }
                }, 100);
                return;
            }
        }
        renderer.stopRender();
    }

    /**
     * The listener maps seek-bar progress back to exposure compensation, and the stored grid-line
     * setting is applied here as well because the grid view exists by now.
     */
    private void setupExposureSeekBar() {
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is an offset from exposureMin. For example, with a range of -4..4,
                    // progress 5 gives 5 - 4 = 1, and the camera is only called when that differs
                    // from exposureCurrent.
                    int actualProgress = progress - Math.abs(exposureMin);
                    Logger.debug(TAG, "onProgressChanged : " + progress + "/" + actualProgress);
                    if (exposureCurrent != actualProgress) {
                        exposureCurrent = actualProgress;
                        try {
                            mtCamera.setExposure(exposureCurrent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending auto-hide while the user drags, so the bar stays visible.
                uiHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the 3-second auto-hide once the drag ends.
                showExposureSeekBar(true);
            }
        });
        boolean isGridLineShow = MMKV.defaultMMKV().decodeBool("key_show_grid_line", false);
        setGridLineVisible(isGridLineShow);
    }

    /**
     * Adds the zoom node, constructed with null.
     */
    private void setupDisplayPolicy(MTCamera.Builder builder) {
        ZoomComponent component = new ZoomComponent(null);
        builder.addNode(component);
    }

    /**
     * Posts the visibility change to the main thread. With animate true, it reports the panel,
     * shows the exposure bar and hides it 3000 ms later; with false, it hides it at once. Any
     * earlier pending hide or other queued runnable is dropped first.
     */
    private void showExposureSeekBar(final boolean animate) {
        if (uiHandler == null) {
            return;
        }
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (animate) {
                    CameraStatsReporter.reportCameraPanel();
                    exposureSeekBarWrapper.setVisibility(View.VISIBLE);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exposureSeekBarWrapper.setVisibility(View.GONE);
                        }
                    }, 3000);
                } else {
                    exposureSeekBarWrapper.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Assembles the camera from nodes. The ratio is read first so the strategy sees it, camera
     * input comes before preview and effects that use it, both effects exist before
     * EffectController and bindEffects, and build() is last because it assigns mtCamera, which
     * later calls rely on.
     */
    private void initCamera() {
        // The stored ratio string is parsed back to an AspectRatio; when the key is absent, the
        // 4:3 ratio's string is the default.
        previewRatio = CameraModeParser
                .parseCameraMode(MMKV
                        .defaultMMKV()
                        .decodeString("key_preview_ratio", MTCamera.AspectRatios.RATIO_4_3.toString()));

        MTCamera.Builder builder = new MTCamera.Builder(this);
        builder.setStrategy(new CameraSettingsOverride());
        builder.setSecurityCheckEnabled(true);
        builder.setDebugEnabled(ApplicationConfigure
                .getInstance()
                .isTestConfig());
        // Camera2 is chosen per device from isCamera2Supported before any node is added.
        builder.setCamera2Enabled(isCamera2Supported());
        setupCameraInput(builder);
        setupPreview(builder);
        setupFocus(builder);
        setupDisplayPolicy(builder);
        setupGestures(builder);
        setupFaceDetection(builder);
        setupVideoRecorder(builder);
        setupFeatureComponents(builder);
        initArEffect();
        initFilterEffect();
        effectHolder = new EffectController(
                cameraInput.getEngineProvider(), filterEffect, arEffect);
        builder.addNode(effectHolder);
        bindEffects();
        mtCamera = builder.build();
    }

    /**
     * Only three gestures act: the end of a touch move either captures (touch-to-capture) or shows
     * the exposure bar, a touch sequence switches camera, and a horizontal fling changes filter.
     * Every other callback returns false or does nothing.
     */
    private void setupGestures(MTCamera.Builder builder) {
        TouchListener eventListener = new TouchListener() {
            @Override
            public boolean onTouchDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent, MotionEvent motionEvent1) {
                return false;
            }

            @Override
            public void onTouchMoveEnd(MotionEvent motionEvent, MotionEvent motionEvent1, boolean isCompleted) {
                // The setting is read on every gesture, so a change takes effect without
                // rebuilding the camera.
                boolean captureWhenTouched = MMKV.defaultMMKV().decodeBool("key_touch_take_picture", false);
                if (captureWhenTouched) {
                    ActionRegistry
                            .getInstance()
                            .invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
                } else {
                    showExposureSeekBar(true);
                }
            }

            @Override
            public boolean onScrollX(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onTouchSequence(MotionEvent motionEvent, MotionEvent motionEvent1, MotionEvent motionEvent2) {
                // Starts the switch timer before switching; onCameraSwitched reports the elapsed
                // time.
                if (mtCamera != null) {
                    CameraStatsReporter.startCameraSwitchTiming();
                    mtCamera.switchCamera();
                }
                return true;
            }

            @Override
            public boolean onSingleTap(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScrollY(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onTouchReset() {

            }

            @Override
            public void onTouchCancel(MotionEvent motionEvent) {

            }

            @Override
            public boolean onRotate(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onLongPress(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onPinchX(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onShowPress(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onPinchY(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onDoubleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onFlingX(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                // A fling to the right (from left to right) goes to the previous filter.
                switchFilterByFling(velocityX > 0);
                return true;
            }

            @Override
            public boolean onTouchStart(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onFlingY(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onTouchUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onTouchMove(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onPointClick(PointF point, MotionEvent motionEvent) {

            }

            @Override
            public void onScale(float scale) {

            }

            @Override
            public void setNodesServer(NodesServer nodesServer) {

            }

            @Override
            public boolean isTouchEnabled() {
                return false;
            }
        };
        builder.addNode(eventListener);
    }

    /**
     * Uses the shared detector from FaceDetectorManager in video face-detection mode, plus its
     * attribute detectors, so gender can be read from face features.
     */
    private void setupFaceDetection(MTCamera.Builder builder) {
        faceDetectComponent = new FaceDetectionManager.Builder().build();
        MTFaceDetector faceDetector = FaceDetectorManager.getInstance().getFaceDetector();
        faceDetector.setDetectMode(MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_VIDEO_FD_FA_NORMAL);
        faceDetectComponent.setDetector(faceDetector);
        faceDetectComponent.setAttributeDetectors(FaceDetectorManager.getInstance().getAttributeDetectors());
        builder.addNode(faceDetectComponent);
    }

    /**
     * Camera2 is used only on Android O or later and only when the reported hardware level is 1 or
     * 3; every other case falls back to the older API.
     */
    private boolean isCamera2Supported() {
        if ((getContext() == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            int supportLevel = com.renvozo.library.camera.util.BitmapUtils.getHardwareLevel(getContext().getApplicationContext());
            Logger.debug(TAG, "api level small than O , do not use camera 2, support level : " + supportLevel);
            return false;
        } else {
            int supportLevel = com.renvozo.library.camera.util.BitmapUtils.getHardwareLevel(getContext().getApplicationContext());
            if ((supportLevel == 1)
                    || (supportLevel == 3)) {
                Logger.debug(TAG, "use camera 2, support level : " + supportLevel);
                return true;
            } else {
                Logger.debug(TAG, "not support camera2");
                return false;
            }
        }
    }

    private void initArEffect() {
        arEffect = new ArEffectManager(
                BaseApplication.getApplication());
    }

    /**
     * Registers the listeners that track camera state, security programs, orientation, saved files
     * and face data.
     */
    private void setupFeatureComponents(MTCamera.Builder builder) {
        builder.addNode(new CameraStateListener());
        builder.addNode(new SecurityProgramListener());
        builder.addNode(new OrientationListener());
        builder.addNode(new FlashModeListener());
        builder.addNode(new FaceDetectListener());
    }

    private void initFilterEffect() {
        filterEffect = new EffectRenderer();
    }

    /**
     * Builds the audio processor and the video recorder and links them, so the recorder takes
     * audio from the same node added to the builder.
     */
    private void setupVideoRecorder(MTCamera.Builder builder) {
        AudioRecordProcessor audioProcessor = new AudioRecordProcessor.Builder()
                .setPermissionListener(new AudioRecordProcessor.PermissionDeniedListener() {
                    @Override
                    public void onPermissionDenied() {
                        // Shows the toast only while the activity is alive, since this callback
                        // may come after the screen closed.
                        if (isActivityAlive()) {
                            ToastUtils
                                    .showToast(com.renvozo.boxxcam.R.string.permission_audio_recording_banned);
                        }
                    }
                })
                .setChannelConfig(16)
                .build();
        builder.addNode(audioProcessor);
        videoRecorder = new BaseVideoRecorder.RecorderBuilder()
                .setType(1)
                .setListener(new BaseVideoRecorder.RecordListener() {
                    @Override
                    public void onRecordStart() {
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                        "METHODNAME_START_RECORDING");
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_BOTTOM_FRAGMENT",
                                        "METHODNAME_START_RECORDING");
                    }

                    @Override
                    public void onRecordProgress(long progress) {
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_BOTTOM_FRAGMENT",
                                        "METHODNAME_UPDATE_RECORDING_PROGRESS",
                                        progress);
                    }

                    // Serves as the end-of-recording callback: it tells the main activity and
                    // bottom fragment that recording stopped, then decides the fate of the output
                    // file.
                    @Override
                    public void onSkipTime(SkipTimeInfo info) {
                        final String videoResultPath = info.getOutputPath();
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                        "METHODNAME_STOP_RECORDING");
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_BOTTOM_FRAGMENT",
                                        "METHODNAME_STOP_RECORDING",
                                        isStopRecordingByUser);
                        // A user-requested stop discards the clip: the flag is reset for the next
                        // recording and nothing is saved or shown.
                        if (isStopRecordingByUser) {
                            isStopRecordingByUser = false;
                            return;
                        }
                        boolean autoSave = MMKV
                                .defaultMMKV()
                                .decodeBool("key_auto_save_picture", false);
                        // With auto-save, the temporary output is moved to a fresh video path on a
                        // pool thread, scanned on success, and a success or failure toast is
                        // posted to the UI thread.
                        if (autoSave) {
                            ThreadPoolHelper.execute(new NamedRunnable("VideoSaveThread") {
                                @Override
                                public void work() {
                                    String videoFilePath = StoragePaths.createVideoFilePath();
                                    Runnable finalRunnable;
                                    // An empty output path skips both the move and any toast.
                                    if (!TextUtils.isEmpty(videoResultPath)) {
                                        // renameTo moves the file within the file system and
                                        // reports failure instead of throwing, so a false result
                                        // leads to the save-failed toast.
                                        boolean success = new File(videoResultPath)
                                                .renameTo(new File(videoFilePath));
                                        if (success) {
                                            MediaScanUtil.scanFile(videoFilePath, BaseApplication.getApplication());
                                            finalRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(R.string.video_edit_save_success);
                                                }
                                            };
                                        } else {
                                            finalRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    ToastUtils.showToast(R.string.save_failed);
                                                }
                                            };
                                        }
                                        ThreadUtils.runOnUiThread(finalRunnable);
                                    }
                                }
                            });
                        } else {
                            // Without auto-save, the preview is frozen and the main activity
                            // receives the clip result for confirmation, and rendering stops. The
                            // torch is switched off while the page is shown.
                            isOnConfirmPage = true;
                            previewComponent.pauseRendering();
                            ActionRegistry
                                    .getInstance()
                                    .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                            "METHODNAME_VIDEO_RECORDED",
                                            buildVideoResult(videoResultPath));
                            stopPreviewRender(false);
                        }
                    }

                    @Override
                    public void onRecordMessage(String msg) {
                        ToastUtils.showToast(R.string.record_error);
                    }
                })
                .build();
        videoRecorder.setAudioRecorder(audioProcessor);
        builder.addNode(videoRecorder);
    }


    /**
     * The render chain order is filter stage first, then the AR callback.
     */
    private void bindEffects() {
        cameraInput.setRenderers(
                new RenderChain.Renderer[]{
                        filterEffect.getRenderStage(),
                        arEffect.getRenderCallback()
                }
        );
    }

    private void resumeRenderer() {
        renderer.resumeRender();
    }

    /**
     * False both before initCamera has built the camera and while the camera reports it is not
     * ready.
     */
    private boolean isCameraReady() {
        return mtCamera != null && mtCamera.isCameraReady();
    }

    /**
     * Captures only when storage has the required space, preview has started, and the camera
     * exists and is not busy.
     */
    private void capturePicture() {
        if(!com.renvozo.library.util.storage.StorageUtils.hasEnoughSpace(10 * 1024)) {
            ToastUtils.showToast(com.renvozo.boxxcam.R.string.storage_insufficient);
            return;
        }
        if (!isPreviewStarted) {
            return;
        }

        if (mtCamera == null || mtCamera.isBusy()) {
            return;
        }
        CameraStatsReporter.saveTakePicTime();
        // Arms the one-shot face check: the next face-data callback sets isFaceDetected and
        // genderResult for this shot.
        isFaceDetected = false;
        awaitingFaceResult = true;
        // 自动保存到相册中
        boolean autoSave = MMKV
                .defaultMMKV()
                .decodeBool("key_auto_save_picture", false);
        cameraInput.takePicture(false, true);
        // Without auto-save the preview freezes right away on the shot while the confirm page is
        // prepared; with auto-save it keeps running.
        if (!autoSave) {
            previewComponent.pauseRendering();
        }
    }

    /**
     * A recording in progress is stopped first, so a start request always begins a new clip.
     */
    private void startVideoRecording() {
        if (videoRecorder == null) {
            return;
        }
        if (videoRecorder.isRecording()) {
            videoRecorder.stopRecording();
        }
        // Freezes the current rotation for the whole clip; buildVideoResult and the watermark both
        // use this value.
        recordRotation = displayRotation;
        videoRecorder.startRecording(createVideoConfig());
        CameraStatsReporter.reportSettingsOpen();
    }

    /**
     * Reports the recorded duration only when a recording was actually stopped.
     */
    private void stopVideoRecording() {
        if (videoRecorder == null) {
            return;
        }
        if (videoRecorder.isRecording()) {
            videoRecorder.stopRecording();
            CameraStatsReporter.reportSeconds(videoRecorder.getRecordedDuration());
        }
    }

    /**
     * Records into the video directory under a temporary name with a maximum duration of 15 *
     * 1000L. The watermark is added only when watermarking is enabled.
     */
    private BaseVideoRecorder.RecordParams createVideoConfig() {
        BaseVideoRecorder.RecordParams recordParams = new BaseVideoRecorder.RecordParams(StoragePaths.getVideoDir());
        recordParams.setVideoName(StoragePaths.getTempVideoName());
        recordParams.setRendererCount(-1);
        recordParams.setMaxDuration(15 * 1000L);
        recordParams.setOrientation(-1);
        if (WatermarkUtil.isUseWatermark()) {
            attachLastFrameBitmap(recordParams);
        }
        return recordParams;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void dismissPermissionDialog() {
        dismissDialogSafely(permissionDialog);
    }

    /**
     * Clears the exposure range so stale values from a previous camera are not reused if the
     * refresh finds no camera info.
     */
    private void resetExposure() {
        exposureMin = 0;
        exposureMax = 0;
        exposureCurrent = 0;
    }

    /**
     * Loads the range and current value from the opened camera and posts the seek-bar update. For
     * example, with min -3, max 3 and current 0, the bar gets max 6 and progress 3.
     */
    private void refreshExposureSeekBar() {
        resetExposure();
        if (uiHandler == null) {
            Logger.warn(TAG, "refreshExposureSeekBar but handler is NULL.");
            return;
        }
        if (mtCamera != null && mtCamera.getCameraInfo() != null) {
            MTCamera.CameraInfo cameraInfo = mtCamera.getCameraInfo();
            exposureMin = cameraInfo.getMinExposureCompensation();
            exposureMax = cameraInfo.getMaxExposureCompensation();
            exposureCurrent = cameraInfo.getExposureValue();
            Logger.debug(TAG, "refreshExposureSeekBar Show : " + exposureMin + "/" + exposureMax + "/" + exposureCurrent);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    exposureSeekBar.setMax(exposureMax - exposureMin);
                    exposureSeekBar.setProgress(exposureCurrent - exposureMin);
                }
            });
        } else {
            Logger.warn(TAG, "refreshExposureSeekBar but Camera or CameraInfo is NUL.");
        }
    }

    /**
     * Dispatches registry commands by their first string argument. Extra arguments are cast from
     * fixed positions, queries return a value, and every command returns null after acting.
     */
    @Override
    public Object call(Object[] args) {
        if (args != null) {
            // Unknown command strings fall through the switch and return null.
            switch (StringArgReader.firstString(args)) {
                case "SWITCH_FLASH":
                    String torchFlashMode;

                    // Toggles between "off" and "torch" based on the stored mode, not the camera's
                    // live mode. Any stored value other than "off", "torch" included, switches to
                    // "off".
                    String flashMode = MMKV.defaultMMKV().decodeString("key_flash_mode", "off");
                    if ("off".equals(flashMode)) {
                        torchFlashMode = "torch";
                    } else {
                        torchFlashMode = "off";
                    }
                    mtCamera.setFlashMode(torchFlashMode);
                    MMKV.defaultMMKV().encode("key_flash_mode", torchFlashMode);
                    CameraStatsReporter.reportFlashMode(torchFlashMode);
                    break;
                case "SWITCH_CAMERA":
                    CameraStatsReporter.startCameraSwitchTiming();
                    mtCamera.switchCamera();
                    break;
                // args[1] must be an AspectRatio. The reported timing ends in onAspectRatioSet.
                case "SWITCH_RATIO":
                    CameraStatsReporter.startAdjustTiming();
                    applyPreviewRatio((MTCamera.AspectRatio) args[1]);
                    break;
                case "GRID_LINE":
                    setGridLineVisible((boolean) args[1]);
                    break;
                // Returns the values from the most recent capture's face check, or their earlier
                // values if no face data arrived since.
                case "IS_FACE_REQUEST":
                    return isFaceDetected;
                case "GENDER_REQUEST":
                    return genderResult;
                case "CAPTURE_FRAME":
                    capturePicture();
                    break;
                case "START_RECORD_VIDEO":
                    startVideoRecording();
                    break;
                case "STOP_RECORD_VIDEO":
                    // args[1] tells whether the user stopped the recording; onSkipTime reads it to
                    // decide between discarding and keeping the clip.
                    isStopRecordingByUser = (boolean) args[1];
                    stopVideoRecording();
                    break;
                // Leaves the confirm page: clears the flag, turns capture mode off and restarts
                // both the renderer and the preview that capture and recording paused.
                case "METHODNAME_ON_RESULT_FRAGMENT_HIDDEN":
                    isOnConfirmPage = false;
                    cameraInput.setCaptureMode(false);
                    resumeRenderer();
                    previewComponent.resumeRendering();
                    break;
                // Returns a numeric camera id as an Integer and -1 otherwise. For example, "1"
                // gives 1, while an empty or non-digit id, or a missing camera, gives -1.
                case "CAMERA_ID_REQUEST":
                    if (mtCamera != null
                            && mtCamera.getCameraInfo() != null) {
                        String cameraId = mtCamera.getCameraInfo().getCameraId();
                        if (!TextUtils.isEmpty(cameraId)
                                && cameraId.matches("^[0-9]*$")) {
                            return Integer.valueOf(cameraId);
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                case "FLASH_MODE_REQUEST":
                    if (mtCamera != null
                            && mtCamera.getCameraInfo() != null) {
                        return mtCamera.getCameraInfo().getCurrentFlashMode();
                    } else {
                        return null;
                    }
                // Face and filter setters expect an Integer in args[1]; the matching *_REQUEST
                // commands read the values back.
                case "EFFECT_FILTER_PROGRESS":
                    effectHolder.setFilterValue((Integer)args[1]);
                    break;
                case "GET_CURR_EFFECT_FILTER":
                    return effectHolder.getCurrentFilter();
                case "EFFECT_FILTER":
                    applyEffectFilter((FilterEntity) args[1], (boolean) args[2]);
                    break;
                case "GET_CAMERE_LAYOUT_RECT":
                    return cameraLayoutRect;
                case "FLING_SWITCH_EFFECT_FILTER":
                    boolean slideLeft = (boolean) args[1];
                    switchFilterByFling(slideLeft);
                    break;
                case "CAMERA_RATIO_REQUEST":
                    if (mtCamera != null
                            && mtCamera.getCameraInfo() != null) {
                        return mtCamera.getCameraInfo().getCurrentAspectRatio();
                    } else {
                        return null;
                    }
                case "EFFECT_FILTER_PROGRESS_REQUEST":
                    return effectHolder.getFilterValue((String) args[1]);
                case "EFFECT_FACE_EYE_REQUEST":
                    return effectHolder.getEyeLarge();
                case "EFFECT_FACE_BLUR_REQUEST":
                    return effectHolder.getFaceBlur();
                case "EFFECT_FACE_SKIN_REQUEST":
                    return effectHolder.getFaceTrans();
                case "EFFECT_FACE_WHITE_REQUEST":
                    return effectHolder.getFaceColor();
                case "EFFECT_FACE_EYE":
                    effectHolder.setEyeLarge((int)args[1]);
                    break;
                case "EFFECT_FACE_BLUR":
                    effectHolder.setFaceBlur((int)args[1]);
                    break;
                case "EFFECT_FACE_SKIN":
                    effectHolder.setFaceTrans((int)args[1]);
                    break;
                case "EFFECT_FACE_WHITE":
                    effectHolder.setFaceColor((int)args[1]);
                    break;
                case "METHODNAME_EFFECT_SAVE":
                    effectHolder.saveState();
                    break;
                // args[1] enables or disables tap-to-focus, as touch-to-capture changes.
                case "TOUCH_FOCUS_ENABLE":
                    boolean isTouchEnable = (boolean) args[1];
                    focusComponent.setTouchFocusEnabled(isTouchEnable);
                    break;
                case "CAMERA_EXPOSURE_REQUEST":
                    if (mtCamera != null
                            && mtCamera.getCameraInfo() != null) {
                        return mtCamera.getCameraInfo().getExposureValue();
                    } else {
                        return 0;
                    }
                case "CAMERA_STATE_REQUEST":
                    return isCameraReady();
                // Stores "off" as the flash mode, so the next launch does not start with the torch
                // on.
                case "APP_FINISH":
                    MMKV.defaultMMKV().encode("key_flash_mode", "off");
                    break;
                case "RESET_IS_ON_CONFIRM_PAGE":
                    Logger.debug(TAG, "reset is on confirm page to false");
                    isOnConfirmPage = false;
                    break;
            }
        }

        return null;
    }

    /**
     * Keeps the hosting activity for dialogs, permission checks and finish().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity)context;
    }

    /**
     * The registry entry comes first so commands can reach this fragment, and initCamera must run
     * before mtCamera.onCreate because it creates mtCamera.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionRegistry
                .getInstance()
                .register("FUNCTION_IN_CAMERA_FRAGMENT", this);
        initCamera();
        mtCamera.onCreate(savedInstanceState);
        loadEffectFilters();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.renvozo.boxxcam.R.layout.fragment_camera, container, false);
    }

    /**
     * Releases in reverse of setup: camera first, effect state saved, pending handler work
     * dropped, registry entry removed, and the EGL thread freed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mtCamera.onDestroy();
        effectHolder.saveState();
        uiHandler.removeCallbacksAndMessages(null);
        ActionRegistry
                .getInstance()
                .unregister(this);
        if(renderManager != null) {
            renderManager.releaseEglThread();
        }
    }

    /**
     * Rendering stops before the EGL core is released, and onResume prepares the core again before
     * resuming.
     */
    @Override
    public void onPause() {
        mtCamera.onPause();
        super.onPause();
        if(renderer != null) {
            renderer.stopRender();
        }
        if (renderManager != null) {
            renderManager.releaseEglCore2();
        }
        effectHolder.saveState();
    }

    /**
     * The camera library sees the result first, then this fragment shows its own denial dialog if
     * any permission was refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mtCamera.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(permissions, grantResults);
    }

    /**
     * The EGL core is prepared again before the renderer resumes, mirroring onPause. The tip
     * animator gets the filter-name views found in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (previewComponent != null) {
            previewComponent.resumeRendering();
        }
        if (renderManager != null) {
            renderManager.prepareEglCore2();
        }
        if(renderer != null) {
            renderer.resumeRender();
        }
        mtCamera.onResume();
        CameraStatsReporter.startTakePicTiming();
        TipAnimator.setViews(selfieFilterNameText, selfieDividingLine,
                selfieFilterTextView);
    }

    /**
     * Saves the confirm-page and torch-restore flags so that onViewStateRestored can rebuild the
     * confirm-page state after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mtCamera.onSaveInstanceState(outState);
        effectHolder.saveState();
        outState.putBoolean("save_key:SAVE_KEY_IS_ON_CONFIRM_PAGE", isOnConfirmPage);
        outState.putBoolean("save_key:SAVE_KEY_IS_BACK_FROM_CONFIRM_NEED_OPEN_FLASH", isBackFromConfirmNeedOpenFlash);
    }

    /**
     * Permissions are requested on every start, so returning from the settings page asks again for
     * anything still missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestMissingPermissions();
        mtCamera.onStart();
        com.renvozo.library.analytics.Teemo.recordStartEvent("CameraFragment", new com.renvozo.library.analytics.sdk.observer.intent.IntentSpec.Rule[0]);
    }

    /**
     * Closes any permission dialog so it is not left attached to a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        mtCamera.onStop();
        dismissPermissionDialog();
        com.renvozo.library.analytics.Teemo.recordEndEvent("CameraFragment");
        TipAnimator.reset();
    }

    /**
     * Views are looked up before mtCamera.onViewCreated and setupExposureSeekBar, which need the
     * layout and the seek bar.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selfieFilterNameText = view.findViewById(R.id.tv_selfie_filter_name);
        selfieDividingLine = view.findViewById(R.id.v_selfie_dividing_line);
        selfieFilterTextView = view.findViewById(R.id.tv_selfie_filter);
        gridLineView = view.findViewById(com.renvozo.boxxcam.R.id.grid_line);
        exposureSeekBarWrapper = view.findViewById(R.id.layout_ep_sb);
        exposureSeekBar = view.findViewById(R.id.sb_eb);
        mtCamera.onViewCreated(view, savedInstanceState);
        setupExposureSeekBar();
        initGridLineVisibility(savedInstanceState);
    }

    /**
     * Restores the confirm-page and torch flags written in onSaveInstanceState; a null bundle
     * leaves them false.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        isOnConfirmPage = savedInstanceState.getBoolean("save_key:SAVE_KEY_IS_ON_CONFIRM_PAGE", false);
        isBackFromConfirmNeedOpenFlash = savedInstanceState.getBoolean("save_key:SAVE_KEY_IS_BACK_FROM_CONFIRM_NEED_OPEN_FLASH", false);
    }

    /**
     * Holds the open camera and its info between onCameraOpened and close or error. Callbacks that
     * use camera assume one is open.
     */
    private class CameraStateListener implements CameraListener {
        private NodesServer nodesServer;
        private MTCamera camera;
        private MTCamera.CameraInfo cameraInfo;

        @Override
        public void onAspectRatioSet(@NonNull MTCamera.AspectRatio mode) {
            CameraStatsReporter.reportAdjustTiming();
            previewRatio = mode;
        }

        @Override
        public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio before, @NonNull MTCamera.AspectRatio after) {
            CameraStatsReporter.setRatioPair(after, before);
        }

        @Override
        public void onCameraInfoChanged(MTCamera.CameraInfo info) {
            cameraInfo = info;
        }

        /**
         * Refreshes the exposure range for each newly opened camera, since it differs between
         * front and back.
         */
        @Override
        public void onCameraOpened(MTCamera camera, MTCamera.CameraInfo info) {
            this.camera = camera;
            cameraInfo = info;
            refreshExposureSeekBar();
        }

        @Override
        public void setNodesServer(NodesServer nodesServer) {
            this.nodesServer = nodesServer;
        }

        /**
         * Errors and closes clear the held camera and hide the exposure bar immediately.
         */
        @Override
        public void onCameraError(String reason) {
            camera = null;
            cameraInfo = null;
            showExposureSeekBar(false);
        }

        @Override
        public void onCameraOpenFailed(String reason) {
            showExposureSeekBar(false);
        }

        /**
         * Resets the shared face detector so tracking state from the closed camera is not carried
         * over.
         */
        @Override
        public void onCameraClosed() {
            FaceDetectorManager.getInstance().getFaceDetector().reset();
            camera = null;
            cameraInfo = null;
            showExposureSeekBar(false);
        }

        @Override
        public void onPreviewStarted() {
            isPreviewStarted = true;
        }

        /**
         * On the first frame, a restart that lands on the confirm page stops rendering again.
         * Otherwise a torch turned off for the confirm page is turned back on once. The launch and
         * capture timings are reported in both cases.
         */
        @Override
        public void onFirstFrameAvailable() {
            if (isOnConfirmPage) {
                Logger.debug(TAG, "start preview but is on confirm page, stop preview called");
                stopPreviewRender(true);
            } else if (isBackFromConfirmNeedOpenFlash) {
                isBackFromConfirmNeedOpenFlash = false;
                camera.setFlashMode("torch");
                MMKV.defaultMMKV().encode("key_flash_mode", "torch");
            }
            CameraStatsReporter.reportTakePicTiming();
            CameraStatsReporter.savePreviewStartTime();
            CameraStatsReporter.reportColdLaunch();
            CameraStatsReporter.reportLaunchDuration();
        }

        @Override
        public void onPreviewStopping() {

        }

        @Override
        public void onPreviewStopped() {
            isPreviewStarted = false;
        }

        /**
         * Flash is reset to "off" in storage and the top fragment is told on the UI thread, so its
         * flash control matches the new camera.
         */
        @Override
        public void onCameraSwitching() {
            //重设闪光灯
            MMKV.defaultMMKV().encode("key_flash_mode", "off");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActionRegistry
                            .getInstance()
                            .invoke("FUNCTION_IN_TOP_FRAGMENT",
                                    "FLASH_MODE_CHANGED",
                                    "off");
                }
            });
        }

        /**
         * Reports switch timing and stores the new camera's facing, which selectFacing reads on
         * the next camera start.
         */
        @Override
        public void onCameraSwitched() {
            CameraStatsReporter.reportCameraSwitchTiming(camera.isFrontFacing(), camera.isBackFacing());
            FaceDetectorManager.getInstance().getFaceDetector().reset();
            MMKV.defaultMMKV().encode("KEY_SWITCH_CAMERA", camera.getCameraInfo().getFacing());
        }

        @Override
        public void onCameraClosing() {

        }

        @Override
        public void onPreviewStarting() {

        }
    }

    /**
     * Receives face data for every processed frame: it always updates brightnessCalculator and,
     * only after a capture, records the face result once.
     */
    private class FaceDetectListener implements FaceDetectionListener {

        @Override
        public void setNodesServer(NodesServer nodesServer) {
        }

        @Override
        public boolean wantsFaceData() {
            return true;
        }

        @Override
        public void onFaceData(@Nullable MTFaceData faceData) {
            // Only the first face drives exposure. With no faces or no data, the calculator is
            // told the face count is 0.
            if (faceData != null
                    && faceData.getFaceCounts() > 0) {
                brightnessCalculator.onFaceDetected(faceData.getFaceCounts(), faceData.getFaceRects().get(0), faceData.getFaceFeaturesOriginal().get(0).faceBounds);
            } else {
                brightnessCalculator.onFaceDetected(0, null, null);
            }
            // The flag is cleared before any check, so only one callback after each capture can
            // set isFaceDetected or genderResult. A null data object or feature list leaves both
            // unchanged.
            if (awaitingFaceResult) {
                awaitingFaceResult = false;
                if (faceData == null || faceData.getFaceFeautures() == null) {
                    return;
                }
                if (faceData.getFaceFeautures().size() > 0) {
                    isFaceDetected = true;
                }
                // The condition holds for any non-empty list, so gender always comes from the
                // first face.
                if (faceData.getFaceFeautures().size() >= 2
                        || faceData.getFaceFeautures().size() == 1) {
                    MTFaceFeature face = faceData.getFaceFeautures().get(0);
                    genderResult = FaceAttributeUtil.getGender(face);
                }
            }
        }
    }

    /**
     * Shows dialogs when the camera library reports programs that block the camera.
     */
    private class SecurityProgramListener implements SecurityListener {
        private NodesServer nodesServer;


        /**
         * Only a dismiss button is offered: its listener is null, so pressing it just closes the
         * dialog.
         */
        @Override
        public void onSecurityStart() {
            dismissPermissionDialog();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(com.renvozo.boxxcam.R.string.permission_banned_dialog_title_for_camera);
            builder.setMessage(com.renvozo.boxxcam.R.string.permission_banned_dialog_msg_for_request_security_programs);
            builder.setPositiveButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_negative_close_camera, null);
            permissionDialog = builder.show();
        }

        @Override
        public void setNodesServer(NodesServer nodesServer) {
            this.nodesServer = nodesServer;
        }

        /**
         * Lists the blocking programs by app name. Tapping an item launches that program through
         * its own launch method, and the negative button finishes the activity.
         */
        @Override
        public void onSecurityProgress(@NonNull final List<MTCamera.SecurityProgram> programs) {
            dismissPermissionDialog();
            String[] programNames = new String[programs.size()];
            for (int i = 0; i < programNames.length; i++) {
                programNames[i] = programs.get(i).getAppName();
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(com.renvozo.boxxcam.R.string.permission_banned_dialog_title_for_camera);
            builder.setCancelable(true);
            builder.setNegativeButton(com.renvozo.boxxcam.R.string.permission_banned_dialog_negative_close_camera, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isActivityAlive()) {
                        activity.finish();
                    }
                }
            });
            builder.setItems(programNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    programs.get(which).launch(activity);
                }
            });

            permissionDialog = builder.show();
        }
    }

    /**
     * Only rect changes are acted on; the plain layout and nodes-server callbacks are empty.
     */
    private class LayoutChangeListener implements LayoutListener {

        @Override
        public void setNodesServer(NodesServer nodesServer) {

        }

        @Override
        public void onLayoutChanged(MTCameraLayout layout) {

        }

        /**
         * Copies the new rect into the shared field before forwarding it, so
         * GET_CAMERE_LAYOUT_RECT returns the latest value.
         */
        @Override
        public void onLayoutRectChanged(MTCameraLayout layout, Rect rect, Rect rect1) {
            cameraLayoutRect.set(rect);
            ActionRegistry
                    .getInstance()
                    .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                            "METHODNAME_CAMERA_LAYOUT_RECT",
                            rect);
        }
    }

    /**
     * Only preview crop changes move the grid lines; picture crop changes are ignored.
     */
    private class FocusListener implements CropRegionChangeListener {

        @Override
        public void setNodesServer(NodesServer nodesServer) {
        }

        @Override
        public void onCropChanged(RectF visibleRect, boolean isPreviewCropRegionChanged, Rect previewCropRegion, boolean isPictureCropRegionChanged, Rect pictureCropRegion) {
            if (isPreviewCropRegionChanged) {
                // The posted runnable gets its own copy, so later changes to the library's Rect do
                // not reach the grid view.
                Rect copyRect = new Rect(previewCropRegion);
                updateGridLineRect(copyRect);
            }
        }
    }

    /**
     * Only the effect-rendered bitmap is used; the unprocessed capture callback does nothing.
     */
    private class PictureCaptureCallback extends CaptureCallback {

        @Override
        public void onOriginalCaptured(@Nullable Bitmap bitmap, int rotation, CaptureInfo info) {

        }

        /**
         * A null result is treated as a failed capture: a toast is shown and the screen state is
         * left as it is.
         */
        @Override
        public void onEffectCaptured(@Nullable final Bitmap result, int rotation, CaptureInfo info) {
            if (result == null) {
                ToastUtils.showToast(com.renvozo.boxxcam.R.string.capture_picture_failed);
                return;
            }
            CameraStatsReporter.reportTakePicInterval();
            boolean autoSave = MMKV.defaultMMKV().decodeBool("key_auto_save_picture", false);
            // Auto-save stores the bitmap in the background and turns capture mode off right away,
            // so the camera returns to preview.
            if (autoSave) {
                saveBitmapToSd(result);
                cameraInput.setCaptureMode(false);
            } else {
                // Set before posting, so the flag is already true when selectFlashMode or
                // onFirstFrameAvailable run next.
                isOnConfirmPage = true;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                        "METHODNAME_PICTURE_START_CAPTURE",
                                        buildPictureResult(displayRotation));
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                        "METHODNAME_UPDATE_COUNT_DOWN_TEXT_VISIBILITY",
                                        View.GONE);
                        // Rendering stops between the two main-activity calls, after the result
                        // info is sent and before the bitmap itself.
                        stopPreviewRender(false);
                        ActionRegistry
                                .getInstance()
                                .invoke("FUNCTION_IN_MAIN_ACTIVITY",
                                        "METHODNAME_PICTURE_CAPTURED",
                                        result);
                    }
                });
            }
        }
    }

    /**
     * Strategy consulted by the camera for preview params, facing, sizes and flash, using the
     * stored settings and the fragment's fields.
     */
    private class CameraSettingsOverride extends MTCamera.CameraStrategy {

        @Override
        protected MTCamera.PreviewParams configurePreviewParams(@NonNull MTCamera.PreviewParams configuration) {
            applyRatioToParams(configuration, previewRatio);
            return configuration;
        }

        /**
         * The facing string saved in onCameraSwitched is reused, with "FRONT_FACING" when nothing
         * is stored.
         */
        @Override
        protected String selectFacing(boolean isScreenLandscape, boolean isCameraRotationSupported) {
            return MMKV.defaultMMKV().decodeString("KEY_SWITCH_CAMERA", "FRONT_FACING");
        }

        /**
         * Picks the supported preview size closest to the picture's aspect ratio and sets the
         * capture scale from the default preview height. Without a picture size it falls back to
         * 640x480.
         */
        @Override
        protected MTCamera.PreviewSize selectPreviewSize(@NonNull MTCamera.CameraInfo cameraInfo, @Nullable MTCamera.PictureSize pictureSize) {
            float fullRatio;
            if (pictureSize == null) {
                return new MTCamera.PreviewSize(640, 480);
            } else {
                // For example, a 4000x3000 picture gives 1.333. If the default height is 720 and
                // the chosen size is 480 high, the capture scale becomes 1.5.
                fullRatio = pictureSize.width * 1.0f / pictureSize.height;
            }
            MTCamera.PreviewSize previewSize = CameraSizeUtil.selectDefaultPreviewSize(cameraInfo.getSupportedPreviewSizes(), fullRatio);
            MTCamera.PreviewSize defaultPreviewSize4to3 = CameraSizeUtil.getDefaultPreviewSize(pictureSize.width * 1.0f / pictureSize.height);
            if (defaultPreviewSize4to3 != null && cameraInput != null) {
                cameraInput.setCaptureScale(
                        ((float) defaultPreviewSize4to3.height * 1.0f / previewSize.height) * 1.0f);
            }
            return previewSize;
        }

        /**
         * Asks for a 16:9 picture only in full-screen mode and only when a supported preview size
         * matches 16:9. Otherwise it uses 4:3, and if no picture size fits it uses 640x480.
         */
        @Override
        protected MTCamera.PictureSize selectPictureSize(@NonNull MTCamera.CameraInfo info) {
            MTCamera.AspectRatio mode = info.getCurrentAspectRatio();

            boolean isFullRatio = MTCamera.AspectRatios.FULL_SCREEN == mode;
            float ratio = 4.0f / 3;
            if (isFullRatio) {
                ratio = 16.0f / 9;
            }
            if (isFullRatio) {
                MTCamera.PreviewSize previewSize = CameraSizeUtil.selectDefaultPreviewSize(info.getSupportedPreviewSizes(), ratio);
                if (previewSize != null) {
                    float srcRatio = 1.0f * previewSize.width / previewSize.height;
                    // For example, if the closest preview is 1280x960 (1.333), the gap to 1.778 is
                    // 0.444, above 0.05, so the picture ratio drops to 4:3.
                    if (Math.abs(ratio - srcRatio) > 0.05f) {
                        ratio = 4.0f / 3;
                    }
                }
            }
            MTCamera.PictureSize bestPictureSize = CameraSizeUtil.selectPictureSize(info.getSupportedPictureSizes(), ratio);
            if (bestPictureSize == null) {
                bestPictureSize = new MTCamera.PictureSize(640, 480);
            }
            return bestPictureSize;
        }

        /**
         * On the confirm page flash is always off. Elsewhere the stored mode wins, and the base
         * strategy decides only when nothing is stored.
         */
        @Override
        protected String selectFlashMode(@NonNull MTCamera.CameraInfo cameraInfo) {
            if (isOnConfirmPage) {
                return "off";
            } else {
                String flashMode = MMKV.defaultMMKV().decodeString("key_flash_mode", null);
                if (flashMode == null) {
                    return super.selectFlashMode(cameraInfo);
                } else {
                    return flashMode;
                }
            }
        }
    }

    /**
     * Forwards each saved file's path to the top fragment as a FLASH_MODE_CHANGED call on the UI
     * thread; deletions are ignored.
     */
    private class FlashModeListener implements FileListener {
        private NodesServer nodesServer;

        @Override
        public void setNodesServer(NodesServer nodesServer) {
            this.nodesServer = nodesServer;
        }

        @Override
        public void onFileSaved(@NonNull final String path) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActionRegistry
                            .getInstance()
                            .invoke("FUNCTION_IN_TOP_FRAGMENT",
                                    "FLASH_MODE_CHANGED",
                                    path);
                }
            });
        }

        @Override
        public void onFileDeleted(@NonNull String path) {

        }
    }

    /**
     * Keeps displayRotation current for photo results and for the rotation saved at each recording
     * start.
     */
    private class OrientationListener implements com.renvozo.library.camera.node.listener.OrientationListener {
        private NodesServer nodesServer;

        @Override
        public void setNodesServer(NodesServer nodesServer) {
            this.nodesServer = nodesServer;
        }

        @Override
        public void onOrientation(int rotation) {
            displayRotation = rotation;
        }
    }
}
