/*
 * Shows the beauty adjustment panel over the camera preview. Four effect labels share one
 * two-direction seek bar, whose value is read from and written back to the camera fragment. All
 * traffic with other components goes through the ActionRegistry singleton using string keys: the
 * panel registers itself on create so a new preview ratio can be pushed to it, and it invokes the
 * camera fragment, main activity and bottom fragment for effect values, capture, recording and
 * hiding itself. The selected effect code is the one piece of shared state; it picks which effect
 * the seek bar drives and survives recreation through the saved-instance bundle. Colours follow
 * the preview ratio, either stored in MMKV or pushed in, with the selected label highlighted on
 * top.
 */
package com.renvozo.boxxcam.widget;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.analytics.CameraStatsReporter;
import com.renvozo.boxxcam.callback.Action;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.boxxcam.callback.impl.StringArgReader;
import com.renvozo.boxxcam.utils.CameraModeParser;
import com.renvozo.boxxcam.utils.RateLimiter;
import com.renvozo.boxxcam.utils.ScreenSize;
import com.renvozo.boxxcam.widget.bubbleseekbar.BaseSeekBar;
import com.renvozo.boxxcam.widget.bubbleseekbar.ConfigBuilder;
import com.renvozo.boxxcam.widget.bubbleseekbar.TwoDirSeekBar;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.MTGestureDetector;
import com.tencent.mmkv.MMKV;

public class BeautyPanelFragment extends BaseFragment implements Action {
    public static final String TAG = BeautyPanelFragment.class.getSimpleName();

    private View panelView;
    private View rootView;
    private ViewGroup optLayout;
    private ImageView dropImage;

    private TextView blurText;
    private TextView whiteText;
    private TextView skinText;
    private TextView eyeText;
    private TwoDirSeekBar beautySeekBar;
    private ViewGroup takePictureLayout;

    /**
     * Effect code of the tab the seek bar currently drives: 100, 200, 300 or 400, the same values
     * the blur, white, skin and eye label handlers pass. It is 100 when nothing was saved.
     */
    private int selectedEffect = 100;

    private ImageView captureButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance as an Action under the beauty-fragment key; onDestroy
        // unregisters it, so the two calls pair over the fragment's life.
        ActionRegistry.getInstance().register("FUNCTION_IN_BEAUTY_FRAGMENT",this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera_pannel_beauty, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optLayout = view.findViewById(R.id.layout_beauty_opt);
        panelView = view.findViewById(R.id.layout_beauty_pannel);
        takePictureLayout = view.findViewById(R.id.layout_take_picture);
        // Sizing runs as soon as optLayout is found. It asks the camera fragment for its layout
        // rect at this point, and uses the screen size when no usable rect comes back.
        adjustLayoutHeight();

        dropImage = view.findViewById(R.id.iv_drop);

        captureButton = view.findViewById(R.id.btn_capture);

        // 美颜
        beautySeekBar = view.findViewById(R.id.sb_beauty);
        blurText = view.findViewById(R.id.tv_beauty_blur);
        whiteText = view.findViewById(R.id.tv_beauty_white);
        skinText = view.findViewById(R.id.tv_beauty_skin);
        eyeText = view.findViewById(R.id.tv_beauty_eye);

        // Listeners are bound only after every view is looked up, because bindListeners
        // dereferences each of these fields and would throw on a null one.
        bindListeners();
        // On recreation the saved code replaces the default; a bundle without the key still yields
        // 100.
        if (savedInstanceState != null) {
            selectedEffect = savedInstanceState.getInt("key_bundle_beauty_selected", 100);
        }
        // Runs after binding, so the initial progress, highlight and colours land on views that
        // are ready.
        selectEffect(selectedEffect);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onViewCreated reads back.
        outState.putInt("key_bundle_beauty_selected", selectedEffect);
    }

