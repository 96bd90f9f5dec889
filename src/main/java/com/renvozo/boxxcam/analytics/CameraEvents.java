/*
 * Builds analytics events for camera, album, sharing, feedback and launch actions, each pairing a
 * fixed event name with an optional parameter map. Parameter keys are not literals but string
 * resources resolved at call time through resolveString, so the key text follows the app's
 * resources, while values pass through as given. Events without data get a null map rather than an
 * empty one. Every factory ends in buildEvent, which only wraps the name and map in an
 * EventSender.Event; sending is left to the caller.
 */
package com.renvozo.boxxcam.analytics;

import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.util.app.ColorUtils;

import java.util.HashMap;
import java.util.Map;

public class CameraEvents {
    /**
     * 统计进入相册日志
     */
    public static EventSender.Event clickCameraAlbum() {
        // Carries no parameters, so the event's map is null.
        return buildEvent("click_camera_album", null);
    }

    /**
     * 统计切换摄像头日志
     */
    public static EventSender.Event cameraSwitchClick(String cameraId) {
        // The key comes from a string resource and the value is the camera id as passed, so a null
        // id is stored as a null value in the HashMap.
        String key = resolveString(R.string.camera_switch_param);
        Map<String, String> map = new HashMap<>(1);
        map.put(key, cameraId);
        return buildEvent("click_camera_switch", map);
    }

    /**
     * 统计从前置切换后置以及从后置切换前置的耗时
     *
     * @param backToFront 是否是由后置切换到前置
     * @param frontToBack 是否是由前置切换到后置
     */
    public static EventSender.Event timeSwitchCamera(boolean backToFront, boolean frontToBack, String time) {
        // Starts null, so a call with both flags false produces an event with no parameters.
        Map<String, String> params = null;
        if (backToFront) {
            params = new HashMap<>(1);
            params.put(resolveString(R.string.time_back_to_front_camera_param), time);
        }
        // If both flags are true, this second map replaces the first, so only the front-to-back
        // key survives: (true, true, "350") yields just that key mapped to "350".
        if (frontToBack) {
            params = new HashMap<>(1);
            params.put(resolveString(R.string.time_front_to_back_camera_param), time);
        }
        return buildEvent("time_switch_camera", params);
    }

    /**
     * 统计拍照事件
     */
    public static EventSender.Event cameraTakePicture(String smooth, String white, String face,
                                                      String bigEye, String expose, String grid,
                                                      String touchTakePic, String autosave, String filterId,
                                                      String lightvalue, String ratio, String flash,
                                                      String cameraId, String ispreson, String gender) {
        // Sized for the fifteen entries put below; if two resource keys resolve to the same text,
        // the later put overwrites the earlier value.
        Map<String, String> params = new HashMap<>(15);
        params.put(resolveString(R.string.camera_take_picture_param_smooth), smooth);
        params.put(resolveString(R.string.camera_take_picture_param_white), white);
        params.put(resolveString(R.string.camera_take_picture_param_faceLift), face);
        params.put(resolveString(R.string.camera_take_picture_param_bigEye), bigEye);
        params.put(resolveString(R.string.camera_take_picture_param_exposure), expose);
        params.put(resolveString(R.string.camera_take_picture_param_grid), grid);
        params.put(resolveString(R.string.camera_take_picture_param_touchTakePic), touchTakePic);
        params.put(resolveString(R.string.camera_take_picture_param_autoSave), autosave);
        params.put(resolveString(R.string.camera_take_picture_param_filterId), filterId);
        params.put(resolveString(R.string.camera_take_picture_param_lightValue), lightvalue);
        params.put(resolveString(R.string.camera_take_picture_param_ratio), ratio);
        params.put(resolveString(R.string.camera_take_picture_param_flash), flash);
        params.put(resolveString(R.string.camera_take_picture_param_cameraId), cameraId);
        params.put(resolveString(R.string.camera_take_picture_param_isPerson), ispreson);
        params.put(resolveString(R.string.camera_take_picture_param_gender), gender);
        return buildEvent("camera_take_picture", params);
    }

    /**
     * 统计更多设置按钮点击日志
     */
    public static EventSender.Event clickMoreSetting() {
        return buildEvent("click_more_setting", null);
    }

