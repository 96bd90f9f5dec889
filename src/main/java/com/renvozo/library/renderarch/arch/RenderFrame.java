package com.renvozo.library.renderarch.arch;

/**
 * The drawing tools a frame's output receivers draw with, owned by the render thread.
 */
public class RenderFrame {
    private final TextureDrawer drawer = new TextureDrawer();
    /**
     * A second drawer for overlays; it builds its own programs.
     */
    private final TextureDrawer overlayDrawer = new TextureDrawer();

    public TextureDrawer getDrawer() {
        return drawer;
    }

    /**
     * Drawer for what is blended over the frame, such as a watermark.
     */
    public TextureDrawer getOverlayDrawer() {
        return overlayDrawer;
    }

    /**
     * Call on the GL context where the drawers' programs were built.
     */
    public void release() {
        drawer.release();
        overlayDrawer.release();
    }
}
