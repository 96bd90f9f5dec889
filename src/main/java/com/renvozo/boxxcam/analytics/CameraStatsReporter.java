/*
 * Turns camera and app-lifecycle actions into analytics events, each built by a CameraEvents
 * factory and handed to EventSender.sendEvent. Timings come in start/report pairs. In-memory pairs
 * keep a static start time plus a flag that the report method clears, so a report without a prior
 * start sends nothing and only the first report after a start counts. Persisted pairs store the
 * start time in MMKV, so they outlive the process. Elapsed times pass through roundElapsed before
 * being turned into strings, and enum-like values (ratios, flash mode, facing, gender) are mapped
 * to localized string resources, with an empty string when nothing matches.
 */
package com.renvozo.boxxcam.analytics;

import android.text.TextUtils;

import com.renvozo.boxxcam.R;
import com.renvozo.boxxcam.callback.ActionRegistry;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.util.app.ColorUtils;
import com.tencent.mmkv.MMKV;

public class CameraStatsReporter {
    public static void reportPreviewStart() {
        EventSender.sendEvent(CameraEvents.cameraFocus());
    }

    public static void reportRecordStart() {
        EventSender.sendEvent(CameraEvents.clickFeedback());
    }

    public static void reportRecordStop() {
        EventSender.sendEvent(CameraEvents.clickComment());
    }

    public static void reportPreviewEnd() {
        EventSender.sendEvent(CameraEvents.clickVersionUpdate());
    }
    private static final int TYPE_SECOND = 0x01;
    private static final int TYPE_HUNDRED = 0x02;
    // TYPE_SECOND rounds milliseconds up to whole seconds; TYPE_HUNDRED truncates to a multiple of 100 ms.
    // Negative elapsed times and unknown types give -1.
    private static long roundElapsed(long elapsed, int type){
        long res;
        switch (type){
            // Float division followed by ceil rounds up to whole seconds: 1 ms gives 1, 1000 gives
            // 1, 1001 gives 2 and 0 gives 0.
            case TYPE_SECOND: res = (long) Math.ceil(elapsed / 1000f);
                break;
            case TYPE_HUNDRED:
                // Values under 100 are kept exact instead of collapsing to 0, so 57 ms is reported
                // as 57.
                if (elapsed >= 0 && elapsed <100){
                    res = elapsed;
                } else if (elapsed >= 100){
                    // Drops the sub-100 remainder: 1234 ms becomes 1200.
                    long rest = elapsed%100;
                    res = elapsed - rest;
                } else {
                    res = -1;
                }
                break;
                default: res = -1;
        }
        return res;
    }




    /**
     * Guards the take-picture timer; startTakePicTiming sets it and the first reportTakePicTiming
     * clears it.
     */
    private static boolean started;
    private static boolean switchTiming;
    private static long shutterStartTime;
    private static long switchStartTime;

    /**
     * Stored by setRatioPair and read only when reportAdjustTiming sends its event; both stay null
     * until the first setRatioPair call.
     */
    private static MTCamera.AspectRatio fromRatio;
    private static MTCamera.AspectRatio toRatio;

    private static long adjustStartTime;
    private static boolean adjusting;

    /**
     * Every localized parameter value in this class is looked up through here.
     */
    private static String getStringRes(int id){
        return ColorUtils.getString(id);
    }

    public static void startTakePicTiming(){
        started = true;
        shutterStartTime = System.currentTimeMillis();
    }

    public static void reportTakePicTiming(){
        if (started){
            // Clearing the flag before sending means only the first report after a start produces
            // an event.
            started = false;
            EventSender.sendEvent(CameraEvents.timePreviewStart(String.valueOf(roundElapsed(System.currentTimeMillis() - shutterStartTime, TYPE_HUNDRED))));
        }

    }

    /**
     * The argument is divided by 1000 and rounded up, so 2500 is sent as 3.
     */
    public static void reportSeconds(long seconds){
            EventSender.sendEvent(CameraEvents.videoTime(String.valueOf(roundElapsed(seconds, TYPE_SECOND))));
    }


