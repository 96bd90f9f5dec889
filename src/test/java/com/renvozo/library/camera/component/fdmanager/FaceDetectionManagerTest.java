/*
 * Runs the face detection node the way the camera pipeline does. A Detector fed a 320x240 preview
 * frame computes results, and applyData hands them only to listeners whose wantsFaceData is true.
 * The second test shows the node is enabled only while some node in its server wants face data. It
 * also shows that computeResult returns null for a frame record with no data.
 */
package com.renvozo.library.camera.component.fdmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renvozo.boxxcam.utils.FaceDetectorManager;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.node.NodesServer;
import com.renvozo.library.renderarch.arch.FrameContext;
import com.renvozo.library.renderarch.arch.detect.Detector;
import com.renvozo.library.renderarch.arch.frame.snapshot.FrameRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The face detection node as CameraFragment.setupFaceDetection builds it, run by the camera
 * input's detector on a preview frame; its result is handed to the nodes as the dispatcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionManagerTest {

    /**
     * Counts onFaceData calls and keeps the last data received, so a test can see whether dispatch
     * reached it; wantsFaceData returns the flag fixed at construction.
     */
    private static class Listener implements FaceDetectionListener {
        final boolean wants;
        int calls;
        MTFaceData received;

        Listener(boolean wants) {
            this.wants = wants;
        }

        @Override
        public void setNodesServer(NodesServer server) {
        }

        @Override
        public void onFaceData(@Nullable MTFaceData mtFaceData) {
            calls++;
            received = mtFaceData;
        }

        @Override
        public boolean wantsFaceData() {
            return wants;
        }
    }

    @Test
    public void detectsOnAFrameAndDispatchesToTheListenersThatWantFaces() {
        FaceDetectionManager faceDetect = new FaceDetectionManager.Builder().build();
        MTFaceDetector faceDetector = FaceDetectorManager.getInstance().getFaceDetector();
        faceDetector.setDetectMode(MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_VIDEO_FD_FA_NORMAL);
        faceDetect.setDetector(faceDetector);
        faceDetect.setAttributeDetectors(FaceDetectorManager.getInstance().getAttributeDetectors());
        Listener wanting = new Listener(true);
        Listener notWanting = new Listener(false);
        NodesServer nodes = new NodesServer.Builder().addNode(faceDetect).addNode(notWanting).addNode(wanting).build();
        Detector detector = new Detector();
        detector.setNodesProvider(nodes);
        FrameRecord record = new FrameRecord();
        // 320 * 240 * 3 / 2 is 115200 bytes, a 4:2:0 frame of that size. The array is zero-filled,
        // and the test expects no faces but the frame's 320x240 as the detect size.
        record.byteFrame.data = new byte[320 * 240 * 3 / 2];
        record.byteFrame.width = 320;
        record.byteFrame.height = 240;

        FrameContext result = detector.detect(record);
        // The detector's result holds each node's output under that node's tag, which is how the
        // face data is looked up.
        Object faces = ((Detector.ResultExtras) result.data).values.get(faceDetect.getTag());
        // The result is applied by hand in place of the dispatcher.
        faceDetect.applyData(faces, null);

        assertEquals(1, wanting.calls);
        assertEquals(0, notWanting.calls);
        assertEquals(0, wanting.received.getFaceCounts());
        assertEquals(320, wanting.received.getDetectWidth());
        assertEquals(240, wanting.received.getDetectHeight());
    }

    @Test
    public void nothingIsDetectedWithoutAWantingListenerOrFrameData() {
        FaceDetectionManager faceDetect = new FaceDetectionManager.Builder().build();
        faceDetect.setDetector(FaceDetectorManager.getInstance().getFaceDetector());
        // Building the MTCamera attaches the node and the listener to one nodes server.
        new MTCamera.Builder(new Fragment()).addNode(faceDetect).addNode(new Listener(false)).build();

        // The only listener does not want faces, so the node reports disabled; a FrameRecord with
        // no data yields a null result.
        assertFalse(faceDetect.isEnabled());
        assertNull(faceDetect.computeResult(new FrameRecord(), null));
        Listener wanting = new Listener(true);
        // Adding a wanting listener later flips isEnabled, so the check reads the server's current
        // nodes each time it is called.
        faceDetect.getNodesServer().addNode(wanting);
        assertTrue(faceDetect.isEnabled());
    }
}
