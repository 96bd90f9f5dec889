package com.renvozo.boxxcam.utils;

import com.renvozo.library.camera.MTCamera;

/**
 * 相机模式解析工具类
 * 
 * 根据字符串解析对应的相机模式
 * 
 */
public class CameraModeParser {

    /**
     * 根据字符串解析相机模式
     * 
     * @param cameraType 模式字符串
     * @return 相机模式
     */
    public static MTCamera.b parseCameraMode(String cameraType){

        // The input is matched against each constant's toString; a null or unknown string falls
        // back to MTCamera.c.e.
        if (MTCamera.c.f.toString().equals(cameraType)){
            return MTCamera.c.f;
        }
        if (MTCamera.c.e.toString().equals(cameraType)){
            return MTCamera.c.e;
        }
        if (MTCamera.c.c.toString().equals(cameraType)){
            return MTCamera.c.c;
        }
        if (MTCamera.c.a.toString().equals(cameraType)){
            return MTCamera.c.a;
        }

        return MTCamera.c.e;
    }

}