    private void selectEffect(int effect) {
        // The code is stored first so that the seek bar listener, which reads selectedEffect at
        // event time, sends later user drags to the newly chosen effect.
        selectedEffect = effect;
        int seekValue = 0;
        // Each case asks the camera fragment for that effect's current value. The (int) cast
        // unboxes the returned object, so a null or non-Integer reply throws here. An unknown code
        // matches no case, which leaves seekValue at 0, no label highlighted and no stats event
        // sent.
        switch (effect) {
            case 100:
                seekValue = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_BLUR_REQUEST");
                // Reset then highlight: applyStoredRatio repaints all four labels in the ratio's
                // plain style, and the next two lines then give only this label its coloured icon
                // and text. Swapping the order would wipe the highlight.
                applyStoredRatio();
                setTextIcon(blurText, R.drawable.ic_beauty_blur_color);
                blurText.setTextColor(getResources().getColor(R.color.color_A2BD26));
                // Each tab reports its own stats event on every selection, including re-selection
                // when the panel is shown again or recreated.
                CameraStatsReporter.reportPreviewOpen();
                break;
            case 200:
                seekValue = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_WHITE_REQUEST");
                applyStoredRatio();
                setTextIcon(whiteText, R.drawable.ic_beauty_white_color);
                whiteText.setTextColor(getResources().getColor(R.color.color_A2BD26));
                CameraStatsReporter.reportStickerOpen();
                break;
            case 300:
                seekValue = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_SKIN_REQUEST");
                applyStoredRatio();
                setTextIcon(skinText, R.drawable.ic_beauty_skin_color);
                skinText.setTextColor(getResources().getColor(R.color.color_A2BD26));
                CameraStatsReporter.reportStickerClose();
                break;
            case 400:
                seekValue = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_EYE_REQUEST");
                applyStoredRatio();
                setTextIcon(eyeText, R.drawable.ic_beauty_eye_color);
                eyeText.setTextColor(getResources().getColor(R.color.color_A2BD26));
                CameraStatsReporter.reportBeautyOpen();
                break;
        }
        // Set after the switch, so for any code the bar ends at the fetched value or at 0.
        beautySeekBar.setProgress(seekValue);
    }

