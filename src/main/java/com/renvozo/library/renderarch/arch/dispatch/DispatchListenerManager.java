package com.renvozo.library.renderarch.arch.dispatch;

import android.support.annotation.NonNull;

import com.renvozo.library.renderarch.arch.RenderFrame;
import com.renvozo.library.renderarch.arch.frame.snapshot.RenderSession;
import com.renvozo.library.renderarch.gles.resource.texture.GLTexture;
import com.renvozo.library.renderarch.gles.surface.GlSurface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the listeners that see each dispatched frame on the GL thread, and the render frames whose
 * GL programs it releases on clear.
 */
public class DispatchListenerManager {
    /**
     * Kept in add order and run in that order. Duplicates are skipped, so a listener hears each
     * frame once.
     */
    private final List<FrameListener> frameListeners = new ArrayList<>();
    /**
     * Unlike the other lists, this one can hold a listener twice; it then runs twice per frame.
     */
    private final List<OutputListener> outputListeners = new ArrayList<>();
    private final List<RenderFrame> renderFrames = new ArrayList<>();

    /**
     * Tells every frame listener about the frame, then lets each output listener in turn replace
     * the surface the frame is in; returns the surface after the last of them.
     */
    public GlSurface dispatch(RenderSession session, GlSurface surface, GLTexture texture) {
        // Every frame listener runs before any output listener, so all of them see the texture
        // before it is drawn elsewhere.
        for (int i = 0, size = frameListeners.size(); i < size; i++) {
            frameListeners.get(i).onFrame(session, texture);
        }
        // With no output listeners, the caller's surface comes back unchanged.
        GlSurface result = surface;
        for (int i = 0, size = outputListeners.size(); i < size; i++) {
            // Each output listener gets the surface the previous one returned; only the first gets
            // the caller's.
            result = outputListeners.get(i).onOutput(session, result, texture);
        }
        return result;
    }

    public void addFrameListener(FrameListener listener) {
        if (!frameListeners.contains(listener)) {
            frameListeners.add(listener);
        }
    }

    public void removeFrameListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    public void addRenderFrame(RenderFrame frame) {
        if (!renderFrames.contains(frame)) {
            renderFrames.add(frame);
        }
    }

    public void addOutputListeners(@NonNull OutputListener... listeners) {
        Collections.addAll(outputListeners, listeners);
    }

    /**
     * Drops every listener and releases the render frames' programs; call on the GL thread.
     */
    public void clear() {
        frameListeners.clear();
        outputListeners.clear();
        // Each frame is released once, since addRenderFrame skips duplicates; the list is emptied
        // only after all are released.
        for (int i = 0, size = renderFrames.size(); i < size; i++) {
            renderFrames.get(i).release();
        }
        renderFrames.clear();
    }

    /**
     * Sees each dispatched frame and its texture.
     */
    public interface FrameListener {
        void onFrame(RenderSession session, GLTexture texture);
    }

    /**
     * May draw the frame elsewhere and return the surface that now holds it, or the one given.
     */
    public interface OutputListener {
        GlSurface onOutput(RenderSession session, GlSurface surface, GLTexture texture);
    }
}
