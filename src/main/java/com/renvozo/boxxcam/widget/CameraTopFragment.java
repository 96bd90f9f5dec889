/*
 * Drives the camera screen's top bar. It handles cycling the preview ratio, switching the camera
 * and showing an album thumbnail, plus a "more" panel with flash, delay, grid, touch-to-shoot,
 * auto-save and settings entries. Settings persist in the default MMKV instance under string keys,
 * and changes reach other screens through ActionRegistry.invoke with a target name and a method
 * name. Requests from other screens arrive through call(). The panel's views come from a ViewStub
 * that is inflated on the first tap of the more button, so the panel fields stay null until then.
 * Thumbnail decoding runs on a pool thread and hands its result to the UI thread through the
 * lastAlbumPath and albumBitmap fields.
 */
package com.renvozo.boxxcam.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.SettingActivity;
import com.renvozo.boxxcam.album.AlbumActivity;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.utils.CircleBitmapUtils;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.boxxcam.utils.MediaStoreUtil;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.StoragePaths;
import com.renvozo.boxxcam.utils.task.NamedRunnable;
import com.renvozo.boxxcam.utils.task.ThreadPoolHelper;
import com.renvozo.boxxcam.widget.animation.CaptureAnimator;
import com.renvozo.boxxcam.widget.view.SwitchButton;
import com.renvozo.boxxcam.widget.view.ToastUtils;
import com.renvozo.library.camera.MTCamera;
import com.tencent.mmkv.MMKV;

public class CameraTopFragment extends BaseFragment implements Action {
    public static final String TAG = CameraTopFragment.class.getSimpleName();
    /**
     * 100dp converted to pixels; used as the decode bound for the album thumbnail and, halved, as
     * the radius of its circular crop.
     */
    private static final int THUMB_SIZE = com.renvozo.library.util.device.DeviceUtils.dpToPx(100.0F);
    private View rootView;
    private ImageView moreButton;
    private ImageView ratioButton;
    private ImageView switchCameraButton;
    private ImageView galleryButton;
    private TextView flashText;
    private TextView delayText;
    private TextView touchText;
    private SwitchButton autoSaveSwitch;
    private ViewGroup morePanel;
    private ViewStub panelStub;
    /**
     * Becomes true once the stub has been inflated, so later taps of the more button toggle the
     * panel instead of inflating the stub again.
     */
    private boolean panelInflated = false;
    /**
     * Path of the image the cached thumbnail was built from; an empty string marks a failed or
     * missing decode and forces a fresh decode on the next refresh.
     */
    private String lastAlbumPath;
    private Bitmap albumBitmap;
    /**
     * Last flag received through METHODNAME_NEED_UPDATE, kept so it can be applied to the red dots
     * when the panel is inflated later.
     */
    private boolean needUpdate = false;

    /**
     * The null check lets hideMorePanel and the button handlers run before the panel has ever been
     * inflated.
     */
    private void setMorePanelVisibility(int visibility) {
        if (morePanel != null) {
            morePanel.setVisibility(visibility);
        }
    }

