/*
 * Drives two native MTRtEffectRender instances, one for beauty and one for the filter, and exposes
 * them to a render chain through FilterRenderNode. The setters change a field on a renderer's
 * config or Anatta parameter object and then flush it. Face data, frame type and preview ratio go
 * to both renderers. On each frame the node runs the beauty pass first and the filter pass second,
 * and swaps its texture fields between them. init and release forward to both renderers.
 */
package com.renvozo.boxxcam.effect.filter;

import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;

import com.renvozo.boxxcam.effect.EffectController;
import com.renvozo.boxxcam.utils.DeviceGradeHelper;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.core.MTRtEffectConfigJNI;
import com.renvozo.core.MTRtEffectFaceData;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.renderarch.arch.render.RenderChain;

public class EffectRenderer {
    private static final String TAG = EffectRenderer.class.getSimpleName();
    private MTRtEffectRender beautyRender;
    private MTRtEffectRender filterRender;

    /**
     * Created together with the renderer. As an inner class it reaches beautyRender and
     * filterRender directly, and loadFilter renames it.
     */
    private FilterRenderNode filterNode = new FilterRenderNode();

    /**
     * Native setup (library load, ndkInit with the application, debug log level) runs before
     * either renderer is constructed. Both renderers get the same effect type, platform and device
     * grade.
     */
    public EffectRenderer() {
        MTRtEffectConfigJNI.loadLibrary();
        MTRtEffectConfigJNI.ndkInit(BaseApplication.getApplication());
        MTRtEffectConfigJNI.setLogLevel(MTRtEffectConfigJNI.MTRtEffectLogLevel.MTRTEFFECT_LOG_LEVEL_DEBUG);

        beautyRender = new MTRtEffectRender(MTRtEffectRender.MLabRtEffectType.MLabRtEffectType_MYXJ,
                MTRtEffectRender.MTRTDevicePlatformType.Others);
        filterRender = new MTRtEffectRender(MTRtEffectRender.MLabRtEffectType.MLabRtEffectType_MYXJ,
                MTRtEffectRender.MTRTDevicePlatformType.Others);
        beautyRender.setDeviceGrade(DeviceGradeHelper.getDeviceGrade());
        filterRender.setDeviceGrade(DeviceGradeHelper.getDeviceGrade());

        // 设置美颜特效错误回调
        if (beautyRender != null) {
            // Config-load results are ignored and errors are only logged. Both face reconstruction
            // callbacks return false.
            beautyRender.setRtEffectListener(new MTRtEffectRender.MTRtEffectListener() {
                @Override
                public void loadConfigFinish(boolean result, String error) {
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Logger.error(TAG, "beauty render error: " + errorCode + "; path: " + msg);
                }

                @Override
                public boolean face3DReconstruct(
                        int detectWidth,
                        int detectHeight,
                        int faceCount,
                        int offset,
                        long exif_rotation,
                        boolean bisFlip,
                        boolean front) {
                    return false;
                }

                @Override
                public boolean face2DReconstruct(
                        int detectWidth,
                        int detectHeight,
                        long nativeHandle,
                        int faceCount,
                        int offset,
                        float scale) {
                    return false;
                }
            });
        }

        // 设置滤镜特效错误回调
        if (filterRender != null) {
            // Behaves the same as the beauty listener; only the log prefix tells the two apart.
            filterRender.setRtEffectListener(new MTRtEffectRender.MTRtEffectListener() {

                @Override
                public void loadConfigFinish(boolean result, String error) {
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Logger.error(TAG, "filter render error: " + errorCode + "; path: " + msg);
                }

                @Override
                public boolean face3DReconstruct(
                        int detectWidth,
                        int detectHeight,
                        int faceCount,
                        int offset,
                        long exif_rotation,
                        boolean bisFlip,
                        boolean front) {
                    return false;
                }

                @Override
                public boolean face2DReconstruct(
                        int detectWidth,
                        int detectHeight,
                        long nativeHandle,
                        int faceCount,
                        int offset,
                        float scale) {
                    return false;
                }
            });
        }
    }

