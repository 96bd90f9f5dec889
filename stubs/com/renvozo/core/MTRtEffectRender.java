// Stand-in for the real-time effect core's MTRtEffectRender (native libmtrteffectcore, not in the
// tree). It keeps the configuration, parameters, config files and face data it is given and draws
// nothing: renderToTexture hands back the input texture.
package com.renvozo.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A real-time beauty/filter renderer. Settings are changed on the objects from getRtEffectConfig
 * and getAnattaParameter and take effect when flushed.
 */
public class MTRtEffectRender {
    private final MLabRtEffectType effectType;
    private final MTRTDevicePlatformType platformType;
    private DeviceGrade deviceGrade;
    private MTRtEffectListener listener;
    private final RtEffectConfig rtEffectConfig = new RtEffectConfig();
    private final AnattaParameter anattaParameter = new AnattaParameter();
    private RtEffectConfig flushedConfig;
    private AnattaParameter flushedParameter;
    private MTRtEffectFaceData faceData;
    private String filterConfigPath;
    private String beautyConfigPath;
    private boolean initialized;

    public MTRtEffectRender(MLabRtEffectType effectType, MTRTDevicePlatformType platformType) {
        this.effectType = effectType;
        this.platformType = platformType;
    }

    public void setDeviceGrade(DeviceGrade grade) {
        deviceGrade = grade;
    }

    public void setRtEffectListener(MTRtEffectListener listener) {
        this.listener = listener;
    }

    public RtEffectConfig getRtEffectConfig() {
        return rtEffectConfig;
    }

    public void flushRtEffectConfig() {
        flushedConfig = rtEffectConfig.copy();
    }

    public AnattaParameter getAnattaParameter() {
        return anattaParameter;
    }

    public void flushAnattaParameter() {
        flushedParameter = anattaParameter.copy();
    }

    public void setFaceData(MTRtEffectFaceData faceData) {
        this.faceData = faceData;
    }

    /**
     * Loads a filter configuration from the application's assets; the listener hears whether it
     * was found.
     */
    public void loadFilterConfig(String path) {
        if (readConfig(path)) {
            filterConfigPath = path;
        }
    }

    public void loadBeautyConfig(String path) {
        if (readConfig(path)) {
            beautyConfigPath = path;
        }
    }

    private boolean readConfig(String path) {
        boolean ok;
        try {
            InputStream in = MTRtEffectConfigJNI.getAssetManager().open(path);
            in.close();
            ok = true;
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        if (listener != null) {
            if (ok) {
                listener.loadConfigFinish(true, path);
            } else {
                listener.onError(-1, path);
            }
        }
        return ok;
    }

    /**
     * No loaded configuration asks for face data here: only face-driven effects would.
     */
    public boolean isNeedFaceDetector() {
        return false;
    }

    public void init() {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    /**
     * Draws nothing: the input texture is the result.
     */
    public int renderToTexture(int inputTexture, int outputTexture, int inputFbo, int outputFbo, int width, int height) {
        return inputTexture;
    }

    public enum MLabRtEffectType {
        MLabRtEffectType_MYXJ
    }

    public enum MTRTDevicePlatformType {
        Others
    }

    public enum DeviceGrade {
        DeviceGrade_Low,
        DeviceGrade_Middle,
        DeviceGrade_Hight,
        DeviceGrade_Unknow
    }

    public enum MLabRtEffectFrameType {
        MLabRtEffectFrameType_CaptureFrame,
        MLabRtEffectFrameType_VideoFrame
    }

    public enum MTFilterScaleType {
        Filter_Scale_FullScreen,
        Filter_Scale_1_1,
        Filter_Scale_4_3,
        Filter_Scale_16_9
    }

    /**
     * Config-load results, errors and face reconstruction requests from the renderer.
     */
    public interface MTRtEffectListener {
        void loadConfigFinish(boolean result, String error);

        void onError(int errorCode, String msg);

        boolean face3DReconstruct(int detectWidth, int detectHeight, int faceCount, int offset,
                                  long exifRotation, boolean isFlip, boolean front);

        boolean face2DReconstruct(int detectWidth, int detectHeight, long nativeHandle, int faceCount,
                                  int offset, float scale);
    }

    /**
     * Renderer-wide settings.
     */
    public static class RtEffectConfig {
        public float filterAlpha;
        public float defocusDegree;
        public MLabRtEffectFrameType frameType;
        public MTFilterScaleType previewRatioType;
        public boolean bDarkCornerEnable;

        private RtEffectConfig copy() {
            RtEffectConfig copy = new RtEffectConfig();
            copy.filterAlpha = filterAlpha;
            copy.defocusDegree = defocusDegree;
            copy.frameType = frameType;
            copy.previewRatioType = previewRatioType;
            copy.bDarkCornerEnable = bDarkCornerEnable;
            return copy;
        }
    }

    /**
     * Beauty parameters: each effect's strength and whether it is on.
     */
    public static class AnattaParameter {
        public float faceColorAlpha;
        public boolean faceColorSwitch;
        public float shadowLightAlpha;
        public boolean shadowLightSwitch;
        public float removePouchAlpha;
        public boolean removePouchSwitch;
        public float whiteTeethAlpha;
        public boolean whiteTeethSwitch;
        public float blurAlpha;
        public boolean blurSwitch;
        public float sharpenAlpha;
        public boolean sharpenSwitch;
        public float brightEyeAlpha;
        public boolean brightEyeSwitch;

        private AnattaParameter copy() {
            AnattaParameter copy = new AnattaParameter();
            copy.faceColorAlpha = faceColorAlpha;
            copy.faceColorSwitch = faceColorSwitch;
            copy.shadowLightAlpha = shadowLightAlpha;
            copy.shadowLightSwitch = shadowLightSwitch;
            copy.removePouchAlpha = removePouchAlpha;
            copy.removePouchSwitch = removePouchSwitch;
            copy.whiteTeethAlpha = whiteTeethAlpha;
            copy.whiteTeethSwitch = whiteTeethSwitch;
            copy.blurAlpha = blurAlpha;
            copy.blurSwitch = blurSwitch;
            copy.sharpenAlpha = sharpenAlpha;
            copy.sharpenSwitch = sharpenSwitch;
            copy.brightEyeAlpha = brightEyeAlpha;
            copy.brightEyeSwitch = brightEyeSwitch;
            return copy;
        }
    }
}