    public static void reportSharePlatform(String name){
        if (TextUtils.isEmpty(name)){
            return;
        }

        // A name not matched by the switch leaves this empty and the share event is still sent,
        // while a null or empty name sends nothing at all.
        String paramValue = "";

        switch (name){
            case "MORE":
                paramValue = getStringRes(R.string.sharePlatform_more);
                break;
            case "QQ_Zone":
                paramValue = getStringRes(R.string.sharePlatform_QQ_Zone);
                break;
            case "WeChat_Friend":
                paramValue = getStringRes(R.string.sharePlatform_WeChat_Friend);
                break;
            case "WeChat_Moments":
                paramValue = getStringRes(R.string.sharePlatform_WeChat_Moments);
                break;
            case "WeiBo":
                paramValue = getStringRes(R.string.sharePlatform_WeiBo);
                break;
            case "SHARE_ITEM_QQ":
                paramValue = getStringRes(R.string.sharePlatform_qq);
                break;
            case "Instagram":
                paramValue = getStringRes(R.string.sharePlatform_instagram);
                break;
            case "Facebook":
                paramValue = getStringRes(R.string.sharePlatform_Facebook);
                break;

        }


        EventSender.sendEvent(CameraEvents.clickShare(paramValue));
    }
    public static void reportTouchTakePic(boolean value){
        EventSender.sendEvent(CameraEvents.clickWaterMask(getStringRes(value ? R.string.btn_open : R.string.btn_close)));
    }

    /**
     * Stores t as the from ratio and k as the to ratio; it must run before reportAdjustTiming for
     * that event to carry them.
     */
    public static void setRatioPair(MTCamera.AspectRatio t, MTCamera.AspectRatio k){
        fromRatio = t; toRatio = k;
    }

    public static void saveTakePicTime(){
        MMKV.defaultMMKV().encode("KEY_TAKE_PIC_TIME", System.currentTimeMillis());
    }

    /**
     * Measures from the timestamp last written by saveTakePicTime; nothing clears it, so every
     * call measures from that same save.
     */
    public static void reportTakePicInterval(){
        long value = MMKV.defaultMMKV().decodeLong("KEY_TAKE_PIC_TIME");
        EventSender.sendEvent(CameraEvents.timeTakePicture(String.valueOf(roundElapsed(System.currentTimeMillis() - value, TYPE_HUNDRED))));
    }

    public static void startCameraSwitchTiming(){
        switchStartTime = System.currentTimeMillis();
        switchTiming = true;
    }


    public static void startAdjustTiming(){
        adjustStartTime = System.currentTimeMillis();
        adjusting = true;
    }

    /**
     * As with the take-picture timer, the flag is cleared before sending, so each start yields at
     * most one event.
     */
    public static void reportAdjustTiming(){
        if (adjusting){
            adjusting = false;
            long elapsed = roundElapsed(System.currentTimeMillis() - adjustStartTime, TYPE_HUNDRED);
            EventSender.sendEvent(CameraEvents.cameraRatioTime(fromRatio, toRatio, String.valueOf(elapsed)));
        }

    }

    /**
     * Sends two events, the facing click via reportCameraFacing and then the switch duration.
     * Elapsed time is taken before either send, so it excludes their cost.
     */
    public static void reportCameraSwitchTiming(boolean front, boolean back){
        if (switchTiming){
            switchTiming = false;
            long elapsed = System.currentTimeMillis() - switchStartTime;
            reportCameraFacing(front, back);
            EventSender.sendEvent(CameraEvents.timeSwitchCamera(front, back, String.valueOf(roundElapsed(elapsed, TYPE_HUNDRED))));
        }
    }
    public static void reportCameraPanel(){
        EventSender.sendEvent(CameraEvents.cameraExposure());
    }

    /**
     * first takes precedence over isMain: (true, true) reports the back camera, (true, false) the
     * front camera, and (false, false) an empty value.
     */
    public static void reportCameraFacing(boolean isMain, boolean first){
        String value = "";
        if (first){
            value = getStringRes(R.string.BACK_CAMERA);
        }else if (isMain){
            value = getStringRes(R.string.FRONT_CAMERA);
        }
        EventSender.sendEvent(CameraEvents.cameraSwitchClick(value));
    }
    public static void reportDelayTakePic(){
        // A stored 0 or a missing key reports the off string; otherwise the number is prefixed to
        // the seconds unit, so 3 becomes "3" followed by that string.
        int interval = MMKV.defaultMMKV().decodeInt("key_delay_take_picture", 0);
        EventSender.sendEvent(CameraEvents.clickCameraDelay(interval == 0 ? getStringRes(R.string.shutdown) : (interval + getStringRes(R.string.second))));
    }
    /**
     * Gathers current beauty, camera and settings state by querying other components through
     * ActionRegistry, then sends it all as one take-picture event. Each answer is cast to int,
     * boolean, String or AspectRatio, so every handler must return a value of that type; a null or
     * different type throws at the cast.
     */
    public static void reportCameraState(){

        int blur = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FACE_BLUR_REQUEST");
        int whiten = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FACE_WHITE_REQUEST");

        int faceLift = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FACE_SKIN_REQUEST");

        int bigEye = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "EFFECT_FACE_EYE_REQUEST");

