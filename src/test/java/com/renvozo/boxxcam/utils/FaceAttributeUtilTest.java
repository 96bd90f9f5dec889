/*
 * Checks how FaceAttributeUtil reads gender and age from a face feature's attribute map, using
 * features built with chosen scores.
 */
package com.renvozo.boxxcam.utils;

import static org.junit.Assert.assertEquals;

import com.renvozo.face.bean.MTFaceFeature;

import org.junit.Test;

import java.util.HashMap;

public class FaceAttributeUtilTest {

    /**
     * Builds a feature holding male and female scores, with an age entry only when one is given,
     * so the missing-age case can be tested.
     */
    private static MTFaceFeature face(float male, float female, Float age) {
        MTFaceFeature feature = new MTFaceFeature();
        feature.attributes = new HashMap<>();
        feature.attributes.put("MTFACE_ATTR_GENDER_male", male);
        feature.attributes.put("MTFACE_ATTR_GENDER_female", female);
        if (age != null) {
            feature.attributes.put("MTFACE_ATTR_AGE", age);
        }
        return feature;
    }

    @Test
    public void genderAndAgeFromTheAttributeScores() {
        // A clear male lead gives 1, a female lead or a 0.6 tie gives 2, and 0.4 against 0.3 gives
        // 3.
        assertEquals(1, FaceAttributeUtil.getGender(face(0.8f, 0.3f, null)));
        assertEquals(2, FaceAttributeUtil.getGender(face(0.1f, 0.7f, null)));
        assertEquals(2, FaceAttributeUtil.getGender(face(0.6f, 0.6f, null)));
        assertEquals(3, FaceAttributeUtil.getGender(face(0.4f, 0.3f, null)));
        // Age 27.9 is expected as 27; a missing age gives 0 and a null feature gives -1.
        assertEquals(27, FaceAttributeUtil.getAge(face(0.8f, 0.3f, 27.9f)));
        assertEquals(0, FaceAttributeUtil.getAge(face(0.8f, 0.3f, null)));
        assertEquals(-1, FaceAttributeUtil.getAge(null));
    }
}
