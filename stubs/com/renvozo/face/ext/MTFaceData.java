// Stand-in for com.renvozo.face.ext.MTFaceData, the detection result of the native face SDK, which is
// not in the tree: holds the image, its faces and the size detection ran at.
package com.renvozo.face.ext;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;

import java.util.ArrayList;

/**
 * The faces found in one frame.
 */
public class MTFaceData {

    private final MTImage image;
    private final ArrayList<MTFaceFeature> faces;
    private int detectWidth;
    private int detectHeight;

    public MTFaceData(MTImage image, ArrayList<MTFaceFeature> faces) {
        this.image = image;
        this.faces = faces;
    }

    public void setDetectWidth(int detectWidth) {
        this.detectWidth = detectWidth;
    }

    public void setDetectHeight(int detectHeight) {
        this.detectHeight = detectHeight;
    }
}