        int exposure = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT",
                "CAMERA_EXPOSURE_REQUEST");

        boolean grid = (boolean) ActionRegistry.getInstance().invoke("FUNCTION_IN_TOP_FRAGMENT",
                "METHODNAME_GRID_LINE_REQUEST");

        boolean touchTake = (boolean) ActionRegistry.getInstance().invoke("FUNCTION_IN_TOP_FRAGMENT", "METHODNAME_TOUCH_TAKE_PIC_REQUEST");
        boolean autoSave = (boolean) ActionRegistry.getInstance().invoke("FUNCTION_IN_TOP_FRAGMENT", "METHODNAME_AUTO_SAVE_REQUEST");

        String filterName = (String) ActionRegistry.getInstance().invoke("FUNCTION_IN_FILTER_FRAGMENT", "METHODNAME_CURRENT_FILTER_NAME_REQUEST");

        MTCamera.AspectRatio ratio = (MTCamera.AspectRatio) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "CAMERA_RATIO_REQUEST");

        String flashMode = (String) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "FLASH_MODE_REQUEST");

        int currentFacing = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "CAMERA_ID_REQUEST");

        boolean isFace = (boolean) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "IS_FACE_REQUEST");

        int gender = (int) ActionRegistry.getInstance().invoke("FUNCTION_IN_CAMERA_FRAGMENT", "GENDER_REQUEST");

        String gridState = grid ? getStringRes(R.string.btn_open) : getStringRes(R.string.btn_close);
        String touchTakePic = touchTake ? getStringRes(R.string.btn_open) : getStringRes(R.string.btn_close);
        String autoSaveParam = autoSave ? getStringRes(R.string.btn_open) : getStringRes(R.string.btn_close);

        // Only the three listed ratios are recognized, compared by reference with ==; any other
        // ratio or null leaves the value empty.
        String ratioParam = "";
        if (ratio == MTCamera.AspectRatios.RATIO_16_9){
            ratioParam = getStringRes(R.string.ratio_16_9);
        } else if (ratio == MTCamera.AspectRatios.RATIO_4_3){
            ratioParam = getStringRes(R.string.ratio_4_3);
        } else if (ratio == MTCamera.AspectRatios.RATIO_1_1){
            ratioParam = getStringRes(R.string.ratio_1_1);
        }

        // Any mode other than "off", including null, reports the torch string.
        String flashParam = getStringRes("off".equals(flashMode) ? R.string.shutdown : R.string.torch);

        String cameraFacingParam = "";
        // Facing id 0 maps to the back camera and 1 to the front; any other id leaves the value
        // empty.
        if (currentFacing == 0){
            cameraFacingParam = getStringRes(R.string.BACK_CAMERA);
        }else if (currentFacing == 1){
            cameraFacingParam = getStringRes(R.string.FRONT_CAMERA);
        }

        String facePositionParam = getStringRes(isFace ? R.string.have_person : R.string.none_person);

        String genderParam = "";
        // Gender codes 1 and 2 map to male and female; anything else, such as 0, sends an empty
        // value.
        if (gender == 1){
            genderParam = getStringRes(R.string.male);
        }else if (gender == 2){
            genderParam = getStringRes(R.string.female);
        }

        // The tenth argument is passed as a literal empty string.
        EventSender.sendEvent(CameraEvents.cameraTakePicture(
                String.valueOf(blur), String.valueOf(whiten),
                String.valueOf(faceLift), String.valueOf(bigEye),
                String.valueOf(exposure), gridState,
                touchTakePic, autoSaveParam,
                filterName, "" ,
                ratioParam, flashParam,
                cameraFacingParam, facePositionParam,
                genderParam)
        );
    }

    public static void reportFilterApply(String value){
        if (TextUtils.isEmpty(value)){
            return;
        }
        EventSender.sendEvent(CameraEvents.cameraFilterApply(value));
    }

    public static void reportCameraPanelClose(){
        EventSender.sendEvent(CameraEvents.clickSetting());
    }

    public static void reportPanelClose(){
        EventSender.sendEvent(CameraEvents.clickMoreSetting());
    }

    /**
     * Same mapping as in reportCameraState: an unrecognized ratio sends an empty value rather than
     * skipping the event.
     */
    public static void reportRatio(MTCamera.AspectRatio ratio){
        String value = "";
        if (ratio == MTCamera.AspectRatios.RATIO_16_9){
            value = getStringRes(R.string.ratio_16_9);
        } else if (ratio == MTCamera.AspectRatios.RATIO_4_3){
            value = getStringRes(R.string.ratio_4_3);
        } else if (ratio == MTCamera.AspectRatios.RATIO_1_1){
            value = getStringRes(R.string.ratio_1_1);
        }

        EventSender.sendEvent(CameraEvents.clickCameraRatio(value));
    }

    public static void reportFlashMode(String mode){
        if (TextUtils.isEmpty(mode)){
            return;
        }

        // An empty mode sends nothing; "off" maps to the off string and every other mode to the
        // torch string.
        EventSender.sendEvent(CameraEvents.clickCameraFlash(getStringRes("off".equals(mode) ? R.string.shutdown : R.string.torch)));
    }

    public static void reportGridState(boolean state){
        EventSender.sendEvent(CameraEvents.clickCameraGrid(getStringRes(state ? R.string.btn_open : R.string.btn_close)));
    }

    public static void reportAlbumOpen(){
        EventSender.sendEvent(CameraEvents.clickCameraAlbum());
    }

    public static void reportSettingsOpen(){
        EventSender.sendEvent(CameraEvents.cameraVideoRecord());
    }

    public static void reportSwitchState(boolean state){
        EventSender.sendEvent(CameraEvents.clickTouchTakePicture(getStringRes(state ? R.string.btn_open : R.string.btn_close)));
    }

    public static void reportPreviewOpen(){
        EventSender.sendEvent(CameraEvents.cameraBeautyBlur());
    }

    public static void reportStickerOpen(){
        EventSender.sendEvent(CameraEvents.cameraBeautyWhiten());
    }

    public static void reportStickerClose(){
        EventSender.sendEvent(CameraEvents.cameraBeautyFaceLift());
    }

    public static void reportBeautyOpen(){
        EventSender.sendEvent(CameraEvents.cameraBeautyBigEye());
    }

    public static void reportBeautyClose(){
        EventSender.sendEvent(CameraEvents.clickPictureSave());
    }

    public static void reportFilterOpen(){
        EventSender.sendEvent(CameraEvents.feedback());
    }

    /**
     * Hot-launch timer state, armed by startColdLaunchTiming only while the persisted cold-start
     * flag is false.
     */
    private static long launchStartTime;
    private static boolean launchTiming;

    /**
     * Writes the launch timestamp and raises the persisted cold-start flag that
     * startColdLaunchTiming checks and reportColdLaunch consumes.
     */
    public static void saveLaunchTime(){
        MMKV.defaultMMKV().encode("KEY_PRE_APP_LAUNCH_SYSTEM_TIME", System.currentTimeMillis());
        MMKV.defaultMMKV().encode("KEY_IS_COOL_START", true);
    }
    /**
     * While the cold-start flag is set, no in-memory timer starts, so reportLaunchDuration stays
     * silent until reportColdLaunch has cleared the flag.
     */
    public static void startColdLaunchTiming(){
        boolean isCoolLaunch = MMKV.defaultMMKV().decodeBool("KEY_IS_COOL_START", false);
        if (!isCoolLaunch){
            launchStartTime = System.currentTimeMillis();
            launchTiming = true;
        }
    }


    /**
     * Reports the time since saveLaunchTime, then clears the flag, so each save yields one
     * cold-launch event.
     */
    public static void reportColdLaunch(){
        boolean isCoolLaunch = MMKV.defaultMMKV().decodeBool("KEY_IS_COOL_START", false);
        if (isCoolLaunch) {
            long preLaunchTime = MMKV.defaultMMKV().decodeLong("KEY_PRE_APP_LAUNCH_SYSTEM_TIME");
            EventSender.sendEvent(CameraEvents.timeAppColdLaunch(String.valueOf(roundElapsed(System.currentTimeMillis() - preLaunchTime, TYPE_HUNDRED))));
            MMKV.defaultMMKV().encode("KEY_IS_COOL_START", false);
        }
    }

    /**
     * The flag is cleared before sending, so each startColdLaunchTiming yields at most one
     * hot-launch event.
     */
    public static void reportLaunchDuration(){
        if (launchTiming) {
            launchTiming = false;
            EventSender.sendEvent(CameraEvents.timeAppHotLaunch(String.valueOf(roundElapsed(System.currentTimeMillis() - launchStartTime, TYPE_HUNDRED))));
        }
    }
    public static void savePreviewStartTime(){
        long current = System.currentTimeMillis();
        MMKV.defaultMMKV().encode("KEY_START_PREVIEW_SYSTEM_TIME", current);
    }

    /**
     * Measures from the timestamp last stored by savePreviewStartTime; the value is never cleared,
     * so later calls measure from the same point.
     */
    public static void reportPreviewStartDuration(){
        long startTime = MMKV.defaultMMKV().decodeLong("KEY_START_PREVIEW_SYSTEM_TIME");
        EventSender.sendEvent(CameraEvents.cameraPreviewTime(String.valueOf(roundElapsed(System.currentTimeMillis() - startTime, TYPE_HUNDRED))));
    }
}
