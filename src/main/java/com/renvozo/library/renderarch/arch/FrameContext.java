package com.renvozo.library.renderarch.arch;

/**
 * The per-frame detection result: data holds what the detection nodes produced
 * (a Detector.ResultExtras) and travels with the frame to rendering and dispatch.
 */
public class FrameContext {
    /**
     * Null until set; readers cast it to the type they expect.
     */
    public Object data;
}