    /**
     * A gender is reported only when both probabilities exist and are positive, and a tie counts
     * as FEMALE. Male 0.7 with female 0.3 gives MALE, 0.5 with 0.5 gives FEMALE, and a missing
     * female value gives UNDEFINE_GENDER.
     */
    private static MTRtEffectFaceData.RtEffectGender resolveGender(@Nullable MTFaceFeature faceFeature) {
        if (faceFeature == null) {
            return MTRtEffectFaceData.RtEffectGender.UNDEFINE_GENDER;
        }

        if (faceFeature.attributes == null) {
            return MTRtEffectFaceData.RtEffectGender.UNDEFINE_GENDER;
        }

        Float maleValue = faceFeature.attributes.get("MTFACE_ATTR_GENDER_male");
        Float femaleValue = faceFeature.attributes.get("MTFACE_ATTR_GENDER_female");
        if (maleValue != null && femaleValue != null && maleValue > 0 && femaleValue > 0) {
            return maleValue > femaleValue ? MTRtEffectFaceData.RtEffectGender.MALE :
                    MTRtEffectFaceData.RtEffectGender.FEMALE;
        }

        return MTRtEffectFaceData.RtEffectGender.UNDEFINE_GENDER;
    }

    /**
     * Copies detector output into the native face structure. A null input yields null, which
     * setFaceData then hands to both renderers.
     */
    private static MTRtEffectFaceData convertFaceData(MTFaceData mtFaceData) {
        if (mtFaceData == null) {
            return null;
        }
        MTRtEffectFaceData faceData = new MTRtEffectFaceData();
        faceData.setFaceCount(mtFaceData.getFaceCounts());
        faceData.setDetectSize(mtFaceData.getDetectWidth(), mtFaceData.getDetectHeight());
        int size = mtFaceData.getFaceCounts();
        // The face count bounds the loop over the feature list. setFaceID, setGender and setAge
        // take the slot index i, while setFaceRect and setFaceLandmark2D take the feature's ID.
        for (int i = 0; i < size; i++) {
            MTFaceFeature faceFeature = mtFaceData.getFaceFeautures().get(i);
            faceData.setFaceID(i, faceFeature.ID);
            faceData.setFaceRect(faceFeature.ID, faceFeature.faceBounds);
            faceData.setFaceLandmark2D(faceFeature.facePoints, faceFeature.ID);
            faceData.setGender(i, resolveGender(faceFeature));
            // Missing attributes or a missing age leave age at 0, which skips setAge. intValue
            // truncates, so 23.8 becomes 23.
            Float ageValue = faceFeature.attributes == null ? null : faceFeature.attributes.get("MTFACE_ATTR_AGE");
            int age = ageValue == null ? 0 : ageValue.intValue();
            if (age != 0) {
                faceData.setAge(i, age);
            }
        }
        return faceData;
    }

    @AnyThread
    public void setFilterAlpha(int alpha) {
        if (filterRender != null && filterRender.getRtEffectConfig() != null) {
            filterRender.getRtEffectConfig().filterAlpha = alpha / 100.0f;
            EffectController.logEffectLoad("Filter", "filterAlpha", filterRender.getRtEffectConfig().filterAlpha);
            filterRender.flushRtEffectConfig();
        }
    }

