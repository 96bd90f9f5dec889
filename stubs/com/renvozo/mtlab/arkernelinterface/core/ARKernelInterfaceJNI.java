// Stand-in for the AR kernel (native ARKernel library, not served). It reads configuration plists
// from the application's assets, keeps the configurations, the loaded parts and the face data and
// frame settings it is given, and draws nothing: onDrawFrame reports that nothing was drawn.
//
// A configuration plist is an array of parts; each part is a dict with Type (integer), Name
// (string), optional Gender (integer) and Params, an array of dicts with Flag (integer) and, for an
// on/off parameter, CheckType (integer); other parameters are sliders.
package com.renvozo.mtlab.arkernelinterface.core;

import android.content.Context;
import android.util.Xml;

import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamCheckControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamControlJNI;
import com.renvozo.mtlab.arkernelinterface.core.ParamControl.ARKernelParamSliderControlJNI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One AR kernel: parsed configurations, the parts loaded from the applied ones, and the state of
 * the frame to draw.
 */
public class ARKernelInterfaceJNI {
    private boolean initialized;
    private final List<ARKernelPlistDataInterfaceJNI> configurations = new ArrayList<>();
    private ARKernelPartControlInterfaceJNI[] loadedParts = new ARKernelPartControlInterfaceJNI[0];
    private Map<String, Object> publicParams;
    private ARKernelFaceInterfaceJNI faceData;
    private int[] validRect;
    private byte[] previewGrayData;
    private int previewGrayWidth;
    private int previewGrayHeight;
    private boolean imageCapture;
    private boolean musicEnable;
    private float musicVolume;
    private int previewWidth;
    private int previewHeight;
    private int viewWidth;
    private int viewHeight;
    private boolean frontCamera;
    private int orientationType;
    private float[] gyroscopeQuaternion;
    private int timerType;
    private float deltaTime;
    private boolean syncToTextureOut;
    private int result;

    public void initialize() {
        initialized = true;
    }

    public void release() {
        initialized = false;
        configurations.clear();
        loadedParts = new ARKernelPartControlInterfaceJNI[0];
    }

    /**
     * Reads a configuration plist from the assets; null when it cannot be read.
     */
    public ARKernelPlistDataInterfaceJNI parserConfiguration(String path) {
        Object root = readPlist(path);
        if (!(root instanceof List)) {
            return null;
        }
        List<ARKernelPartControlInterfaceJNI> parts = new ArrayList<>();
        for (Object item : (List<?>) root) {
            Map<?, ?> part = (Map<?, ?>) item;
            List<ARKernelParamControlJNI> params = new ArrayList<>();
            Object paramList = part.get("Params");
            if (paramList instanceof List) {
                for (Object paramItem : (List<?>) paramList) {
                    Map<?, ?> param = (Map<?, ?>) paramItem;
                    int flag = intValue(param.get("Flag"));
                    if (param.containsKey("CheckType")) {
                        params.add(new ARKernelParamCheckControlJNI(flag, intValue(param.get("CheckType"))));
                    } else {
                        params.add(new ARKernelParamSliderControlJNI(flag));
                    }
                }
            }
            parts.add(new ARKernelPartControlInterfaceJNI(intValue(part.get("Type")), (String) part.get("Name"),
                    intValue(part.get("Gender")), params.toArray(new ARKernelParamControlJNI[0])));
        }
        ARKernelPlistDataInterfaceJNI data = new ARKernelPlistDataInterfaceJNI(path,
                parts.toArray(new ARKernelPartControlInterfaceJNI[0]));
        configurations.add(data);
        return data;
    }

    public void deleteConfiguration(ARKernelPlistDataInterfaceJNI configuration) {
        configurations.remove(configuration);
    }

    public void unloadPart() {
        loadedParts = new ARKernelPartControlInterfaceJNI[0];
    }

    /**
     * Loads the parts of every applied configuration, lowest layer first.
     */
    public void reloadPartControl() {
        List<ARKernelPartControlInterfaceJNI> parts = new ArrayList<>();
        for (ARKernelPlistDataInterfaceJNI configuration : configurations) {
            if (configuration != null && configuration.isApply()) {
                for (ARKernelPartControlInterfaceJNI part : configuration.getPartControl()) {
                    int i = parts.size();
                    while (i > 0 && parts.get(i - 1).getLayer() > part.getLayer()) {
                        i--;
                    }
                    parts.add(i, part);
                }
            }
        }
        loadedParts = parts.toArray(new ARKernelPartControlInterfaceJNI[0]);
    }

    public ARKernelPartControlInterfaceJNI[] getLoadedPartControl() {
        return loadedParts;
    }

    /**
     * The loaded parts are face effects: they need face data whenever there is one.
     */
    public boolean needFaceDetect() {
        return loadedParts.length > 0;
    }

    public void setNativeFaceData(ARKernelFaceInterfaceJNI faceData) {
        this.faceData = faceData;
    }

    public void setValidRect(int left, int top, int width, int height, int previewWidth, int previewHeight) {
        validRect = new int[]{left, top, width, height, previewWidth, previewHeight};
    }

    public void setPreviewGrayData(byte[] data, int width, int height, int stride, int orientation) {
        previewGrayData = data;
        previewGrayWidth = width;
        previewGrayHeight = height;
    }

    public void setCurrentRenderIsForImageCapture(boolean imageCapture) {
        this.imageCapture = imageCapture;
    }

    public void setMusicEnable(boolean enable) {
        musicEnable = enable;
    }

    public void setMusicVolume(float volume) {
        musicVolume = volume;
    }

    /**
     * Reads the public parameter configuration plist from the assets.
     */
    public boolean loadPublicParamConfiguration(String path) {
        Object root = readPlist(path);
        if (root instanceof Map) {
            publicParams = (Map<String, Object>) root;
            return true;
        }
        return false;
    }

    public void clearCallbackObject() {
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setDeviceIsFrontCamera(boolean front) {
        frontCamera = front;
    }

    public void setDeviceOrientationType(int type) {
        orientationType = type;
    }

    public void setGyroscopeQuaternionData(float x, float y, float z, float w) {
        gyroscopeQuaternion = new float[]{x, y, z, w};
    }

    public void setInternalTimerType(int type) {
        timerType = type;
    }

    public void setOutsideDeltaTime(float delta) {
        deltaTime = delta;
    }

    public void updateCacheData() {
    }

    public void setIsSyncToTextureOut(boolean sync) {
        syncToTextureOut = sync;
    }

    /**
     * Draws nothing: the result stays the source texture and false is returned.
     */
    public boolean onDrawFrame(int srcTexture, int dstTexture, int width, int height, int srcFbo, int dstFbo) {
        result = srcTexture;
        return false;
    }

    public int getResult() {
        return result;
    }

    private static int intValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The root value of a plist in the assets, or null when it cannot be read.
     */
    private static Object readPlist(String path) {
        Context context = ARKernelGlobalInterfaceJNI.getContext();
        if (context == null || path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return readValue(parser);
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }

    /**
     * Reads the value whose start tag the parser is on and leaves it on the end tag.
     */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                Map<String, Object> map = new HashMap<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String key = parser.nextText();
                    parser.nextTag();
                    map.put(key, readValue(parser));
                }
                return map;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    list.add(readValue(parser));
                }
                return list;
            }
            case "integer":
                return Integer.valueOf(parser.nextText().trim());
            case "real":
                return Float.valueOf(parser.nextText().trim());
            case "true":
            case "false":
                parser.nextTag();
                return "true".equals(tag);
            default:
                return parser.nextText();
        }
    }
}
