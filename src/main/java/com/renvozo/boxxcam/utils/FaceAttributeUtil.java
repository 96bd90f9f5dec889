package com.renvozo.boxxcam.utils;

import com.renvozo.face.bean.MTFaceFeature;

/**
 * 人脸属性工具类
 * 
 * 根据人脸特征读取性别、年龄和种族属性
 * 
 */
public class FaceAttributeUtil {
    
    /**
     * 获取人脸属性值
     * 
     * @param value 属性值，可能为 null
     * @return 属性值，如果为 null 则返回 0.0f
     */
    private static float getFloatOrZero(Float value) {
        return value != null ? value : 0.0f;
    }
    
    /**
     * 获取人的性别
     * 
     * 根据人脸特征中的性别属性判断性别：
     * - 如果男性属性和女性属性都小于 0.5，返回 3
     * - 如果男性属性大于女性属性，返回 1
     * - 否则返回 2
     * 
     * @param faceFeature 人脸特征对象
     * @return 人脸性别类型
     */
    public static int getGender(MTFaceFeature faceFeature) {
        // getGender does not check faceFeature or its attributes for null, unlike getAge and
        // getRace, so callers must pass a non-null feature with a non-null map.
        float male = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_GENDER_male"));
        float female = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_GENDER_female"));
        // Both scores below 0.5 count as undecided (3) before they are compared; for example male
        // 0.4 and female 0.3 gives 3, not 1.
        if (male < 0.5 && female < 0.5) {
            return 3;
        } else if (male > female) {
            return 1;
        } else {
            // A tie, such as 0.6 and 0.6, falls through to 2.
            return 2;
        }
    }
    
    /**
     * 获取人的年龄
     * 
     * 从人脸特征中提取年龄属性值
     * 
     * @param faceFeature 人脸特征对象
     * @return 人脸年龄值，特征为空时返回 -1
     */
    public static int getAge(MTFaceFeature faceFeature) {
        if (faceFeature == null || faceFeature.attributes == null) {
            return -1;
        } else {
            // A missing age key reads as 0.0, so a zero age can mean either "absent" or "zero";
            // only a null feature gives -1.
            float age = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_AGE"));
            // The cast truncates toward zero, so 27.9 becomes 27.
            return (int) age;
        }
    }
    
    /**
     * 获取人的种族
     * 
     * 根据人脸特征中的种族属性判断种族：
     * - 如果黑人属性大于 0.5，返回 0
     * - 如果黄种人属性大于 0.5，返回 2
     * - 如果白种人属性大于 0.5，返回 1
     * - 否则返回 3
     * 
     * @param faceFeature 人脸特征对象
     * @return 人脸种族类型
     */
    public static int getRace(MTFaceFeature faceFeature) {
        if (faceFeature == null || faceFeature.attributes == null) {
            return 3;
        } else {
            float black = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_RACE_black"));
            float yellow = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_RACE_yellow"));
            float white = getFloatOrZero(faceFeature.attributes.get("MTFACE_ATTR_RACE_white"));
            // The checks run in the order black, yellow, white, so the first score above 0.5 wins;
            // exactly 0.5 does not count.
            if (black > 0.5) {
                return 0;
            } else if (yellow > 0.5) {
                return 2;
            } else if (white > 0.5) {
                return 1;
            } else {
                return 3;
            }
        }
    }
}
