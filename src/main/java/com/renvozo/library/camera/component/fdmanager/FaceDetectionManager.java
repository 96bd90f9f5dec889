/*
 * Runs face detection on captured frames and hands the result to the render nodes that ask for it.
 * computeResult runs detection on a FrameRecord on a worker thread, building either an
 * RGBA-plus-gray input or an NV21 input depending on the record's ready flag. applyData casts its
 * argument to MTFaceData and passes it to each render node that is a FaceDetectionListener and
 * currently wants data. isEnabled and dispatch both walk the render nodes of the NodesServer, so
 * setNodesServer must be called first. Detection and attribute setup do nothing useful until a
 * detector is set, either through the builder or through setDetector.
 */
package com.renvozo.library.camera.component.fdmanager;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.feature.MTAttributeDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.node.BaseNode;
import com.renvozo.library.camera.node.Node;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.camera.node.listener.OrientationListener;
import com.renvozo.library.camera.util.DebugLog;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;

import java.util.ArrayList;
import java.util.Map;

public class FaceDetectionManager extends BaseNode implements OrientationListener {
    private MTFaceDetector detector;
    private int detectMode = 1;

    private NodesServer nodesServer;

    @WorkerThread
    private MTFaceData detectFace(FrameRecord frameRecord) {
        // Both branches read the byte frame, so if its data is missing, detection ends with null;
        // a null passed to applyData reaches listeners as it is.
        if (frameRecord.byteFrame.data == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("MTFaceDetectionManager", "yuvData is null, please check data");
            }
            return null;
        }
        // The local copy keeps the null check and the detect call on the same instance even if
        // setDetector runs meanwhile.
        MTFaceDetector detector = this.detector;
        if (detector == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.logWarningNow("MTFaceDetectionManager", "it has not set FaceDetector obj");
            }
            return null;
        }

        MTFaceData mtFaceData = null;
        int detectHeight;
        // ready selects the two-image path: the RGBA buffer frame becomes the result image, and
        // the byte frame is read as a GRAY image whose stride equals its width.
        if (frameRecord.ready) {
            MTImage bufferMTImage;
            // A direct ByteBuffer is passed as it is; otherwise the heap buffer's backing array is
            // used.
            if (frameRecord.bufferFrame.data.isDirect()) {
                bufferMTImage = MTImage.createImageFromFormatByteBuffer(frameRecord.bufferFrame.width, frameRecord.bufferFrame.height, frameRecord.bufferFrame.data, MTImage.PixelFormat.RGBA, frameRecord.bufferFrame.orientation, frameRecord.bufferFrame.stride);
            } else {
                bufferMTImage = MTImage.createImageFromFormatByteArray(frameRecord.bufferFrame.width, frameRecord.bufferFrame.height, frameRecord.bufferFrame.data.array(), MTImage.PixelFormat.RGBA, frameRecord.bufferFrame.orientation, frameRecord.bufferFrame.stride);
            }
            MTImage detectMTImage = MTImage.createImageFromFormatByteArray(frameRecord.byteFrame.width, frameRecord.byteFrame.height, frameRecord.byteFrame.data, MTImage.PixelFormat.GRAY, frameRecord.byteFrame.orientation, frameRecord.byteFrame.width);
            ArrayList<MTFaceFeature> mtFaceFeatures = detector.detect(bufferMTImage, detectMTImage, null);
            // The result dimensions come from the RGBA buffer frame, not from the gray detection
            // image.
            mtFaceData = new MTFaceData(bufferMTImage, mtFaceFeatures);
            mtFaceData.setDetectWidth(frameRecord.bufferFrame.width);
            detectHeight = frameRecord.bufferFrame.height;
        } else {
            // The fallback path reads the byte frame as NV21 with a stride equal to its width and
            // reports that frame's size.
            MTImage detectMTImage = MTImage.createImageFromFormatByteArray(frameRecord.byteFrame.width, frameRecord.byteFrame.height, frameRecord.byteFrame.data, MTImage.PixelFormat.NV21, frameRecord.byteFrame.orientation, frameRecord.byteFrame.width);
            ArrayList<MTFaceFeature> mtFaceFeatures = detector.detect(detectMTImage, null);
            mtFaceData = new MTFaceData(detectMTImage, mtFaceFeatures);
            mtFaceData.setDetectWidth(frameRecord.byteFrame.width);
            detectHeight = frameRecord.byteFrame.height;
        }
        mtFaceData.setDetectHeight(detectHeight);
        return mtFaceData;
    }

    private void dispatchFaceData(@Nullable MTFaceData mtFaceData) {
        // wantsFaceData is checked again on each dispatch, so a listener receives data only while
        // it opts in, and the same object goes to every interested listener.
        ArrayList<Node> nodes = getNodesServer().getRenderNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof FaceDetectionListener) {
                FaceDetectionListener listener = (FaceDetectionListener) nodes.get(i);
                if (listener.wantsFaceData()) {
                    listener.onFaceData(mtFaceData);
                }
            }
        }
    }

    public FaceDetectionManager(Builder builder) {
        // The builder's detector may be null; detection then returns null until setDetector is
        // called.
        setDetector(builder.detector);
    }

    public static String getTag2() {
        return "MTFaceDetectionManager";
    }

    public NodesServer getNodesServer() {
        return nodesServer;
    }


    @Override
    public Object computeResult(FrameRecord frameRecord, Map<String, Object> params) {
        return detectFace(frameRecord);
    }

    @Override
    public void setData(Object data) {

    }

    @Override
    public void applyData(Object data, RenderSession renderSession) {
        // The cast requires MTFaceData or null, which matches what computeResult returns.
        dispatchFaceData((MTFaceData) data);
    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        // Keeps its own reference as well as the base class's, so that getNodesServer can return
        // it.
        super.setNodesServer(nodesServer);
        this.nodesServer = nodesServer;
    }

    public void setDetector(MTFaceDetector detector) {
        this.detector = detector;
    }


    public void setAttributeDetectors(ArrayList<MTAttributeDetector> attributeDetectors) {
        // Without a detector the list is ignored rather than stored, so setDetector must be called
        // first.
        if (detector == null) {
            return;
        }
        detector.setAttrDetectorsWorkWhenFaceIdChanged(attributeDetectors);
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean isEnabled() {
        // True only while at least one render node is a FaceDetectionListener that wants data; an
        // empty node list gives false.
        ArrayList<Node> nodes = getNodesServer().getRenderNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof FaceDetectionListener) {
                FaceDetectionListener listener = (FaceDetectionListener) nodes.get(i);
                if (listener.wantsFaceData()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "Face_Detect";
    }

    @Override
    public String getTag() {
        return getTag2();
    }

    @Override
    public void onOrientation(int orientation) {
        detectMode = orientation;
    }

    public static class Builder {
        private MTFaceDetector detector;

        /**
         * Passes the builder to the constructor, which installs the builder's detector.
         */
        public FaceDetectionManager build() {
            return new FaceDetectionManager(this);
        }
    }
}