    /**
     * 统计拍照比例
     */
    public static EventSender.Event clickCameraRatio(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.camera_ratio_param), type);
        return buildEvent("click_camera_ratio", params);
    }

    /**
     * 统计从1：1，4：3，16：9，全屏之间的切换以及每一次切换比例之间的耗时
     */
    public static EventSender.Event cameraRatioTime(MTCamera.AspectRatio from, MTCamera.AspectRatio to, String time) {
        // Returns null instead of an event when either ratio is missing or the time is null or
        // empty, so callers must check the result before sending it.
        if (from == null || to == null || TextUtils.isEmpty(time)) {
            return null;
        }
        Map<String, String> params = new HashMap<>(1);
        // Any ratio other than the four known ones keeps this empty label, so the key then holds
        // only the switch text and the other side's label.
        String fromRatio = "";
        String toRatio = "";
        if (from == MTCamera.AspectRatios.RATIO_1_1) {
            fromRatio = resolveString(R.string.ratio_1_1);
        } else if (from == MTCamera.AspectRatios.RATIO_4_3) {
            fromRatio = resolveString(R.string.ratio_4_3);
        } else if (from == MTCamera.AspectRatios.RATIO_16_9) {
            fromRatio = resolveString(R.string.ratio_16_9);
        } else if (from == MTCamera.AspectRatios.FULL_SCREEN) {
            fromRatio = resolveString(R.string.ratio_full_screen);
        }
        if (to == MTCamera.AspectRatios.RATIO_1_1) {
            toRatio = resolveString(R.string.ratio_1_1);
        } else if (to == MTCamera.AspectRatios.RATIO_4_3) {
            toRatio = resolveString(R.string.ratio_4_3);
        } else if (to == MTCamera.AspectRatios.RATIO_16_9) {
            toRatio = resolveString(R.string.ratio_16_9);
        } else if (to == MTCamera.AspectRatios.FULL_SCREEN) {
            toRatio = resolveString(R.string.ratio_full_screen);
        }
        // For a switch from 4:3 to 16:9, the key is the 4:3 label, then the camera_ratio_switch
        // string, then the 16:9 label, with the elapsed time as its value; each ordered pair of
        // ratios therefore reports under its own key.
        String key = fromRatio + resolveString(R.string.camera_ratio_switch) + toRatio;
        params.put(key, time);
        return buildEvent("time_camera_ratio", params);
    }

    /**
     * 统计快门闪光灯设置按钮点击日志
     */
    public static EventSender.Event clickCameraFlash(String type) {
        Map<String, String> params = new HashMap<>(1);
        // One entry: the flash resource key mapped to the type text as given.
        params.put(resolveString(R.string.camera_flash_param), type);
        return buildEvent("click_camera_flash", params);
    }

    /**
     * 统计快门延时设置按钮点击日志
     */
    public static EventSender.Event clickCameraDelay(String type) {
        Map<String, String> params = new HashMap<>(1);
        // One entry: the delay resource key mapped to the type text as given.
        params.put(resolveString(R.string.camera_delay_param), type);
        return buildEvent("click_camera_delay", params);
    }

    /**
     * 统计设置按钮事件
     */
    public static EventSender.Event clickSetting() {
        return buildEvent("click_setting", null);
    }

    /**
     * 统计网格线设置
     */
    public static EventSender.Event clickCameraGrid(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.camera_grid_line_param), type);
        return buildEvent("click_camera_grid", params);
    }

    /**
     * 统计点击触摸拍照
     */
    public static EventSender.Event clickTouchTakePicture(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.touch_take_picture_param), type);
        return buildEvent("click_touch_takepicture", params);
    }

    /**
     * 统计美颜-美白
     */
    public static EventSender.Event cameraBeautyWhiten() {
        // The beauty events carry only their name; the value that changed is not part of the
        // event.
        return buildEvent("camera_beauty_whiten", null);
    }

    /**
     * 统计美颜-磨皮
     */
    public static EventSender.Event cameraBeautyBlur() {
        return buildEvent("camera_beauty_blur", null);
    }

    /**
     * 统计美颜-瘦脸
     */
    public static EventSender.Event cameraBeautyFaceLift() {
        return buildEvent("camera_beauty_faceLift", null);
    }

    /**
     * 统计美颜-大眼
     */
    public static EventSender.Event cameraBeautyBigEye() {
        return buildEvent("camera_beauty_bigEye", null);
    }

    /**
     * 统计针对不同的滤镜进行使用的统计数据。
     */
    public static EventSender.Event cameraFilterApply(String filterName) {
        Map<String, String> params = new HashMap<>(1);
        // The filter name is the value, so each filter's usage is grouped under a single key.
        params.put(resolveString(R.string.camera_filter_param), filterName);
        return buildEvent("camera_filter_apply", params);
    }

    /**
     * 统计拍摄视频
     */
    public static EventSender.Event cameraVideoRecord() {
        return buildEvent("camera_video_record", null);
    }

    /**
     * 统计调节曝光
     */
    public static EventSender.Event cameraExposure() {
        return buildEvent("camera_exposure", null);
    }

    /**
     * 统计对焦
     */
    public static EventSender.Event cameraFocus() {
        return buildEvent("camera_focus", null);
    }

    /**
     * 统计当前视频的时长
     */
    public static EventSender.Event videoTime(String time) {
        Map<String, String> params = new HashMap<>(1);
        // The duration string is passed through unchanged; its unit is whatever the caller
        // supplies.
        params.put(resolveString(R.string.video_time_param), time);
        return buildEvent("video_time", params);
    }

    /**
     * 统计分享按钮的点击数
     */
    public static EventSender.Event clickShare(String videoId) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.click_share_param), videoId);
        return buildEvent("click_share", params);
    }

    /**
     * 统计水印按钮点击数
     */
    public static EventSender.Event clickWaterMask(String videoId) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.click_water_mask_param), videoId);
        return buildEvent("click_water_mask", params);
    }

    /**
     * 统计图片保存点击次数
     */
    public static EventSender.Event clickPictureSave() {
        return buildEvent("click_picture_save", null);
    }

    /**
     * 统计应用热起动时间
     */
    public static EventSender.Event timeAppHotLaunch(String time) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.time_app_hot_launch_param), time);
        // Hot and cold launch share the event name "time_app_launch" and are told apart only by
        // which parameter key is present.
        return buildEvent("time_app_launch", params);
    }

    /**
     * 统计应用冷起动时间
     */
    public static EventSender.Event timeAppColdLaunch(String time) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.time_app_cool_launch_param), time);
        // Same event name as the hot launch, but keyed by the cold-launch resource string.
        return buildEvent("time_app_launch", params);
    }

    /**
     * 统计预览开启时间上报
     */
    public static EventSender.Event timePreviewStart(String time) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.time_preview_start_param), time);
        return buildEvent("time_preview_start", params);
    }

    /**
     * 预览停留时间
     */
    public static EventSender.Event cameraPreviewTime(String time) {
        Map<String, String> params = new HashMap<>(1);
        params.put(resolveString(R.string.camera_preview_time_param), time);
        return buildEvent("camera_preview_time", params);
    }

    /**
     * 点击版本更新按钮次数
     */
    public static EventSender.Event clickVersionUpdate() {
        // Carries no parameters, so the event's map is null.
        return buildEvent("click_version_update", null);
    }
    /**
     * 点击反馈按钮
     */
    public static EventSender.Event clickFeedback() {
        return buildEvent("click_feedback", null);
    }

    /**
     * 提交反馈
     */
    public static EventSender.Event feedback() {
        return buildEvent("feedback", null);
    }

    /**
     * 统计点击评论次数
     */
    public static EventSender.Event clickComment() {
        return buildEvent("click_comment", null);
    }

    /**
     * 当前拍照耗时
     */
    public static EventSender.Event timeTakePicture(String time) {
        Map<String, String> params = new HashMap<>(1);
        // One entry: the take-picture timing key mapped to the time text as given.
        params.put(resolveString(R.string.time_take_picture_param), time);
        return buildEvent("time_take_picture", params);
    }

    /**
     * Single construction point for every factory above; params may be null for events that carry
     * no data.
     */
    private static EventSender.Event buildEvent(String event, Map<String, String> params) {
        return new EventSender.Event(event, params);
    }

    /**
     * Turns a string resource id into its text through ColorUtils.getString; used for every
     * parameter key and for the ratio labels.
     */
    private static String resolveString(int key) {
        return ColorUtils.getString(key);
    }
}
