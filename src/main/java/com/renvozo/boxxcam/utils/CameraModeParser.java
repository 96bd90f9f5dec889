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
    public static MTCamera.AspectRatio parseCameraMode(String cameraType){

        // The input is matched against each constant's toString; a null or unknown string falls
        // back to MTCamera.AspectRatios.RATIO_4_3.
        if (MTCamera.AspectRatios.RATIO_1_1.toString().equals(cameraType)){
            return MTCamera.AspectRatios.RATIO_1_1;
        }
        if (MTCamera.AspectRatios.RATIO_4_3.toString().equals(cameraType)){
            return MTCamera.AspectRatios.RATIO_4_3;
        }
        if (MTCamera.AspectRatios.RATIO_16_9.toString().equals(cameraType)){
            return MTCamera.AspectRatios.RATIO_16_9;
        }
        if (MTCamera.AspectRatios.FULL_SCREEN.toString().equals(cameraType)){
            return MTCamera.AspectRatios.FULL_SCREEN;
        }

        return MTCamera.AspectRatios.RATIO_4_3;
    }

}
