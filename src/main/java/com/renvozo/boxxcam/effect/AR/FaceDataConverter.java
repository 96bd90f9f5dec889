/*
 * Converts camera and face-detector output into the values the AR kernel takes. toOrientationType
 * maps a camera rotation in degrees, plus the facing flag, to an orientation type. writeFaceData
 * copies each detected face's id, bounds, 2D landmarks and attributes into a reused kernel face
 * interface.
 */
package com.renvozo.boxxcam.effect.AR;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.boxxcam.utils.FaceAttributeUtil;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;

import java.util.ArrayList;

@SuppressLint("ClassNameUpperCameCase")
public class FaceDataConverter {
    private float[] landmarkBuffer;

    /**
     * Only 0, 180 and 270 have their own codes; 90 and any other value fall to the default. For
     * example, 270 with frontCamera true gives 3, and 45 gives 1 or 5.
     */
    public int toOrientationType(boolean frontCamera, int cameraOrientation) {
        int orientationType;
        switch (cameraOrientation) {
            case 0:
                orientationType = frontCamera ? 2 : 6;
                break;
            case 180:
                orientationType = frontCamera ? 4 : 8;
                break;
            case 270:
                orientationType = frontCamera ? 3 : 7;
                break;
            case 90:
            default:
                orientationType = frontCamera ? 1 : 5;
        }
        return orientationType;
    }

    /**
     * 向ARKernel写入人脸数据
     *
     * @param faceData 人脸检测数据
     * @param faceInterface ARKernel人脸数据接口
     * @return 是否写入了人脸数据
     */
    public boolean writeFaceData(MTFaceData faceData, ARKernelFaceInterfaceJNI faceInterface) {
        // Null input writes nothing and returns false, so the interface keeps whatever count it
        // held before.
        if (faceData == null || faceInterface == null) {
            return false;
        }
        faceInterface.setFaceCount(faceData.getFaceCounts());
        faceInterface.setDetectSize(faceData.getDetectWidth(), faceData.getDetectHeight());

        ArrayList<MTFaceFeature> faceFeautures = faceData.getFaceFeautures();
        // The count and detect size are already written at this point, so the count is set back to
        // 0 before returning false.
        if (faceFeautures == null) {
            faceInterface.setFaceCount(0);
            return false;
        }
        for (int faceIndex = 0; faceIndex < faceFeautures.size(); faceIndex++) {
            MTFaceFeature faceFeature = faceFeautures.get(faceIndex);

            faceInterface.setFaceID(faceIndex, faceFeature.ID);
            RectF fbounds = faceFeature.faceBounds;
            faceInterface.setFaceRect(faceIndex, fbounds.left, fbounds.top, fbounds.width(), fbounds.height());
            PointF[] fpoints = faceFeature.facePoints;
            int count = fpoints.length;
            faceInterface.setPointCount2D(faceIndex, count);
            if (count > 0) {
                // One buffer is shared across faces and calls and is reallocated only when the
                // point count changes. For example, 106 points need 212 floats, packed as x then y
                // for each point.
                if (landmarkBuffer == null || landmarkBuffer.length != count * 2) {
                    landmarkBuffer = new float[count * 2];
                }
                for (int i = 0; i < fpoints.length; i++) {
                    landmarkBuffer[i * 2] = fpoints[i].x;
                    landmarkBuffer[i * 2 + 1] = fpoints[i].y;
                }
                faceInterface.setFacialLandmark2D(faceIndex, landmarkBuffer);
            }

            faceInterface.setGender(faceIndex, FaceAttributeUtil.getGender(faceFeature));
            faceInterface.setAge(faceIndex, FaceAttributeUtil.getAge(faceFeature));
            faceInterface.setRace(faceIndex, FaceAttributeUtil.getRace(faceFeature));
        }
        // Returns true whenever the feature list exists, even when it is empty.
        return true;
    }
}
