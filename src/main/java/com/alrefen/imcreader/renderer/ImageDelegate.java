package com.alrefen.imcreader.renderer;

/**
 * Told by an HQImageView once its high-res image is on screen, so the page view can hide the
 * low-res image underneath. The position is the stack position of the rendered page.
 */
public interface ImageDelegate {

    void imageLoaded(int position);
}