    /**
     * Forwards a user-dragged value to the camera fragment under the setter key for the given
     * effect; codes outside 100–400 send nothing.
     */
    private void saveEffectValue(int effect, int value) {
        switch (effect) {
            case 100:
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_BLUR", value);
                break;
            case 200:
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_WHITE", value);
                break;
            case 300:
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_SKIN", value);
                break;
            case 400:
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "EFFECT_FACE_EYE", value);
                break;
        }
    }

    private void setTextIcon(TextView textView, @DrawableRes int iconRes){
        // setCompoundDrawables uses the drawable's own bounds, so they are set explicitly here to
        // the drawable's minimum size; without bounds the top icon would not show.
        Drawable topDrawable = getResources().getDrawable(iconRes);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        textView.setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * Picks one of three looks by comparing the reference with the AspectRatios constants. 16:9
     * gets a translucent black background with light icons and white text, and 1:1 and 4:3 get a
     * white background with dark icons and black text. The seek bar gets the white style in every
     * branch except 1:1, which gets the grey style.
     */
    private void applyPreviewRatio(MTCamera.AspectRatio ratio){
        if (ratio == MTCamera.AspectRatios.RATIO_16_9) {
            optLayout.setBackgroundResource(R.color.black_30);
            takePictureLayout.setBackgroundResource(R.color.black_30);
            setTextIcon(blurText, R.drawable.ic_beauty_blur_light);
            setTextIcon(whiteText, R.drawable.ic_beauty_white_light);
            setTextIcon(skinText, R.drawable.ic_beauty_skin_light);
            setTextIcon(eyeText, R.drawable.ic_beauty_eye_light);
            blurText.setTextColor(getResources().getColor(R.color.white));
            whiteText.setTextColor(getResources().getColor(R.color.white));
            skinText.setTextColor(getResources().getColor(R.color.white));
            eyeText.setTextColor(getResources().getColor(R.color.white));
            setSeekBarStyle(true);
            dropImage.setImageResource(R.drawable.ic_camera_pannel_drop_light);
        } else if (ratio == MTCamera.AspectRatios.RATIO_1_1) {
            optLayout.setBackgroundResource(R.color.white);
            takePictureLayout.setBackgroundResource(R.color.white);
            setTextIcon(blurText, R.drawable.ic_beauty_blur_dark);
            setTextIcon(whiteText, R.drawable.ic_beauty_white_dark);
            setTextIcon(skinText, R.drawable.ic_beauty_skin_dark);
            setTextIcon(eyeText, R.drawable.ic_beauty_eye_dark);
            blurText.setTextColor(getResources().getColor(R.color.black));
            whiteText.setTextColor(getResources().getColor(R.color.black));
            skinText.setTextColor(getResources().getColor(R.color.black));
            eyeText.setTextColor(getResources().getColor(R.color.black));
            setSeekBarStyle(false);
            dropImage.setImageResource(R.drawable.ic_camera_pannel_drop_dark);
        } else if (ratio == MTCamera.AspectRatios.RATIO_4_3){
            optLayout.setBackgroundResource(R.color.white);
            takePictureLayout.setBackgroundResource(R.color.white);
            setTextIcon(blurText, R.drawable.ic_beauty_blur_dark);
            setTextIcon(whiteText, R.drawable.ic_beauty_white_dark);
            setTextIcon(skinText, R.drawable.ic_beauty_skin_dark);
            setTextIcon(eyeText, R.drawable.ic_beauty_eye_dark);
            blurText.setTextColor(getResources().getColor(R.color.black));
            whiteText.setTextColor(getResources().getColor(R.color.black));
            skinText.setTextColor(getResources().getColor(R.color.black));
            eyeText.setTextColor(getResources().getColor(R.color.black));
            setSeekBarStyle(true);
            dropImage.setImageResource(R.drawable.ic_camera_pannel_drop_dark);
        } else {
            optLayout.setBackgroundResource(R.color.black_30);
            takePictureLayout.setBackgroundResource(R.color.black_30);
            setTextIcon(blurText, R.drawable.ic_beauty_blur_light);
            setTextIcon(whiteText, R.drawable.ic_beauty_white_light);
            setTextIcon(skinText, R.drawable.ic_beauty_skin_light);
            setTextIcon(eyeText, R.drawable.ic_beauty_eye_light);
            blurText.setTextColor(getResources().getColor(R.color.white));
            whiteText.setTextColor(getResources().getColor(R.color.white));
            skinText.setTextColor(getResources().getColor(R.color.white));
            eyeText.setTextColor(getResources().getColor(R.color.white));
            setSeekBarStyle(true);
            dropImage.setImageResource(R.drawable.ic_camera_pannel_drop_light);
        }
    }

    /**
     * true gives a white progress and thumb over a faint white track. false gives a grey track,
     * progress, thumb and label. The edits go to the bar's own config builder and are pushed back
     * with applyConfig at the end.
     */
    private void setSeekBarStyle(boolean isBlack){
        ConfigBuilder builder = beautySeekBar.getConfigBuilder();
        if (isBlack) {
            builder.trackColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white_20));
            builder.progressColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white));
            builder.thumbColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.white));
        } else {
            builder.trackColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_B6B6B6_35));
            builder.progressColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
            builder.thumbColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
            builder.labelColor(com.renvozo.library.util.app.ColorUtils.getColor(R.color.color_696969));
        }
        beautySeekBar.applyConfig(builder);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the selected effect is re-applied, so the bar reloads the camera
        // fragment's current value and the colours follow the stored ratio, which may have changed
        // while hidden.
        if (!hidden) {
            selectEffect(selectedEffect);
        }
    }

    /**
     * Fragment.isVisible() is true only while the fragment is added, not hidden and its view is
     * attached and shown.
     */
    public boolean isBeautyPanelVisible() {
        return isVisible();
    }

    /**
     * Turns raw touches on the root view into gestures. A single tap hides the panel through the
     * main activity. A right-to-left fling asks the camera fragment to switch filter with false,
     * and a left-to-right fling does so with true.
     */
    private class BeautyGestureListener extends MTGestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {
        /**
         * Built together with the listener, so getContext() must be non-null at that time;
         * bindListeners creates it from onViewCreated, while the fragment is attached.
         */
        private MTGestureDetector gestureDetector = new MTGestureDetector(getContext(), this);

        @Override
        public void onSingleTap(MotionEvent event, MotionEvent upEvent) {
            super.onSingleTap(event, upEvent);
            // The visibility check skips the hide request when the panel is already hidden.
            if (isBeautyPanelVisible()) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "BEAUTY_PANEL_VISIABLE", false);
            }
        }

        @Override
        public boolean onFlingFromRightToLeft(MotionEvent event, MotionEvent upEvent, float velocityX,
                                              float velocityY) {
            ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "FLING_SWITCH_EFFECT_FILTER", false);
            // Returning true marks the fling as handled by this listener.
            return true;
        }

        @Override
        public boolean onFlingFromLeftToRight(MotionEvent event, MotionEvent upEvent, float velocityX,
                                              float velocityY) {
            ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "FLING_SWITCH_EFFECT_FILTER", true);
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's return value tells Android whether the root view keeps receiving the
            // rest of the gesture after the down event.
            return gestureDetector.onTouchEvent(event);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        rootView.setOnTouchListener(new BeautyGestureListener());
        // The empty handler makes the panel clickable, so taps on it are consumed there instead of
        // reaching the root view's gesture listener or the views beneath.
        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // disable clicking through
            }
        });
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When RateLimiter reports throttling for the 500 ms window, the tap is dropped
                // and no capture is requested.
                if (RateLimiter.isThrottled(500L)) {
                    return;
                }
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_CAPTURE_FRAME");
            }
        });

        // A long press first hides the panel, then starts recording in both the main activity and
        // the bottom fragment. Returning true stops a click from also firing on release.
        captureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "BEAUTY_PANEL_VISIABLE", false);
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "METHODNAME_START_RECORDING");
                ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_START_RECORDING");
                return true;
            }
        });

        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every release sends a stop-recording request to the bottom fragment, whether or
                // not recording was started, so a plain tap sends it too.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    ActionRegistry.getInstance().invoke("FUNCTION_IN_BOTTOM_FRAGMENT", "METHODNAME_STOP_RECORDING", false);
                }
                // Returning false lets the button's normal touch handling continue, so the click
                // and long-click listeners above still fire.
                return false;
            }
        });

        optLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //consumer
            }
        });

        dropImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RateLimiter.isThrottled(500L)) {
                    return;
                }
                // The hide request uses the same 500 ms throttle check as capture.
                ActionRegistry.getInstance().invoke("FUNCTION_IN_MAIN_ACTIVITY", "BEAUTY_PANEL_VISIABLE", false);
            }
        });

        blurText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEffect(100);
            }
        });

        whiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEffect(200);
            }
        });

        skinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEffect(300);
            }
        });

        eyeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEffect(400);
            }
        });

        // Lifting the finger asks the camera fragment to save. During changes, drags by the user
        // write the value for the selected effect, while changes not made by the user ask for a
        // save instead.
        beautySeekBar.setOnProgressChangedListener(new BaseSeekBar.OnProgressChangedListener() {
            @Override
            public void onTouchUp(int progress, float progressFloat) {
                ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "METHODNAME_EFFECT_SAVE");
            }

            @Override
            public void onTouchStart() {

            }

            @Override
            public void onProgressFinished(int progress, float progressFloat) {

            }

            @Override
            public void onProgressChanged(boolean fromUser, int progress, float progressFloat) {
                // selectedEffect is read when the event arrives, so a drag always drives the tab
                // chosen last.
                if (fromUser) {
                    saveEffectValue(selectedEffect, progress);
                } else {
                    ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "METHODNAME_EFFECT_SAVE");
                }
            }
        });
    }

    // re-applies the panel colours for the preview ratio saved in preferences
    private void applyStoredRatio() {
        // Falls back to the 4:3 constant's string form when the key has never been written; the
        // parser turns the string back into a ratio for applyPreviewRatio.
        String str = MMKV.defaultMMKV().decodeString("key_preview_ratio", MTCamera.AspectRatios.RATIO_4_3.toString());

        MTCamera.AspectRatio ratio = CameraModeParser.parseCameraMode(str);
        applyPreviewRatio(ratio);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        ActionRegistry.getInstance().unregister(this);
    }

    // fills the space left below a 3:4 preview, minus the take-picture bar
    private void adjustLayoutHeight() {
        // Returns without changes when called before the view lookup has set optLayout.
        if (optLayout == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = optLayout.getLayoutParams();
        Rect cameraRect = (Rect) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "GET_CAMERE_LAYOUT_RECT");
        int shortSide;
        int longSide;
        // The rect's width is taken as the short side and its height as the long side, so portrait
        // is assumed; a null or empty rect falls back to the screen's short and long sides.
        if (cameraRect != null && !cameraRect.isEmpty()) {
            shortSide = cameraRect.width();
            longSide = cameraRect.height();
        } else {
            shortSide = ScreenSize.getInstance().getShortSide();
            longSide = ScreenSize.getInstance().getLongSide();
        }
        // Dividing the short side by 0.75 gives the height of a 3:4 preview at full width. For
        // example, with short 1080 and long 2340: 1080 / 0.75 = 1440, and 2340 − 1440 = 900 after
        // the int cast. The take-picture bar height in pixels is then subtracted from 900.
        layoutParams.height = (int) (longSide - shortSide / 0.75f) - BaseApplication.getApplication().getResources().getDimensionPixelOffset(R.dimen.layout_take_picture_height);
        optLayout.setLayoutParams(layoutParams);
    }

    @Override
    public Object call(Object[] params) {
        // A null argument array is ignored and returns null.
        if(params == null){
            return null;
        }
        // The first argument names the request. Only the preview-ratio update is handled, any
        // other name does nothing, and call always returns null.
        String method = StringArgReader.firstString(params);
        switch (method){
            case "METHODNAME_UPDATE_PREVIEW_RATIO":
                // The second argument must be an MTCamera.AspectRatio, or the cast throws.
                applyPreviewRatio((MTCamera.AspectRatio)params[1]);
                break;
        }
        return null;
    }
}
