/*
 * Drives an AR rendering kernel from camera frames. The constructor applies global kernel
 * settings, start initializes the kernel, and stop releases it along with every configuration it
 * parsed. applyEffect and applyPartConfigs parse effect configurations right away, but the loading
 * happens through a single pending Runnable that the render callback runs at the start of its next
 * frame. Intensities set through the setters are kept in a map keyed by parameter flag and pushed
 * into the loaded part controls on every frame. Face data and per-frame camera state come in
 * through updateFaceData and onPreviewFrame and are handed to the kernel inside render.
 */
package com.renvozo.boxxcam.effect.AR;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.boxxcam.utils.Logger;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.renderarch.arch.render.RenderChain;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelGlobalInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPlistDataInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamCheckControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamSliderControlJNI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ArEffectManager {
    /**
     * Set by start and cleared by stop. updateFaceData, onPreviewFrame and needsFaceDetect check
     * only this flag, while the reload and render paths also require initialized, through isReady.
     */
    private final AtomicBoolean enabled = new AtomicBoolean();
    /**
     * True only between kernel.initialize in start and the teardown in stop. It is written under
     * lock, which applyEffect and applyPartConfigs also hold while they check it.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Values keyed by kernel parameter flag. Setters write here from any caller, and
     * applyFaceParams reads the map on each rendered frame, so a new value takes effect on the
     * next frame.
     */
    private ConcurrentHashMap<Integer, Float> paramValues = new ConcurrentHashMap<>();
    /**
     * Holds at most one queued reload, and a newer schedule replaces an older one. It is read, run
     * and cleared only under this instance's monitor.
     */
    private Runnable pendingEffectRunnable;
    /**
     * Serializes kernel initialize, release and configuration parsing against rendering. Wherever
     * the instance monitor is also held, this lock is taken first.
     */
    private final Object lock = new Object();
    /**
     * Configurations waiting to be loaded, keyed "Blusher", "Mouth" or "FaceLift". The reload
     * Runnable removes each key after applying it.
     */
    private ConcurrentHashMap<String, ARKernelPlistDataInterfaceJNI> namedConfigs = new ConcurrentHashMap<>();
    /**
     * Every configuration parsed so far, whether or not it was ever loaded, so stop can delete
     * each one from the kernel.
     */
    private CopyOnWriteArrayList<ARKernelPlistDataInterfaceJNI> configurations = new CopyOnWriteArrayList<>();
    /**
     * Reused across frames: updateFaceData fills it, and render passes it to the kernel and then
     * sets its face count to 0.
     */
    private ARKernelFaceInterfaceJNI faceInterface = new ARKernelFaceInterfaceJNI();
    private final AtomicReference<float[]> gyroscopeQuaternion = new AtomicReference<>();
    /**
     * Assigned only in setViewport. onPreviewFrame reads its width and height, so setViewport has
     * to be called before the first preview frame arrives.
     */
    private Rect validRect;
    private ARKernelInterfaceJNI kernel;
    /**
     * Part controls the kernel reports as loaded after the last reload. Null until a reload runs,
     * and null again after stop.
     */
    private ARKernelPartControlInterfaceJNI[] partControls = null;
    private ArRenderCallback renderCallback = new ArRenderCallback();
    private boolean imageCapture = false;
    private boolean frontCamera = false;
    /**
     * Armed by an image-capture frame and consumed once by render, which then resets the kernel's
     * internal timer.
     */
    private boolean needsTimerReset = false;
    private int deviceOrientation = 1;
    private FaceDataConverter faceDataConverter = new FaceDataConverter();
    private Rect viewRect = new Rect();

    public ArEffectManager(Context context) {

        // Global settings are applied before the kernel instance below is constructed;
        // initializing that instance waits for start.
        ARKernelGlobalInterfaceJNI.setInternalLogLevel(0);
        ARKernelGlobalInterfaceJNI.setContext(context.getApplicationContext());
        ARKernelGlobalInterfaceJNI.setBuiltinDirectory("ARKernelBuiltin");
        ARKernelGlobalInterfaceJNI.setCustomDirectory("ARModels/MT3DFaceSFM", "FACE3D_RECONSTRUCTOR_MODEL_V1");
        ARKernelGlobalInterfaceJNI.setCustomDirectory("ARModels/MT3DFace", "FACE3D_RECONSTRUCTOR_MODEL_V2");

        kernel = new ARKernelInterfaceJNI();

        initialized.set(false);
    }

    /**
     * Puts the configuration under configKey on the given layer, marks it applied, then numbers
     * its part controls one after another starting from that same layer and returns the next free
     * layer. For example, starting at 5 with two part controls gives them layers 5 and 6 and
     * returns 7. A missing key returns the layer unchanged.
     */
    private int applyLayer(ConcurrentHashMap<String, ARKernelPlistDataInterfaceJNI> plistMap, String configKey, int layer, boolean apply) {
        ARKernelPlistDataInterfaceJNI plistData = plistMap.get(configKey);
        if (plistData != null) {
            plistData.setLayer(layer);
            plistData.setApply(apply);
            ARKernelPartControlInterfaceJNI[] pcs = plistData.getPartControl();
            if (pcs != null) {
                for (ARKernelPartControlInterfaceJNI pc : pcs) {
                    pc.setPartControlLayer(layer);
                    ++layer;
                }
            }
        }
        return layer;
    }

    /**
     * Deletes the configuration from the kernel, then drops it from the list. stop calls this
     * while iterating configurations, which CopyOnWriteArrayList allows because its iterator walks
     * a snapshot.
     */
    private void removeConfiguration(ARKernelPlistDataInterfaceJNI configInterface) {
        kernel.deleteConfiguration(configInterface);
        configurations.remove(configInterface);
    }

    /**
     * Does nothing unless the manager is both started and initialized. The Runnable reads plistMap
     * when it runs, not when it is built. So if applyEffect and applyPartConfigs both schedule
     * before the next frame, the one Runnable that survives still sees all three entries.
     */
    private void scheduleReload(final ConcurrentHashMap<String, ARKernelPlistDataInterfaceJNI> plistMap) {
        if (!isReady()) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Every loaded part is unloaded first, so after the run the kernel holds only the
                // configurations present in the map at that moment.
                kernel.unloadPart();

                // Layers start at 5 and continue in the order Blusher, Mouth, FaceLift. Each
                // section begins where the previous one's part controls ended.
                int layer = 5;

                // 腮红
                layer = ArEffectManager.this.applyLayer(plistMap, "Blusher", layer, true);
                // Once removed, a configuration is applied by a later reload only if it has been
                // queued again.
                namedConfigs.remove("Blusher");

                // 唇彩
                layer = ArEffectManager.this.applyLayer(plistMap, "Mouth", layer, true);
                namedConfigs.remove("Mouth");

                // 修型
                ArEffectManager.this.applyLayer(plistMap, "FaceLift", layer, true);
                namedConfigs.remove("FaceLift");

                // Loaded part controls are fetched again so applyFaceParams works on the new set
                // from this same frame onward.
                kernel.reloadPartControl();
                partControls = kernel.getLoadedPartControl();
            }
        };
        // Guarded by the outer instance's monitor, which render() also locks.
        synchronized (this) {
            pendingEffectRunnable = runnable;
        }
    }

    /**
     * Returns null when the manager is not ready or the name is null or empty. Otherwise it parses
     * the file and calls prepare on any non-null result.
     */
    @Nullable
    private ARKernelPlistDataInterfaceJNI prepareConfiguration(String configName) {
        if (!isReady()) {
            return null;
        }
        if (TextUtils.isEmpty(configName)) {
            return null;
        }
        ARKernelPlistDataInterfaceJNI plistDataInterfaceJNI = parseConfiguration(configName);
        if (plistDataInterfaceJNI != null) {
            plistDataInterfaceJNI.prepare();
            Debug.debug("ARComponentNodesBase", "ar parserConfiguration " + configName + "; plistDataInterfaceJNI: " + plistDataInterfaceJNI);
        }
        return plistDataInterfaceJNI;
    }

    /**
     * Every result is recorded in configurations before it is returned, so stop can delete it
     * later.
     */
    private ARKernelPlistDataInterfaceJNI parseConfiguration(String configName) {
        ARKernelPlistDataInterfaceJNI plistDataInterfaceJNI = kernel.parserConfiguration(configName);
        configurations.add(plistDataInterfaceJNI);
        return plistDataInterfaceJNI;
    }

    /**
     * Both flags are needed: enabled follows start and stop immediately, while initialized changes
     * only once the kernel has actually been initialized or torn down under lock.
     */
    private boolean isReady() {
        return enabled.get() && initialized.get();
    }

    /**
     * Copies stored values into the currently loaded part controls on each frame. Part types 5, 97
     * and 100 take a value on any slider whose non-zero flag has one stored. Part types 1 and 14
     * are matched by custom name to a single stored key, and that value goes to their slider with
     * flag 4106. Controls with no stored value are left as they are.
     */
    private void applyFaceParams() {
        // Local copy, because the reload Runnable and stop both replace the field.
        ARKernelPartControlInterfaceJNI[] partControls = this.partControls;
        if (isReady() && partControls != null) {
            for (int i = 0;i < partControls.length; ++i) {
                ARKernelPartControlInterfaceJNI control = partControls[i];

                int partType = control.getPartType();
                if (partType == 5
                        || partType == 97
                        || partType == 100) {

                    ARKernelParamControlJNI[] sliderControls = control.getParamControl();
                    if (sliderControls != null && sliderControls.length > 0) {
                        for (int j = 0;j < sliderControls.length; ++j) {
                            ARKernelParamControlJNI sliderControl = sliderControls[j];
                            if (sliderControl instanceof ARKernelParamSliderControlJNI) {
                                ARKernelParamSliderControlJNI slider = (ARKernelParamSliderControlJNI) sliderControl;

                                int paramFlag = slider.getParamFlag();
                                // Flag 0 is skipped, so a value stored under key 0 never reaches a
                                // slider here.
                                if (paramFlag == 0) {
                                    continue;
                                }
                                Float value = paramValues.get(paramFlag);
                                if (value != null) {
                                    float v = value;
                                    if (paramFlag == 4116) {
                                        v *= 1f;
                                    }
                                    slider.setCurrentValue(v);
                                    slider.dispatch();
                                }
                            }
                        }
                    }

                } else if (partType == 1
                        || partType == 14) {
                    //按部件名称取对应强度
                    float value = 0;
                    // Stays true only when the custom name matches one of the listed parts and a
                    // value is stored for it; otherwise the part is skipped.
                    boolean hasValue = true;
                    if (control.getCustomName().contentEquals("MUFACE_MOUTH")) {
                        if (paramValues.get(4119) != null) {
                            value = paramValues.get(4119);

                            // For gender type 1 the value is cut to 0 below 0.05 and otherwise
                            // scaled by 0.4: 0.03 becomes 0, and 0.5 becomes 0.2.
                            if (control.getGenderType() == 1) {
                                if (value < 0.05f) {
                                    value = 0;
                                } else {
                                    value *= 0.4f;
                                }
                            }
                        } else {
                            hasValue = false;
                        }
                    } else if (control.getCustomName().contentEquals("MUFACE_CHEEK")) {
                        if (paramValues.get(4120) != null) {
                            value = paramValues.get(4120);

                            if (control.getGenderType() == 1) {
                                value *= 0.4f;
                            }
                        } else {
                            hasValue = false;
                        }
                    } else if (control.getCustomName().contentEquals("MUFACE_EYEBROW")) {
                        if (paramValues.get(4121) != null) {
                            value = paramValues.get(4121);

                            if (control.getGenderType() == 1) {
                                value *= 0.4f;
                            }
                        } else {
                            hasValue = false;
                        }
                    } else if (control.getCustomName().contentEquals("MUFACE_EYELINER")) {
                        if (paramValues.get(4122) != null) {
                            value = paramValues.get(4122);

                            if (control.getGenderType() == 1) {
                                value *= 0.4f;
                            }
                        } else {
                            hasValue = false;
                        }
                    }  else if (control.getCustomName().contentEquals("MUFACE_BRONZERS")) {
                        // This part and MUFACE_EYELASH get no gender scaling; the stored value is
                        // used as is.
                        if (paramValues.get(4124) != null) {
                            value = paramValues.get(4124);
                        } else {
                            hasValue = false;
                        }
                    }  else if (control.getCustomName().contentEquals("MUFACE_EYEPUPIL")) {
                        if (paramValues.get(4126) != null) {
                            value = paramValues.get(4126);

                            if (control.getGenderType() == 1) {
                                value *= 0.4f;
                            }
                        } else {
                            hasValue = false;
                        }
                    }  else if (control.getCustomName().contentEquals("MUFACE_EYESHADOW")) {
                        if (paramValues.get(4127) != null) {
                            value = paramValues.get(4127);

                            if (control.getGenderType() == 1) {
                                if (value < 0.05f) {
                                    value = 0;
                                } else {
                                    value *= 0.4f;
                                }
                            }
                        } else {
                            hasValue = false;
                        }
                    }  else if (control.getCustomName().contentEquals("MUFACE_EYELASH")) {
                        if (paramValues.get(4123) != null) {
                            value = paramValues.get(4123);
                        } else {
                            hasValue = false;
                        }
                    } else {
                        hasValue = false;
                    }

                    if (hasValue) {
                        ARKernelParamControlJNI[] paramControls = control.getParamControl();
                        if (paramControls != null) {
                            for (int j = 0;j < paramControls.length; ++j) {
                                ARKernelParamControlJNI paramControl = paramControls[j];

                                if (paramControl instanceof ARKernelParamSliderControlJNI) {
                                    ARKernelParamSliderControlJNI sliderControl = (ARKernelParamSliderControlJNI) paramControl;
                                    if (sliderControl.getParamFlag() == 4106) {
                                        sliderControl.setCurrentValue(value);
                                        sliderControl.dispatch();
                                    }
                                } else if (paramControl instanceof ARKernelParamCheckControlJNI) {
                                    ARKernelParamCheckControlJNI checkControl = (ARKernelParamCheckControlJNI) paramControl;

                                    // The check control is only ever switched off here, when the
                                    // value is effectively zero. A later non-zero value does not
                                    // switch it back on from this method.
                                    if (value < 0.0001 && checkControl.getParamType() == 2 && checkControl.getParamFlag() == 4132) {
                                        checkControl.setCurrentValue(false);
                                        checkControl.dispatch();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stored as a fraction: an intensity of 50 becomes 0.5 under key 4098.
     */
    public void setSkinIntensity(int intensity) {
        paramValues.put(4098, intensity / 100f);
    }

    public void setBeautyIntensity(int intensity) {
        paramValues.put(4097, intensity / 100f);
    }

    /**
     * Reverses the setter, so 0.37 gives 37. With nothing stored the result is -100, because the
     * -1.0 fallback is also multiplied by 100.
     */
    public int getSkinIntensity() {
        Float value = paramValues.get(4098);
        return (int) ((value == null ? -1.0F : value) * 100.0F);
    }

    public int getBeautyIntensity() {
        Float value = paramValues.get(4097);
        return (int) ((value == null ? -1.0F : value) * 100.0F);
    }

    /**
     * The value is stored raw, without the division by 100 that the intensity setters apply.
     */
    public void setParamValue(@NonNull int paramId, float value) {
        paramValues.put(paramId, value);
    }

    /**
     * Copies the first rect as the view size and stores it offset by the second rect's origin. For
     * example, rect (100,200)-(500,800) with rect2 at (50,50) gives validRect (50,150)-(450,750),
     * which is 400 by 600.
     */
    public void setViewport(Rect rect, Rect rect2) {
        viewRect.set(rect);
        validRect = new Rect(rect.left - rect2.left, rect.top - rect2.top, rect.left - rect2.left + rect.width(), rect.top - rect2.top + rect.height());
    }

    public ArRenderCallback getRenderCallback() {
        return renderCallback;
    }

    /**
     * Returns false while disabled, without asking the kernel.
     */
    public boolean needsFaceDetect() {
        return enabled.get() && kernel.needFaceDetect();
    }

    /**
     * Skipped while disabled. The converter fills the shared faceInterface, which reaches the
     * kernel here only when writeFaceData reports data; render passes it again before drawing.
     */
    public void updateFaceData(@Nullable MTFaceData data) {
        if (!enabled.get()) {
            return;
        }

        boolean hasFaceData = faceDataConverter.writeFaceData(data, faceInterface);
        if (hasFaceData) {
            kernel.setNativeFaceData(faceInterface);
        }
    }

    /**
     * Parses configKey under lock and queues it under the "FaceLift" key; the kernel loads it only
     * when render next runs the pending reload. An empty name, a failed parse or a stopped manager
     * leaves the queue unchanged.
     */
    public void applyEffect(String configKey) {
        synchronized (lock) {
            if (!initialized.get()) {
                return;
            }
            ARKernelPlistDataInterfaceJNI loadedConfig = prepareConfiguration(configKey);
            if (loadedConfig != null) {
                namedConfigs.put("FaceLift", loadedConfig);
                scheduleReload(namedConfigs);
            }
        }
    }

    /**
     * Both the Blusher and Mouth entries must parse. If either is missing or fails, neither is
     * queued and no reload is scheduled.
     */
    public void applyPartConfigs(Map<String, String> configs) {
        synchronized (lock) {
            if (!initialized.get()) {
                return;
            }
            ARKernelPlistDataInterfaceJNI sponge = prepareConfiguration(configs.get("Blusher"));
            ARKernelPlistDataInterfaceJNI lipstick = prepareConfiguration(configs.get("Mouth"));
            if ((sponge == null) || (lipstick == null)) {
                return;
            }
            namedConfigs.put("Blusher", sponge);
            namedConfigs.put("Mouth", lipstick);
            scheduleReload(namedConfigs);
        }
    }

    /**
     * Passes the gray frame and the valid region to the kernel and stores orientation and capture
     * mode, which render applies when it draws.
     */
    public void onPreviewFrame(boolean isImageCapture, int cameraOrientation, boolean isFrontCamera, byte[] data, int width, int height, int stride) {
        if (!enabled.get()) {
            return;
        }

        frontCamera = !isFrontCamera;
        deviceOrientation = faceDataConverter.toOrientationType(!isFrontCamera, cameraOrientation);
        // The valid region is passed from the origin with the viewport's size, against the full
        // frame size.
        kernel.setValidRect(0, 0, validRect.width(), validRect.height(), width, height);
        kernel.setPreviewGrayData(data, width, height, width, stride);
        kernel.setCurrentRenderIsForImageCapture(isImageCapture);

        imageCapture = isImageCapture;
        // imageCapture follows every frame, but only a capture frame arms the timer reset.
        if (isImageCapture) {
            needsTimerReset = true;
        }
    }

    /**
     * Enables immediately. The kernel is initialized only on the first start after construction or
     * after stop; that start then silences music, loads the public parameter file and drops any
     * reload left queued.
     */
    public void start() {
        enabled.set(true);
        if (!initialized.get()) {
            synchronized (lock) {
                kernel.initialize();
                initialized.set(true);
            }
            kernel.setMusicEnable(false);
            kernel.setMusicVolume(0f);
            kernel.loadPublicParamConfiguration("AR/ARKernelPublicParamConfiguration.plist");
            synchronized (this) {
                pendingEffectRunnable = null;
            }
        }
    }

    /**
     * Disables first, then tears down under lock: callbacks are cleared, parts unloaded, each
     * parsed configuration deleted and the kernel released. partControls is cleared, so
     * applyFaceParams does nothing until a new reload runs.
     */
    public void stop() {
        enabled.set(false);
        synchronized (lock) {
            initialized.set(false);

            kernel.clearCallbackObject();
            kernel.unloadPart();
            for (ARKernelPlistDataInterfaceJNI configInterface : configurations) {
                removeConfiguration(configInterface);
            }
            kernel.release();

            partControls = null;
            frontCamera = false;
        }
        synchronized (this) {
            pendingEffectRunnable = null;
        }
    }

    /**
     * Render step for the render chain. It holds lock for the whole frame, so stop cannot release
     * the kernel in the middle of a draw.
     */
    public class ArRenderCallback implements RenderChain.Renderer {
        /**
         * Always "default_beauty"; getName and toString both report it.
         */
        private String filterName = defaultName();

        private ArRenderCallback() {
        }

        public String defaultName() {
            return "default_beauty";
        }

        @Override
        public String getName() {
            return filterName;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int render(int srcFbo, int dstFbo, int srcTexture, int dstTexture, int width, int height) {
            synchronized (lock) {
                // Runs and clears the queued reload under the outer instance's monitor, the same one
                // scheduleReload, start and stop lock, and under lock, as stop releases the kernel.
                synchronized (ArEffectManager.this) {
                    if (pendingEffectRunnable != null && isReady()) {
                        long startTime = System.currentTimeMillis();
                        pendingEffectRunnable.run();
                        pendingEffectRunnable = null;
                        Logger.debug("ARComponentNodesBase", "mApplyEffectRunnable run: " + (System.currentTimeMillis() - startTime));
                    }
                }
                if (isReady()) {
                    if (faceInterface != null) {
                        kernel.setNativeFaceData(faceInterface);
                    }
                    kernel.setCurrentRenderIsForImageCapture(imageCapture);

                    kernel.setPreviewSize(width, height);
                    kernel.setViewSize(viewRect.width(), viewRect.height());
                    kernel.setDeviceIsFrontCamera(frontCamera);
                    kernel.setDeviceOrientationType(deviceOrientation);

                    if (gyroscopeQuaternion != null) {
                        float[] quaternion = gyroscopeQuaternion.get();
                        if (quaternion != null) {
                            kernel.setGyroscopeQuaternionData(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
                        }
                    }

                    applyFaceParams();
                    // The timer reset runs at most once for each capture frame reported by
                    // onPreviewFrame.
                    if (needsTimerReset) {
                        kernel.setInternalTimerType(1);
                        kernel.setOutsideDeltaTime(0f);
                        needsTimerReset = false;
                    }
                    kernel.updateCacheData();

                    kernel.setIsSyncToTextureOut(false);
                    int result = srcTexture;
                    boolean rendered = kernel.onDrawFrame(srcTexture, dstTexture, width, height, srcFbo, dstFbo);
                    if (rendered) {
                        result = kernel.getResult();
                    }

                    // The face count goes back to 0 after each draw, so a frame that gets no new
                    // face data is drawn with no faces rather than the previous ones.
                    if (faceInterface != null) {
                        faceInterface.setFaceCount(0);
                    }

                    return result;
                }
            }
            return srcTexture;
        }

        @Override
        public String toString() {
            return defaultName();
        }
    }
}
