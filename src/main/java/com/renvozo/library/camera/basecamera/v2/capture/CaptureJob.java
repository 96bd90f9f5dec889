/*
 * Marker subtype of CaptureTask that adds no members, so a CaptureJob is simply a Runnable.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

public interface CaptureJob extends CaptureTask {
}