    /**
     * Only a RESULT_OK result carrying a non-empty "result:single_selected" extra is forwarded to
     * the main activity as PICTURE_SELECTED; a cancelled pick or missing data does nothing.
     */
    private void handleAlbumResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String mediaPath = data == null ? null : data.getStringExtra("result:single_selected");
        if (TextUtils.isEmpty(mediaPath)) {
            return;
        }
        ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "PICTURE_SELECTED", mediaPath);
    }

    /**
     * A null bitmap clears the button to transparent, for example when no valid latest image was
     * found; otherwise the bitmap is either animated in or set directly.
     */
    private void setAlbumPreview(Bitmap bitmap, boolean animate) {
        if (bitmap == null) {
            galleryButton.setImageResource(android.R.color.transparent);
        } else if (animate) {
            CaptureAnimator.playCaptureAnimation(galleryButton, galleryButton,
                    bitmap);
        } else {
            galleryButton.setImageBitmap(bitmap);
        }
    }

    /**
     * Only "torch" and "off" change the drawable; any other mode string leaves the current icon in
     * place. The null check covers FLASH_MODE_CHANGED arriving before the panel exists.
     */
    private void updateFlashIcon(String flash) {
        if (flashText == null) {
            return;
        }
        switch (flash) {
            case "torch":
                flashText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getActivity().getDrawable(R.drawable.ic_flash_open), null, null);
                break;
            case "off":
                flashText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getActivity().getDrawable(R.drawable.ic_flash_close), null, null);
                break;
            default:
                break;
        }
    }

    /**
     * Only delays 0 and 3 have icons. There is no null check because both callers, loadSettings
     * and the delay tap, run only after the panel has been inflated.
     */
    private void updateDelayIcon(int delay) {
        switch (delay) {
            case 0:
                delayText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getActivity().getDrawable(R.drawable.ic_delay_dark), null, null);
                break;
            case 3:
                delayText.setCompoundDrawablesWithIntrinsicBounds(null,
                        getActivity().getDrawable(R.drawable.ic_delay_3s_dark), null, null);
                break;
        }
    }

    /**
     * Like updateDelayIcon, this is reached only after inflation, so touchText is already
     * assigned.
     */
    private void updateTouchIcon(boolean touch) {
        if (touch) {
            touchText.setCompoundDrawablesWithIntrinsicBounds(null,
                    getActivity().getDrawable(R.drawable.ic_touch_open), null, null);
        } else {
            touchText.setCompoundDrawablesWithIntrinsicBounds(null,
                    getActivity().getDrawable(R.drawable.ic_touch_close), null, null);
        }
    }

    /**
     * Only dots that are currently visible are changed, so a call can hide a dot but never reveal
     * a hidden one; dots that are not found are skipped.
     */
    private void setRedDotsVisibility(int visibility) {
        View redDot1 = rootView.findViewById(R.id.iv_red_dot_1);
        if (redDot1 != null) {
            if (redDot1.getVisibility() == View.VISIBLE) {
                redDot1.setVisibility(visibility);
            }
        }
        View redDot2 = rootView.findViewById(R.id.iv_red_dot_2);
        if (redDot2 != null) {
            if (redDot2.getVisibility() == View.VISIBLE) {
                redDot2.setVisibility(visibility);
            }
        }
    }

    private void initState() {
        restorePreviewRatio();
    }

    /**
     * Reflects the persisted delay (default 0), touch-to-shoot (default false) and flash mode
     * (default "off") in the panel icons; called from onInflate after the panel fields are
     * assigned.
     */
    private void loadSettings() {
        int delayTime = MMKV.defaultMMKV().decodeInt("key_delay_take_picture", 0);
        updateDelayIcon(delayTime);
        boolean touchTakePic = MMKV.defaultMMKV().decodeBool("key_touch_take_picture", false);
        updateTouchIcon(touchTakePic);
        String flash = MMKV.defaultMMKV().decodeString("key_flash_mode", "off");
        updateFlashIcon(flash);
    }

    /**
     * Tapping the panel background hides it. The flash tap only asks the camera fragment to
     * switch; the icon changes when FLASH_MODE_CHANGED comes back through call.
     */
    private void bindPanelListeners() {
        morePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMorePanelVisibility(View.GONE);
            }
        });
        flashText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "SWITCH_FLASH");
            }
        });
        delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDelayTakePicture();
            }
        });
        rootView.findViewById(R.id.tv_gride_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGridLine();
            }
        });
        touchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTouchTakePicture();
            }
        });

        // Opening settings hides any visible red dots, then starts SettingActivity only while the
        // base class reports the activity alive.
        rootView.findViewById(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraStatsReporter.reportSettingsOpen();
                setRedDotsVisibility(View.INVISIBLE);
                if (isActivityAlive()) {
                    activity.startActivity(new Intent(getActivity(), SettingActivity.class));
                }
            }
        });

        // The stored state is applied before the listener is attached, so this initial setChecked
        // neither shows the hint toast nor re-encodes the value.
        autoSaveSwitch.setChecked(MMKV.defaultMMKV().decodeBool("key_auto_save_picture", false));
        autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ToastUtils.showToast(null, com.renvozo.library.util.app.ColorUtils.getString(R.string.auto_save_hint));
                }
                MMKV.defaultMMKV().encode("key_auto_save_picture", isChecked);
            }
        });
    }

    /**
     * Each handler first returns early when RateLimiter.isThrottled(500) is true, which drops
     * rapid repeat taps.
     */
    private void bindMainListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                CameraStatsReporter.reportPanelClose();
                // The first tap only inflates the stub; onInflate then assigns the panel fields,
                // binds their listeners and loads settings. The return keeps that tap from also
                // toggling the panel, and the stored needUpdate is applied to the dots.
                if (!panelInflated) {
                    panelStub.inflate();
                    panelInflated = true;
                    setRedDotsVisibility(needUpdate ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                // Later taps flip the panel between VISIBLE and GONE.
                if (morePanel.getVisibility() == View.VISIBLE) {
                    setMorePanelVisibility(View.GONE);
                } else {
                    setMorePanelVisibility(View.VISIBLE);
                }
            }
        });
        ratioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                // The camera fragment decides whether the ratio may change now; a false answer
                // drops the tap.
                boolean canChangeRatio = (boolean) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "CAMERA_STATE_REQUEST");
                if (!canChangeRatio) {
                    return;
                }
                setMorePanelVisibility(View.GONE);
                // Defaults to MTCamera.AspectRatios.RATIO_4_3 when nothing is stored. A parsed mode outside the three
                // cycled values is passed on unchanged.
                String cameraMode = MMKV.defaultMMKV().decodeString("key_preview_ratio"
                        , MTCamera.AspectRatios.RATIO_4_3.toString());
                MTCamera.AspectRatio mode = CameraModeParser.parseCameraMode(cameraMode);
                // cycle 16:9 -> 4:3 -> 1:1 -> 16:9
                if (mode == MTCamera.AspectRatios.RATIO_16_9) {
                    mode = MTCamera.AspectRatios.RATIO_4_3;
                } else if (mode == MTCamera.AspectRatios.RATIO_4_3) {
                    mode = MTCamera.AspectRatios.RATIO_1_1;
                } else if (mode == MTCamera.AspectRatios.RATIO_1_1) {
                    mode = MTCamera.AspectRatios.RATIO_16_9;
                }

                // After cycling, the new mode updates the icons, is reported, and is broadcast to
                // the camera, filter, beauty and bottom fragments and the main activity. For
                // example, a stored 4:3 value parses to RATIO_4_3, becomes RATIO_1_1 and switches
                // the bar to the dark icon set.
                updateRatioIcons(mode);
                CameraStatsReporter.reportRatio(mode);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "SWITCH_RATIO", mode);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_FILTER_FRAGMENT", "METHODNAME_UPDATE_PREVIEW_RATIO", mode);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_BEAUTY_FRAGMENT", "METHODNAME_UPDATE_PREVIEW_RATIO", mode);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_UPDATE_PREVIEW_RATIO", mode);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_UPDATE_PREVIEW_RATIO", mode);
                // Persisted last so the next tap and restorePreviewRatio start from the new mode.
                MMKV.defaultMMKV().encode("key_preview_ratio", mode.toString());
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                // The panel is hidden before the camera switch request goes out.
                setMorePanelVisibility(View.GONE);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "SWITCH_CAMERA");
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500)) {
                    return;
                }
                CameraStatsReporter.reportAlbumOpen();
                setMorePanelVisibility(View.GONE);

                // Opens the album in single-select mode with request code 1, which
                // onActivityResult routes to handleAlbumResult.
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                intent.putExtra("isMultiSelected", false);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Toggles between 0 and 3: a stored 0 becomes 3 and shows the 3s icon. Any other stored value
     * falls through unchanged and is written back as it was.
     */
    private void toggleDelayTakePicture() {
        int delayTime = MMKV.defaultMMKV().decodeInt("key_delay_take_picture", 0);
        switch (delayTime) {
            case 0:
                delayTime = 3;
                break;
            case 3:
                delayTime = 0;
                break;
        }
        updateDelayIcon(delayTime);
        MMKV.defaultMMKV().encode("key_delay_take_picture", delayTime);
    }

    /**
     * The camera fragment receives the inverse flag, so turning touch-to-shoot on disables touch
     * focus and turning it off re-enables it.
     */
    private void toggleTouchTakePicture() {
        boolean touchTakePic = MMKV.defaultMMKV().decodeBool("key_touch_take_picture", false);
        touchTakePic = !touchTakePic;
        CameraStatsReporter.reportTouchTakePic(touchTakePic);
        updateTouchIcon(touchTakePic);
        MMKV.defaultMMKV().encode("key_touch_take_picture", touchTakePic);
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "TOUCH_FOCUS_ENABLE", !touchTakePic);
    }

    /**
     * No icon is updated here; the new grid state is persisted and sent to the camera fragment,
     * which is responsible for drawing the grid.
     */
    private void toggleGridLine() {
        boolean showGridLine = MMKV.defaultMMKV().decodeBool("key_show_grid_line", false);
        showGridLine = !showGridLine;
        CameraStatsReporter.reportGridState(showGridLine);
        MMKV.defaultMMKV().encode("key_show_grid_line", showGridLine);
        ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "GRID_LINE", showGridLine);
    }

    /**
     * Uses the same default and parser as the ratio tap, but only sets the icons and broadcasts
     * nothing.
     */
    private void restorePreviewRatio() {
        String cameraMode = MMKV.defaultMMKV().decodeString("key_preview_ratio"
                , MTCamera.AspectRatios.RATIO_4_3.toString());
        updateRatioIcons(CameraModeParser.parseCameraMode(cameraMode));
    }

    /**
     * The first string argument selects the method and args[1] carries its payload, cast to the
     * type each case expects. The three *_REQUEST cases return persisted booleans that default to
     * false; every other path, including null args or an unknown name, returns null.
     */
    @Override
    public Object call(Object[] args) {
        if (args != null) {
            String methodName = StringArgReader.firstString(args);
            switch (methodName) {
                case "METHODNAME_ANIM_ALBUM_SUBTHUM":
                    // The boolean payload says whether the new thumbnail should be animated in.
                    refreshAlbumThumb((boolean) args[1]);
                    break;
                case "FLASH_MODE_CHANGED":
                    String flash = (String) args[1];
                    updateFlashIcon(flash);
                    break;
                case "METHODNAME_NEED_UPDATE":
                    // Stored as well as applied, so a panel inflated later picks up the same
                    // state.
                    needUpdate = (boolean) args[1];
                    setRedDotsVisibility(needUpdate ? View.VISIBLE : View.INVISIBLE);
                    break;
                case "METHODNAME_TOUCH_TAKE_PIC_REQUEST":
                    return MMKV.defaultMMKV().decodeBool("key_touch_take_picture", false);
                case "METHODNAME_GRID_LINE_REQUEST":
                    return MMKV.defaultMMKV().decodeBool("key_show_grid_line", false);
                case "METHODNAME_AUTO_SAVE_REQUEST":
                    return MMKV.defaultMMKV().decodeBool("key_auto_save_picture", false);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * 16:9 (MTCamera.AspectRatios.RATIO_16_9) and 4:3 (MTCamera.AspectRatios.RATIO_4_3) use light icons, 1:1 (MTCamera.AspectRatios.RATIO_1_1) uses dark
     * ones. Any other mode leaves the icons unchanged.
     */
    public void updateRatioIcons(MTCamera.AspectRatio mode) {
        if (mode == MTCamera.AspectRatios.RATIO_16_9) {
            ratioButton.setImageResource(R.drawable.ic_ratio_169_light);
            moreButton.setImageResource(R.drawable.ic_more_light);
            switchCameraButton.setImageResource(R.drawable.ic_switch_light);
            return;
        }
        if (mode == MTCamera.AspectRatios.RATIO_1_1) {
            ratioButton.setImageResource(R.drawable.ic_ratio_11_dark);
            moreButton.setImageResource(R.drawable.ic_more_dark);
            switchCameraButton.setImageResource(R.drawable.ic_switch_dark);
            return;
        }
        if (mode == MTCamera.AspectRatios.RATIO_4_3) {
            ratioButton.setImageResource(R.drawable.ic_ratio_43_light);
            moreButton.setImageResource(R.drawable.ic_more_light);
            switchCameraButton.setImageResource(R.drawable.ic_switch_light);
            return;
        }
    }


    /**
     * Runs on the thread pool. It trims a trailing slash from the DCIM path, asks the media store
     * for the latest image under it, and rebuilds the thumbnail only when the cache is empty or
     * the path changed. The result is then posted to the UI thread unless the fragment has lost
     * its activity.
     */
    public void refreshAlbumThumb(final boolean animate) {
        ThreadPoolHelper.execute(new NamedRunnable("showAlbumImage") {
            @Override
            public void work() {
                try {
                    String dcimPath = StoragePaths.getDefaultDcimDir();
                    if (!TextUtils.isEmpty(dcimPath)) {
                        // For example, "x/DCIM/" becomes "x/DCIM" before the media store lookup.
                        if (dcimPath.endsWith("/")) {
                            dcimPath = dcimPath.substring(0, dcimPath.length() - 1);
                        }
                    }
                    String path = MediaStoreUtil.getLatestImagePath(BaseApplication.getApplication(), dcimPath);
                    // reuse the cached thumbnail when the latest image is unchanged
                    if (TextUtils.isEmpty(lastAlbumPath) || albumBitmap == null || !lastAlbumPath.equals(path)) {
                        Bitmap thumb = null;
                        Bitmap bm = null;
                        if (!TextUtils.isEmpty(path)) {
                            // The decode is bounded by THUMB_SIZE on both sides; a valid bitmap is
                            // then cropped to a square and next to a circle of radius THUMB_SIZE /
                            // 2.
                            bm = com.renvozo.library.util.bitmap.BitmapUtils.decodeFileByArea(path, THUMB_SIZE, THUMB_SIZE);
                        }
                        if (com.renvozo.library.util.bitmap.BitmapUtils.isBitmapValid(bm)) {
                            Bitmap safeBitmap = com.renvozo.library.util.bitmap.BitmapUtils.cropToSquare(bm, true);
                            thumb = CircleBitmapUtils.cropCircle(safeBitmap, THUMB_SIZE / 2, true);
                            // The path is cached only after a valid decode; otherwise the empty
                            // string leaves the cache marked invalid and albumBitmap null, so the
                            // preview is cleared.
                            lastAlbumPath = path;
                        } else {
                            lastAlbumPath = "";
                        }
                        Logger.debug(TAG, ">>>showAlbumImage path = " + path);
                        // The field is written before the UI post, and the posted runnable reads
                        // the field when it runs rather than the local thumb.
                        CameraTopFragment.this.albumBitmap = thumb;
                        Activity activity = getActivity();
                        // Skips the UI update when there is no activity or the fragment is
                        // detached, since the work may finish after the user has left.
                        if (activity == null || isDetached()) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAlbumPreview(albumBitmap, animate);
                            }
                        });
                    } else {
                        // Cache hit: the existing albumBitmap is reused without decoding.
                        Logger.debug(TAG, ">>>showAlbumImage path = " + path);
                        Activity activity = getActivity();
                        if (activity == null || isDetached()) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAlbumPreview(albumBitmap, animate);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure clears the cached path so the next refresh decodes again; the
                    // preview is left as it was.
                    lastAlbumPath = "";
                }
            }
        });
    }

    public boolean isMorePanelShown() {
        // False until the panel has been inflated.
        return morePanel != null && morePanel.getVisibility() == View.VISIBLE;
    }

    public void hideMorePanel() {
        setMorePanelVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request code 1 is the album launch from the gallery button.
                handleAlbumResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered under "FUNCTION_IN_TOP_FRAGMENT" so invocations from other screens reach
        // call; onDestroy unregisters it.
        ActionRegistry.getInstance().register("FUNCTION_IN_TOP_FRAGMENT", this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_operate_top, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionRegistry.getInstance().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume, without animation, picks up images saved while the fragment
        // was away.
        refreshAlbumThumb(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root is kept because panel views such as the grid, settings and red dots are looked
        // up from it after inflation.
        rootView = view;
        moreButton = view.findViewById(R.id.iv_more);
        ratioButton = view.findViewById(R.id.iv_ratio);
        switchCameraButton = view.findViewById(R.id.iv_switch);
        galleryButton = view.findViewById(R.id.iv_gallary);
        panelStub = view.findViewById(R.id.viewStub_panel);
        // The inflate listener must be set before the first inflate, since it is the only place
        // the panel fields are assigned and the panel listeners bound.
        panelStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                morePanel = inflated.findViewById(R.id.layout_camera_top_more_parent);
                flashText = inflated.findViewById(R.id.tv_flash);
                delayText = inflated.findViewById(R.id.tv_delay_take_picture);
                touchText = inflated.findViewById(R.id.tv_touch_take_picture);
                autoSaveSwitch = inflated.findViewById(R.id.sbtn_selfie_polaroid_on_off);

                bindPanelListeners();
                loadSettings();
            }
        });

        bindMainListeners();
        // Restores the ratio icons from the persisted mode; panel state is loaded later by
        // onInflate.
        initState();
    }
}
