/*
 * Marker interface: a capture step is just a Runnable with no extra contract.
 */
package com.renvozo.library.camera.basecamera.v2.capture;

public interface CaptureTask extends Runnable {
}