    @AnyThread
    public void setBeautyValue(int type, float value) {
        EffectController.logEffectLoad("Filter", type + "", value);
        if (beautyRender != null) {
            switch (type) {
                case 8: { // 肤色
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    // A negative value switches skin tone off and keeps the old alpha. Otherwise
                    // the alpha is 70% of value, so 1.0 gives 0.7.
                    if (value < 0) { // 不使用滤镜肤色
                        param.faceColorSwitch = false;
                    } else {
                        param.faceColorAlpha = 0.7f * value;
                        param.faceColorSwitch = true;
                    }
                    EffectController.logEffectLoad("Filter", "faceColorAlpha", param.faceColorAlpha);
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 6: { // 暗影参数
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    param.shadowLightAlpha = value;
                    EffectController.logEffectLoad("Filter", "shadowLightAlpha",
                            param.shadowLightAlpha);
                    param.shadowLightSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 4: { // 去黑眼圈
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    param.removePouchAlpha = value;
                    EffectController.logEffectLoad("Filter", "removePouchAlpha", param.removePouchAlpha);
                    param.removePouchSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 3: // 美白牙齿
                {
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    param.whiteTeethAlpha = value;
                    EffectController.logEffectLoad("Filter", "whiteTeeth", param.whiteTeethAlpha);
                    param.whiteTeethSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 1: { //磨皮
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    // The alpha is capped at 1.0, but the switch tests the raw value, so 1.5
                    // stores 1.0 and stays on.
                    param.blurAlpha = Math.min(value, 1.0f);
                    EffectController.logEffectLoad("Filter", "blur",
                            param.blurAlpha);
                    param.blurSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 7: {  // 锐化
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    param.sharpenAlpha = value;
                    EffectController.logEffectLoad("Filter", "sharpenAlpha",
                            param.sharpenAlpha);
                    param.sharpenSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
                case 2: {  //亮眼
                    MTRtEffectRender.AnattaParameter param = beautyRender.getAnattaParameter();
                    param.brightEyeAlpha = value;
                    EffectController.logEffectLoad("Filter", "brightEye", param.brightEyeAlpha);
                    param.brightEyeSwitch = value > 0.001f;
                    beautyRender.flushAnattaParameter();
                }
                break;
            }
        }
        // Defocus lives in the filter renderer's config, so it is handled outside the beauty
        // switch.
        if (filterRender != null && type == 5) { // 虚化参数
            MTRtEffectRender.RtEffectConfig config = filterRender.getRtEffectConfig();
            config.defocusDegree = value;
            EffectController.logEffectLoad("Filter", "defocusDegree",
                    config.defocusDegree);
            filterRender.flushRtEffectConfig();
        }
    }

    @AnyThread
    public void setFrameType(MTRtEffectRender.MLabRtEffectFrameType frameType) {
        if (beautyRender != null) {
            beautyRender.getRtEffectConfig().frameType = frameType;
            beautyRender.flushRtEffectConfig();
        }

        if (filterRender != null) {
            filterRender.getRtEffectConfig().frameType = frameType;
            filterRender.flushRtEffectConfig();
        }
    }

    /**
     * Follows the same pattern as setFrameType, but for the preview ratio.
     */
    public void setPreviewRatio(MTRtEffectRender.MTFilterScaleType ratioScaleType) {
        if (beautyRender != null) {
            beautyRender.getRtEffectConfig().previewRatioType = ratioScaleType;
            beautyRender.flushRtEffectConfig();
        }
        if (filterRender != null) {
            filterRender.getRtEffectConfig().previewRatioType = ratioScaleType;
            filterRender.flushRtEffectConfig();
        }
    }

    /**
     * One converted object is shared by both renderers.
     */
    public void setFaceData(@Nullable MTFaceData mtFaceData) {
        MTRtEffectFaceData effectFaceData = convertFaceData(mtFaceData);
        beautyRender.setFaceData(effectFaceData);
        filterRender.setFaceData(effectFaceData);
    }

    /**
     * Loads the filter's config, then overrides fields on it and flushes once. bDarkCornerEnable
     * is forced off on every load. A null ratio or alpha leaves the config's value as it is, and
     * alpha 80 becomes 0.8. The category id only renames the render node, so "abc" gives the label
     * "filter:abc".
     */
    public void loadFilter(String filterCategoryId, String filterId, MTRtEffectRender.MTFilterScaleType ratioScaleType, Integer alpha) {
        filterRender.loadFilterConfig(filterId);
        filterRender.getRtEffectConfig().bDarkCornerEnable = false;
        if (ratioScaleType != null) {
            filterRender.getRtEffectConfig().previewRatioType = ratioScaleType;
        }
        if (alpha != null) {
            filterRender.getRtEffectConfig().filterAlpha = alpha / 100.0f;
        }
        filterRender.flushRtEffectConfig();

        filterNode.setLabelSuffix(filterCategoryId);
    }

    /**
     * Returns true when either renderer reports that it needs a face detector.
     */
    public boolean needsFaceDetector() {
        return (beautyRender != null && beautyRender.isNeedFaceDetector()) ||
                (filterRender != null && filterRender.isNeedFaceDetector());
    }

    public void init() {
        if (beautyRender != null) {
            beautyRender.init();
        }
        if (filterRender != null) {
            filterRender.init();
        }
    }

    public void release() {
        if (beautyRender != null) {
            beautyRender.release();
        }
        if (filterRender != null) {
            filterRender.release();
        }
    }

    /**
     * Affects only the beauty renderer; the filter renderer's config comes from loadFilter.
     */
    public void loadDefaultBeautyConfig() {
        EffectController.logEffectLoad("Filter", "EF/beauty/sample/configuration_movie_NewSmoothHight2D_Preview.plist", 0.0f);
        beautyRender.loadBeautyConfig("EF/beauty/sample/configuration_movie_NewSmoothHight2D_Preview.plist");
    }

    /**
     * Always returns the same node instance, whose label follows the last loadFilter call.
     */
    public FilterRenderNode getRenderStage() {
        return filterNode;
    }

    /**
     * Render chain stage that runs both effect renderers on one frame. The four fields hold the
     * frame's render arguments. They are overwritten at the start of each render call and
     * exchanged by swapTextures after each pass.
     */
    public class FilterRenderNode implements RenderChain.Renderer {

        private int textureId;
        private int width;
        private int height;
        private int channel;

        /**
         * Stays "filter" until setLabelSuffix adds a category.
         */
        private String label = getBaseLabel();

        /**
         * Private, so only EffectRenderer builds it.
         */
        private FilterRenderNode() {
        }

        // 输出落在目标纹理上（或失败返回 0）时，交换输入与输出
        private void swapTextures(int newTextureId) {
            // The swap affects later calls, because render reads these fields when it calls
            // the next renderer.
            if (newTextureId == channel || newTextureId == 0) {
                // Example: render(5, 6, 7, 8) makes the beauty call renderToTexture(5, 7, 6, 8).
                // If that returns 8, the fields become textureId 6, width 5, height 8 and channel
                // 7, so the filter call receives (6, 8, 5, 7). A result of 7 leaves the fields
                // unchanged.
                int temp = this.height;
                this.height = this.channel;
                this.channel = temp;
                temp = this.textureId;
                this.textureId = this.width;
                this.width = temp;
            }
        }

        @Override
        public int render(int texture, int width, int height, int channel, int format, int caller) {
            this.textureId = texture;
            this.width = width;
            this.height = height;
            this.channel = channel;

            // If neither renderer exists, the height argument is returned unchanged.
            int newTextureId = height;
            if (beautyRender != null) {
                // The fields are passed as (textureId, height, width, channel), so the second pass
                // reads whatever swapTextures left after the first.
                newTextureId = beautyRender.renderToTexture(textureId, this.height, this.width, this.channel, format, caller);
                swapTextures(newTextureId);
            }

            if (filterRender != null) {
                newTextureId = filterRender.renderToTexture(textureId, this.height, this.width, this.channel, format, caller);
                swapTextures(newTextureId);
            }
            // Returns the last pass's raw result, not the field values left by swapTextures.
            return newTextureId;
        }

        /**
         * The label is rebuilt from the base each time, so suffixes do not pile up: "a" then "b"
         * gives "filter:b".
         */
        public void setLabelSuffix(String suffix) {
            this.label = getBaseLabel() + ":" + suffix;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public String getName() {
            return label;
        }

        public String getBaseLabel() {
            return "filter";
        }

        @Override
        public String toString() {
            return "filter";
        }
    }
}
