/*
 * Drives a filter renderer and an AR beauty manager from camera and render callbacks. Per-filter
 * strength and face color, plus global blur, skin and eye values, live in an in-memory cache
 * backed by MMKV. Work that needs the resource GL thread is posted there once its EGL core is
 * ready; until then it is queued, and only the newest queued task runs when onEglCoreChanged marks
 * the core ready. That is followed by any face-lift config or filter reload flagged while the
 * engine was down. onRenderStart seeds defaults and the last saved filter, onRenderStop releases
 * both managers, and saveState writes the cache back to storage.
 */
package com.renvozo.boxxcam.effect;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.renvozo.boxxcam.effect.AR.ArEffectManager;
import com.renvozo.boxxcam.effect.AR.BeautyFacePartBean;
import com.renvozo.boxxcam.effect.EF.FilterEntity;
import com.renvozo.boxxcam.effect.datasource.EffectDataCache;
import com.renvozo.boxxcam.effect.filter.EffectRenderer;
import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.component.fdmanager.FaceDetectionListener;
import com.renvozo.library.camera.node.listener.RenderCallback;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameSlot;
import com.renvozo.library.renderarch.arch.lifecycle2.EglListener;
import com.renvozo.library.renderarch.arch.lifecycle2.EngineProvider;
import com.renvozo.library.renderarch.gles.EglCore;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class EffectController extends BaseCameraEffect implements FaceDetectionListener, RenderCallback {
    private static final String TAG = "EffectController";

    private EffectRenderer filterManager;

    private ArEffectManager beautyManager;

    private final MMKV mmkv;

    /**
     * Last frame type sent to the renderers; applyFrameType pushes a new type only when a frame's
     * capture flag differs from this.
     */
    private boolean captureFrame;

    /**
     * Config path of the loaded filter, front or back variant. setFilter treats an equal path as a
     * duplicate request, so it is set to null wherever the next setFilter must reload even the
     * same filter.
     */
    private String currentFilterName;

    /**
     * Scopes the per-filter value and face-color keys in valueCache and MMKV.
     */
    private String currentFilterId;

    private FilterEntity currentFilter;

    private Handler handler = new Handler();

    /**
     * Both are set when initBeautyDefaults runs while the resource engine is down;
     * applyPendingState consumes them once the EGL core is ready.
     */
    private final AtomicBoolean pendingConfig = new AtomicBoolean();
    private final AtomicBoolean pendingFilter = new AtomicBoolean();
    private final Object stateLock = new Object();
    /**
     * Keys double as MMKV keys, so saveState writes each entry back under the same name the
     * getters read; values are the latest settings, not yet persisted.
     */
    private Map<String, Integer> valueCache = new ConcurrentHashMap<>(32);
    /**
     * True between onEglCoreChanged and onEglCoreReleased; read and written under resourceLock
     * together with pendingRunnables.
     */
    private AtomicBoolean resourceReady = new AtomicBoolean(false);
    private final Object resourceLock = new Object();

    /**
     * Tasks queued while the resource EGL core is not ready; only the last is posted when it
     * becomes ready, and a release clears the queue.
     */
    private List<Runnable> pendingRunnables = new ArrayList<>();

    private final EngineProvider renderEngine;

    public EffectController(@NonNull EngineProvider renderEnginne, EffectRenderer filterManager,
                            ArEffectManager beautyManager) {
        this.mmkv = MMKV.defaultMMKV();
        this.renderEngine = renderEnginne;
        this.filterManager = filterManager;
        this.beautyManager = beautyManager;
        // Registered in the constructor, so EGL readiness changes are tracked from construction
        // on.
        this.renderEngine.getResourceEngine().addListener(engineListener);
    }


    private EglListener engineListener = new EglListener() {
        @Override
        public void onEglCoreCreated() {
        }

        @Override
        public void onEglCoreChanged(EglCore eglCore) {
            synchronized (resourceLock) {
                resourceReady.set(true);
                // Only the newest queued task is posted; for example, three filter loads queued
                // while the core was down produce a single load of the last one.
                if (pendingRunnables.size() > 0) {
                    Logger.debug(TAG, "resource thread:onEnginePrepareAfter do last runnable size:" +
                            pendingRunnables.size());
                    renderEngine.getResourceEngine().post(pendingRunnables.get(pendingRunnables.size() - 1));
                    pendingRunnables.clear();
                }
            }
            // Runs outside resourceLock after the flag is set, so the setFilter it may call posts
            // through runOnResourceThread directly instead of queuing again.
            applyPendingState();
        }

        @Override
        public void onEglCoreReleased() {
            synchronized (resourceLock) {
                resourceReady.set(false);
                pendingRunnables.clear();
            }
        }
    };


    /**
     * getAndSet clears each flag atomically, so a pending config or filter is applied at most once
     * even if this runs again.
     */
    private void applyPendingState() {
        synchronized (stateLock) {
            if (pendingConfig.getAndSet(false)) {
                applyFaceLiftConfig();
            }
            if (pendingFilter.getAndSet(false)) {
                // Not skipped as a duplicate, because setFilter cleared currentFilterName while
                // the engine was down.
                setFilter(loadLastFilter());
            }
        }
    }

    private void postToRenderThread(Runnable runnable) {
        if (renderEngine.getRenderEngine().isRunning()) {
            renderEngine.getRenderEngine().post(runnable);
        } else {
            Logger.error(TAG, "post renderThread fail," + "state:" +
                    renderEngine.getRenderEngine().getState());
        }
    }

    /**
     * Drops the task with an error log when the resource engine is not running, unlike
     * runOnResourceThread, which queues it.
     */
    private void postToResourceThread(Runnable runnable) {
        if (renderEngine.getResourceEngine().isRunning()) {
            renderEngine.getResourceEngine().post(runnable);
        } else {
            Logger.error(TAG, "post resourceyThread fail");
        }
    }

    /**
     * The readiness check and the enqueue happen under resourceLock, so they cannot interleave
     * with onEglCoreChanged draining the queue.
     */
    private void runOnResourceThread(Runnable runnable) {
        synchronized (resourceLock) {
            if (resourceReady.get()) {
                renderEngine.getResourceEngine().post(runnable);
            } else {
                Logger.error(TAG, "run on resourceThread delay");
                pendingRunnables.add(runnable);
            }
        }
    }


    public static void logEffectLoad(String type, String filterPath, float value) {
        Logger.debug(TAG + "_" + type, "load effect, " + filterPath + ":" + value);
    }

    /**
     * Reads the filter saved by saveState; a missing or empty entry falls back to the default
     * filter from EffectDataCache.
     */
    private static FilterEntity loadLastFilter() {
        FilterEntity entity = MMKV.defaultMMKV().decodeParcelable(
                "MMKV_KEY_LAST_FILTER",
                FilterEntity.class,
                null
        );
        if (entity == null || entity.isEmpty()) {
            entity = EffectDataCache.getDefaultFilter();
        }
        return entity;
    }

    /**
     * Applies the default face-lift plist, then each default parameter divided by 100 (50 becomes
     * 0.5), then makeup part configs, then the renderer's default beauty config.
     */
    private void applyFaceLiftConfig() {
        beautyManager.applyEffect("AR/FaceLift/default/configuration.plist");
        SparseIntArray sparseDefaults = EffectDataCache.getSparseDefaults();
        for (int i = 0, n = sparseDefaults.size(); i < n; i++) {
            beautyManager.setParamValue(sparseDefaults.keyAt(i), sparseDefaults.valueAt(i) / 100f);
        }
        beautyManager.applyPartConfigs(EffectDataCache.getMakeupConfigs());
        filterManager.loadDefaultBeautyConfig();
    }

    /**
     * Acts only when the capture flag flips: the first capture frame after preview frames switches
     * both managers to capture mode, and further capture frames do nothing here.
     */
    private void applyFrameType(boolean isCaptureFrame, int width, boolean isFrontCamera, byte[] yuv, int w,
                                int h, int byteOrder) {
        if (this.captureFrame != isCaptureFrame) {
            MTRtEffectRender.MLabRtEffectFrameType frameType = isCaptureFrame ?
                    MTRtEffectRender.MLabRtEffectFrameType.MLabRtEffectFrameType_CaptureFrame :
                    MTRtEffectRender.MLabRtEffectFrameType.MLabRtEffectFrameType_VideoFrame;
            filterManager.setFrameType(frameType);
            beautyManager.onPreviewFrame(isCaptureFrame, width, isFrontCamera, yuv, w, h, byteOrder);
            this.captureFrame = isCaptureFrame;
        }
    }

    /**
     * Starts both managers, applies or defers the face-lift config, loads the last filter, then
     * seeds beauty parameters from the EffectDataCache part defaults.
     */
    private void initBeautyDefaults() {
        filterManager.init();
        beautyManager.start();
        synchronized (stateLock){
            if(renderEngine.getResourceEngine().isRunning()){
                postToResourceThread(new Runnable() {
                    @Override public void run() {
                        applyFaceLiftConfig();
                    }
                });
            }else {
                // setFilter below still runs and records the filter values, but it clears the
                // current name, so the deferred reload is not taken for a duplicate.
                pendingConfig.set(true);
                pendingFilter.set(true);
            }
        }
        setFilter(loadLastFilter());
        boolean hasSkinIntensity = false;
        boolean hasBlur = false;
        boolean hasEye = false;
        for (BeautyFacePartBean item : EffectDataCache.getBeautyParts()) {
            // Skipped because beauty type 8 carries the per-filter face color, which setFilter has
            // just applied through setFaceColor.
            if (item.getType() == 8) {
                continue;
            }
            // Blur, skin and eye defaults apply only when nothing is stored; the has flags mark
            // that a default was used, so the stored-value pass below skips it.
            if (item.getType() == 1) {
                if (getFaceBlur() < 0) {
                    hasBlur = true;
                    setFaceBlur(item.getDef_value());
                }
            } else if (item.getType() == 2 ||
                    item.getType() == 3 ||
                    item.getType() == 4 ||
                    item.getType() == 6 ||
                    item.getType() == 7) {
                // These types go to the filter renderer, and types in the final branch go to the
                // beauty manager; a default of 80 is sent as 0.8.
                filterManager.setBeautyValue(item.getType(), item.getDef_value() / 100f);
            } else if (item.getType() == 4098) {
                if (getFaceTrans() < 0) {
                    hasSkinIntensity = true;
                    setFaceTrans(item.getDef_value());
                }
            } else if (item.getType() == 4097) {
                if (getEyeLarge() < 0) {
                    hasEye = true;
                    setEyeLarge(item.getDef_value());
                }
            } else {
                beautyManager.setParamValue(item.getType(), item.getDef_value() / 100f);
            }
        }

        // When no default was applied, a stored non-negative value is pushed to the managers
        // again; getFaceBlur returns -1 when neither the cache nor MMKV holds one.
        if (!hasBlur) {
            int blur = getFaceBlur();
            if (blur >= 0) {
                setFaceBlur(blur);
            }
        }
        if (!hasSkinIntensity) {
            int trans = getFaceTrans();
            if (trans >= 0) {
                setFaceTrans(trans);
            }
        }
        if (!hasEye) {
            int eyeLarge = getEyeLarge();
            if (eyeLarge >= 0) {
                setEyeLarge(eyeLarge);
            }
        }
    }

    /**
     * Caches the percent value and sends it as beauty type 1 divided by 100; it reaches MMKV only
     * when saveState runs.
     */
    public void setFaceBlur(int blur) {
        valueCache.put("MMKV_KEY_FACE_BLUR", blur);
        filterManager.setBeautyValue(1, blur / 100f);
    }

    /**
     * Same cache-then-apply pattern as setFaceBlur, but the raw value goes to the beauty manager's
     * skin intensity without scaling.
     */
    public void setFaceTrans(int trans) {
        valueCache.put("MMKV_KEY_FACE_TRANS", trans);
        beautyManager.setSkinIntensity(trans);
    }

    public void setEyeLarge(int eye) {
        valueCache.put("MMKV_KEY_EYE_LARGE", eye);
        beautyManager.setBeautyIntensity(eye);
    }

    /**
     * Looks in the cache first, then MMKV, under keys built from currentFilterId; returns -1 when
     * neither holds a value.
     */
    public int getFaceColor() {
        Integer integer = valueCache.get("MMKV_KEY_FILTER_FACE_COLOR_" + currentFilterId);
        integer = integer == null ? mmkv.decodeInt("MMKV_KEY_FILTER_FACE_COLOR_" + currentFilterId,
                -1) : integer;
        return integer;
    }

    public int getFaceBlur() {
        Integer cacheBlur = valueCache.get("MMKV_KEY_FACE_BLUR");
        return cacheBlur == null ? mmkv.decodeInt("MMKV_KEY_FACE_BLUR", -1) : cacheBlur;
    }

    /**
     * When nothing is cached or stored (-1), falls back to the beauty manager's current skin
     * intensity and persists it, so later calls read it from MMKV.
     */
    public int getFaceTrans() {
        Integer intensity = valueCache.get("MMKV_KEY_FACE_TRANS");
        intensity = intensity == null ? mmkv.decodeInt("MMKV_KEY_FACE_TRANS", -1) : intensity;
        if (intensity == -1) {
            intensity = beautyManager.getSkinIntensity();
            mmkv.encode("MMKV_KEY_FACE_TRANS", intensity.intValue());
        }
        return intensity;
    }

    /**
     * Same fallback as getFaceTrans, using the beauty manager's beauty intensity under the eye
     * key.
     */
    public int getEyeLarge() {
        Integer intensity = valueCache.get("MMKV_KEY_EYE_LARGE");
        intensity = intensity == null ? mmkv.decodeInt("MMKV_KEY_EYE_LARGE", -1) : intensity;
        if (intensity == -1) {
            intensity = beautyManager.getBeautyIntensity();
            mmkv.encode("MMKV_KEY_EYE_LARGE", intensity.intValue());
        }
        return intensity;
    }

    @Override
    public boolean wantsFaceData() {
        // Face data is requested if either manager needs it.
        return filterManager.needsFaceDetector() || beautyManager.needsFaceDetect();
    }

    public FilterEntity getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Saves the strength under the current id before setFilter switches ids; a negative value
     * means nothing is known, and nothing is written.
     */
    private void saveFilterValue() {
        int value = getFilterValue(null);
        if (value >= 0) {
            mmkv.encode("MMKV_KEY_FILTER_VALUE_" + currentFilterId, value);
        }
    }

    /**
     * Same rule as saveFilterValue, applied to the face color.
     */
    private void persistFaceColor() {
        int faceColor = getFaceColor();
        if (faceColor >= 0) {
            mmkv.encode("MMKV_KEY_FILTER_FACE_COLOR_" + currentFilterId, faceColor);
        }
    }

    /**
     * Keyed by currentFilterId, so it must run after setFilter has switched the id; the value is
     * sent as beauty type 8 divided by 100.
     */
    public void setFaceColor(int faceColor) {
        valueCache.put("MMKV_KEY_FILTER_FACE_COLOR_" + currentFilterId, faceColor);
        filterManager.setBeautyValue(8, faceColor / 100f);
    }

    /**
     * A null id means the current filter; any other id reads its own value, and -1 means nothing
     * is cached or stored.
     */
    public int getFilterValue(String filterId) {
        if (filterId == null) {
            filterId = currentFilterId;
        }
        Integer cachedValue = valueCache.get("MMKV_KEY_FILTER_VALUE_" + filterId);
        return cachedValue == null ? mmkv.decodeInt("MMKV_KEY_FILTER_VALUE_" + filterId, -1) :
                cachedValue;
    }

    @Override
    public void onCropChanged(RectF surfaceExtraWindowRect, boolean surfaceChanged, Rect previewRect,
                              boolean previewChanged, Rect pictureRect) {
        // Only the preview and picture rectangles are forwarded; the other crop data is ignored.
        beautyManager.setViewport(previewRect, pictureRect);
    }

    /**
     * Caches the strength for the current filter and passes the raw value as the filter alpha.
     */
    public void setFilterValue(int value) {
        valueCache.put("MMKV_KEY_FILTER_VALUE_" + currentFilterId, value);
        filterManager.setFilterAlpha(value);
    }

    /**
     * Resolves the path for the current facing and skips duplicates. It saves the outgoing
     * filter's values under its old id, then takes the new filter's strength and face color from
     * the cache, MMKV or the filter's defaults.
     */
    public void setFilter(final FilterEntity filter) {
        String filterPath = filter.getConfigPath();
        String backPath = filter.getBackConfigPath();
        // On the rear camera a filter with a back path uses that path; with an empty back path the
        // front path is kept.
        if (!isFrontCamera() && !TextUtils.isEmpty(backPath)) {
            filterPath = backPath;
        }
        // Two null paths, or equal non-null paths, return early without saving or reloading
        // anything.
        if (filterPath == null && currentFilterName == null || filterPath != null && filterPath.equals(currentFilterName)) {
            return;//重复设置滤镜直接返回
        }
        // Must run before currentFilterId changes, or the outgoing values would be saved under the
        // new filter's keys.
        saveFilterValue();
        persistFaceColor();

        final String filterId = filter.getId();
        //保存/读取滤镜的值

        currentFilterName = filterPath;
        currentFilter = filter;
        currentFilterId = filterId;

        // Reads under the new id; -1 means the filter was never used, so its default alpha is
        // cached and persisted at once.
        int value = getFilterValue(null);
        if (value < 0) {
            value = filter.getDefaultAlpha();
            valueCache.put("MMKV_KEY_FILTER_VALUE_" + currentFilterId,
                    value);
            mmkv.encode("MMKV_KEY_FILTER_VALUE_" + currentFilterId,
                    value);
        }
        final Integer valueObj = value;

        final String name = filterPath;
        // The load is posted to the resource thread, or queued by runOnResourceThread until its
        // EGL core is ready.
        if(renderEngine.getResourceEngine().isRunning()){
            runOnResourceThread(new Runnable() {
                @Override public void run() {
                    filterManager.loadFilter(filter.getId(), name, getScaleType(), valueObj);
                }
            });
        }else{
            // Clearing the name lets the next setFilter with this same filter reload it instead of
            // returning early.
            currentFilterName = null;
        }

        // A first-time filter gets its default face color persisted; setFaceColor then caches it
        // and pushes it to the renderer.
        int faceColor = getFaceColor();
        if (faceColor == -1) {
            faceColor = filter.getDefaultFaceColor();
            mmkv.encode("MMKV_KEY_FILTER_FACE_COLOR_" + currentFilterId, faceColor);
        }
        setFaceColor(faceColor);
    }

    @Override
    protected void refreshEffect() {
        // Reloads the current id and path with the current scale type and no alpha, queued like
        // other resource work if the EGL core is not ready.
        runOnResourceThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the resource thread, because the engine can stop between
                // posting and running.
                if(!renderEngine.getResourceEngine().isRunning()){
                    Logger.error(TAG, "onSwitchCamera applyFilterConfig ignore," +
                            "  egl core is not available!");
                    return;
                }
                filterManager.loadFilter(currentFilterId,currentFilterName , getScaleType(), null);
            }
        });
    }

    @Override
    protected void applyScaleType(MTRtEffectRender.MTFilterScaleType scaleType) {
        // Forwarded only to the filter renderer, not the beauty manager.
        filterManager.setPreviewRatio(scaleType);
    }

    @Override
    public void onFaceData(@Nullable MTFaceData faceData) {
        // Both managers receive every face-data update, including null.
        filterManager.setFaceData(faceData);
        beautyManager.updateFaceData(faceData);
    }

    @Override
    public void onRenderStart() {
        // Defaults and the last filter are seeded each time rendering starts.
        initBeautyDefaults();
    }

    @Override
    public void onRenderStop() {
        filterManager.release();
        beautyManager.stop();
        // Cleared so the first setFilter after the next start reloads the filter instead of
        // treating it as a duplicate.
        currentFilterName = null;
        currentFilterId = null;
    }

    @Override
    public void onRenderResult(FrameSlot frameSlot) {
        // Passes the slot's active flag as the capture flag, along with its byte frame;
        // applyFrameType decides whether anything changes.
        applyFrameType(frameSlot.active, frameSlot.sequence, frameSlot.info.isFrontCamera, frameSlot.byteFrame.data, frameSlot
                .byteFrame.width, frameSlot.byteFrame.height, frameSlot.byteFrame.orientation);
    }

    /**
     * Writes the last filter and every cached value to MMKV, then clears the current name so the
     * next setFilter reloads even the same filter.
     */
    public void saveState() {
        if (currentFilter != null) {
            mmkv.encode("MMKV_KEY_LAST_FILTER", currentFilter);
        }

        for (Map.Entry<String, Integer> entry : valueCache.entrySet()) {
            mmkv.encode(entry.getKey(), entry.getValue().intValue());
        }

        currentFilterName = null;
    }

}
