/*
 * Builds the camera screen's effect pipeline under Robolectric and checks the filter list, filter
 * loading, beauty sliders, persistence across a close and reopen, and how face data reaches both
 * renderers. openCameraScreen and closeCameraScreen follow the fragment's lifecycle order. Tests
 * that reopen call saveState and onRenderStop before closing, so the new controller can restore
 * the stored values. Engine work runs on other threads, so after each change awaitEngines waits
 * for the engines to drain. Render state is then read from private fields through
 * ReflectionHelpers.
 */
package com.renvozo.boxxcam.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.renvozo.boxxcam.effect.AR.ArEffectManager;
import com.renvozo.boxxcam.effect.EF.FilterEntity;
import com.renvozo.boxxcam.effect.datasource.EffectDataCache;
import com.renvozo.boxxcam.effect.filter.EffectRenderer;
import com.renvozo.core.MTRtEffectFaceData;
import com.renvozo.core.MTRtEffectRender;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.BackCameraStrategy;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.renderarch.EngineThreads;
import com.renvozo.library.renderarch.arch.input.camerainput.CameraInput;
import com.renvozo.library.renderarch.arch.lifecycle.CustomLifecycleEglEngine;
import com.renvozo.library.renderarch.arch.lifecycle.api.EglEngine;
import com.renvozo.library.renderarch.arch.render.RenderChain;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPartControlInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera screen's effect objects built as CameraFragment builds them: the camera input on its
 * EGL engines, the AR and filter renderers, the effect controller and the camera that joins them.
 * The effect core's native library is not on this host: Robolectric, told to instrument its
 * package (and ReLinker's), turns its library loading and native calls into no-ops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.renvozo.core", "com.getkeepsafe.relinker"})
public class EffectControllerTest {
    // The Robolectric Application, used as the context for the effects and for asset reads.
    private final Context app = RuntimeEnvironment.getApplication();
    // Non-null only while the camera screen is open; tearDown uses it to decide whether to close.
    private CustomLifecycleEglEngine engine;
    private EffectRenderer filterEffect;
    private ArEffectManager arEffect;
    private EffectController controller;
    private MTCamera mtCamera;

    /**
     * CameraFragment.initCamera: camera input, AR and filter effects, the controller and the
     * camera; then the EGL cores are made and the camera opens (onResume), at 4:3, on ShadowCamera.
     */
    private void openCameraScreen() throws InterruptedException {
        // Registers one back-facing camera at id 0 and grants the CAMERA permission, so MTCamera
        // can open it on ShadowCamera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        engine = new CustomLifecycleEglEngine();
        // The EGL thread is prepared before the camera input is built. The EGL cores are made only
        // after the camera exists, in prepareEglCore2 below.
        engine.prepareEglThread2(true);
        CameraInput cameraInput = new CameraInput.Builder().setEngine(engine).build();
        arEffect = new ArEffectManager(app);
        filterEffect = new EffectRenderer();
        // The controller gets the camera input's engine provider and both effects, so setFilter
        // and the slider setters reach the renderers.
        controller = new EffectController(cameraInput.getEngineProvider(), filterEffect, arEffect);
        // The order of the array is the render chain: the filter stage draws first, then the AR
        // stage.
        cameraInput.setRenderers(new RenderChain.Renderer[]{filterEffect.getRenderStage(), arEffect.getRenderCallback()});
        mtCamera = new MTCamera.Builder(Robolectric.buildActivity(Activity.class).setup().get())
                .setStrategy(new BackCameraStrategy()).addNode(cameraInput).addNode(controller).build();
        engine.prepareEglCore2();
        mtCamera.onCreate(null);
        mtCamera.onStart();
        mtCamera.onResume();
        // settle and awaitEngines wait for the queued camera and engine work, so a test starts
        // with the default filter already loaded.
        EngineThreads.settle(mtCamera);
        awaitEngines();
    }

    /**
     * CameraFragment.onPause and onDestroy: cores released, threads quit.
     */
    private void closeCameraScreen() throws InterruptedException {
        mtCamera.onPause();
        // Runs the work onPause queued on the camera handler before onDestroy runs.
        shadowOf(mtCamera.getCameraHandler().getLooper()).idle();
        mtCamera.onDestroy();
        engine.releaseEglCore2();
        engine.releaseEglThread();
        EngineThreads.awaitLifecycle(engine);
        // Cleared so that tearDown does not close the screen a second time.
        engine = null;
    }

    private void awaitEngines() throws InterruptedException {
        EngineThreads.awaitLifecycle(engine);
        // Posts a marker to each engine in turn, the resource engine twice, and waits for it. This
        // way the work queued earlier on each of those threads has run. A wait longer than 5 s
        // fails the test.
        for (EglEngine each : new EglEngine[]{engine.getResourceEngine(), engine.getRenderEngine(),
                engine.getResourceEngine()}) {
            final CountDownLatch latch = new CountDownLatch(1);
            each.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        }
    }

    private MTRtEffectRender filterRender() {
        // Reads EffectRenderer's private renderer by field name; getField throws if no field of
        // that name exists.
        return ReflectionHelpers.getField(filterEffect, "filterRender");
    }

    private MTRtEffectRender beautyRender() {
        return ReflectionHelpers.getField(filterEffect, "beautyRender");
    }

    /**
     * One frame through the AR stage, as the render chain draws it.
     */
    private int drawArFrame() {
        // Draws one AR frame at 720x960, which is 4:3 like the opened preview. The AR test expects
        // the return value to be 3 on the first frame.
        return arEffect.getRenderCallback().render(1, 2, 3, 4, 720, 960);
    }

    // Returns the private value of the part's parameter whose flag matches. If no parameter has
    // that flag, the test fails with the part's name.
    private static float sliderValue(ARKernelPartControlInterfaceJNI part, int flag) {
        for (ARKernelParamControlJNI param : part.getParamControl()) {
            if (param.getParamFlag() == flag) {
                return ReflectionHelpers.getField(param, "value");
            }
        }
        throw new AssertionError("no parameter " + flag + " in " + part.getCustomName());
    }

    @After
    public void tearDown() throws InterruptedException {
        if (engine != null) {
            closeCameraScreen();
        }
    }

    @Test
    public void filterListHoldsThirteenNamedFiltersWithTheirAssets() throws Exception {
        // Reads the static filter list without opening the camera.
        List<FilterEntity> filters = EffectDataCache.getFilters();

        assertEquals(13, filters.size());
        assertEquals("ET000000", filters.get(0).getId());
        assertEquals("原图", app.getString(filters.get(0).getNameResId()));
        Set<String> names = new HashSet<>();
        for (FilterEntity filter : filters) {
            names.add(app.getString(filter.getNameResId()));
            // Opening each config and cover asset throws an IOException if the file is missing
            // from assets, and each cover must also decode to a bitmap.
            app.getAssets().open(filter.getConfigPath()).close();
            InputStream cover = app.getAssets().open(filter.getCoverPath());
            assertNotNull(BitmapFactory.decodeStream(cover));
            cover.close();
        }
        // Thirteen distinct names mean no two filters share a name string.
        assertEquals(13, names.size());
    }

    @Test
    public void appliedFilterLoadsWithScaleAndIntensityAndPersistsAcrossRestart() throws Exception {
        openCameraScreen();
        // Nothing stored yet: the default filter at its default strength.
        assertEquals("EF/filter/ET000000/filterConfig.plist", ReflectionHelpers.getField(filterRender(), "filterConfigPath"));

        // Index 3 is the filter whose id is ET0061450, as the asserted config path confirms.
        FilterEntity filter = EffectDataCache.getFilters().get(3);
        controller.setFilter(filter);
        awaitEngines();
        MTRtEffectRender.RtEffectConfig config = filterRender().getRtEffectConfig();
        assertEquals("EF/filter/ET0061450/filterConfig.plist", ReflectionHelpers.getField(filterRender(), "filterConfigPath"));
        assertEquals(MTRtEffectRender.MTFilterScaleType.Filter_Scale_4_3, config.previewRatioType);
        // The filter starts at strength 0.8. setFilterValue(35) then sets the same config object
        // to 35 / 100 = 0.35.
        assertEquals(0.8f, config.filterAlpha, 0.001f);

        controller.setFilterValue(35);
        assertEquals(0.35f, config.filterAlpha, 0.001f);
        // The state is saved and rendering stopped before the close, so the reopened controller
        // restores ET0061450 at 35 and loads it into the renderer.
        controller.saveState();
        controller.onRenderStop();
        closeCameraScreen();

        openCameraScreen();
        assertEquals("ET0061450", controller.getCurrentFilter().getId());
        assertEquals(35, controller.getFilterValue("ET0061450"));
        assertEquals("EF/filter/ET0061450/filterConfig.plist", ReflectionHelpers.getField(filterRender(), "filterConfigPath"));
        assertEquals(0.35f, filterRender().getRtEffectConfig().filterAlpha, 0.001f);
    }

    @Test
    public void backCameraLoadsTheFiltersBackConfig() throws Exception {
        openCameraScreen();

        // With the back camera open, index 9 loads its filterConfig_back.plist rather than
        // filterConfig.plist.
        controller.setFilter(EffectDataCache.getFilters().get(9));
        awaitEngines();

        assertEquals("EF/filter/ET0061443/filterConfig_back.plist", ReflectionHelpers.getField(filterRender(), "filterConfigPath"));
    }

    @Test
    public void beautySlidersSetTheirParametersAndPersist() throws Exception {
        openCameraScreen();

        // Slider values reach the renderers as fractions of 100. Blur 40 gives blurAlpha 0.4 with
        // blurSwitch on, trans 30 sets FaceLift flag 4098 to 0.3, and eye 20 sets flag 4097 to
        // 0.2. Color 50 gives faceColorAlpha 0.35, which is 0.7 times the plain fraction 0.5.
        controller.setFaceBlur(40);
        controller.setFaceColor(50);
        controller.setFaceTrans(30);
        controller.setEyeLarge(20);
        // A frame is drawn so the AR stage has loaded its parts before partControls is read.
        drawArFrame();

        MTRtEffectRender.AnattaParameter beauty = beautyRender().getAnattaParameter();
        assertEquals(0.4f, beauty.blurAlpha, 0.001f);
        assertTrue(beauty.blurSwitch);
        assertEquals(0.35f, beauty.faceColorAlpha, 0.001f);
        ARKernelPartControlInterfaceJNI faceLift = ((ARKernelPartControlInterfaceJNI[]) ReflectionHelpers.getField(arEffect, "partControls"))[2];
        assertEquals("FaceLift", faceLift.getCustomName());
        assertEquals(0.3f, sliderValue(faceLift, 4098), 0.001f);
        assertEquals(0.2f, sliderValue(faceLift, 4097), 0.001f);

        controller.saveState();
        controller.onRenderStop();
        closeCameraScreen();
        openCameraScreen();

        assertEquals(40, controller.getFaceBlur());
        assertEquals(50, controller.getFaceColor());
        assertEquals(30, controller.getFaceTrans());
        assertEquals(20, controller.getEyeLarge());
        assertEquals(0.4f, beautyRender().getAnattaParameter().blurAlpha, 0.001f);
        assertEquals(0.35f, beautyRender().getAnattaParameter().faceColorAlpha, 0.001f);
        // The AR manager also gets the restored trans value 30 as its skin intensity.
        assertEquals(30, arEffect.getSkinIntensity());
    }

    @Test
    public void arFaceEffectsReachTheKernelAndFaceDataReachesBothRenderers() throws Exception {
        openCameraScreen();

        // The first frame loads the parts: blusher, mouth, then face shape on top.
        assertEquals(3, drawArFrame());
        ARKernelPartControlInterfaceJNI[] parts = ReflectionHelpers.getField(arEffect, "partControls");
        assertEquals(Arrays.asList("MUFACE_CHEEK", "MUFACE_MOUTH", "FaceLift"), Arrays.asList(
                parts[0].getCustomName(), parts[1].getCustomName(), parts[2].getCustomName()));
        // Default values before any slider moves: the cheek part's flag 4106 is 0.2 and FaceLift's
        // flag 4098 is 0.6.
        assertEquals(0.2f, sliderValue(parts[0], 4106), 0.001f);
        assertEquals(0.6f, sliderValue(parts[2], 4098), 0.001f);
        // With the AR parts loaded, the controller reports that it wants face data, which
        // onFaceData below delivers.
        assertTrue(controller.wantsFaceData());

        // One face with id 7, a bounding box, two landmarks, and attributes where female 0.9
        // outscores male 0.2, with age 27.6.
        MTFaceFeature face = new MTFaceFeature();
        face.ID = 7;
        face.faceBounds = new RectF(10, 20, 110, 140);
        face.facePoints = new PointF[]{new PointF(30, 40), new PointF(80, 45)};
        face.attributes = new HashMap<>();
        face.attributes.put("MTFACE_ATTR_GENDER_male", 0.2f);
        face.attributes.put("MTFACE_ATTR_GENDER_female", 0.9f);
        face.attributes.put("MTFACE_ATTR_AGE", 27.6f);
        ArrayList<MTFaceFeature> faces = new ArrayList<>();
        faces.add(face);
        MTFaceData faceData = new MTFaceData(null, faces);
        faceData.setDetectWidth(480);
        faceData.setDetectHeight(640);
        controller.onFaceData(faceData);

        // The filter renderer gets one face, gender FEMALE at index 0 (the higher score), and its
        // rect keyed by the face id 7.
        MTRtEffectFaceData rendererFaces = ReflectionHelpers.getField(filterRender(), "faceData");
        assertEquals(1, (int) ReflectionHelpers.getField(rendererFaces, "faceCount"));
        assertEquals(MTRtEffectFaceData.RtEffectGender.FEMALE,
                ((SparseArray<?>) ReflectionHelpers.getField(rendererFaces, "genders")).get(0));
        assertEquals(face.faceBounds, ((SparseArray<?>) ReflectionHelpers.getField(rendererFaces, "faceRects")).get(7));
        // The AR kernel keys everything by index 0. It gets id 7, gender as the int 2, age 27
        // (27.6 truncated), the rect, and the two landmarks flattened to 30, 40, 80, 45.
        Object kernelFaces = ReflectionHelpers.getField(ReflectionHelpers.getField(arEffect, "kernel"), "faceData");
        assertEquals(1, (int) ReflectionHelpers.getField(kernelFaces, "faceCount"));
        assertEquals(7, ((SparseIntArray) ReflectionHelpers.getField(kernelFaces, "faceIds")).get(0));
        assertEquals(2, ((SparseIntArray) ReflectionHelpers.getField(kernelFaces, "genders")).get(0));
        assertEquals(27, ((SparseIntArray) ReflectionHelpers.getField(kernelFaces, "ages")).get(0));
        assertEquals(face.faceBounds, ((SparseArray<?>) ReflectionHelpers.getField(kernelFaces, "faceRects")).get(0));
        assertArrayEquals(new float[]{30, 40, 80, 45},
                (float[]) ((SparseArray<?>) ReflectionHelpers.getField(kernelFaces, "landmarks")).get(0), 0f);
    }
}
