package com.alrefen.imcreader.renderer;

/**
 * Told by a page's interactive container when its interactive layer (high-res image, objects and
 * custom interface) is to be shown or hidden.
 */
public interface ClickDelegate {

    void showInteractiveLayer();

    void hideInteractiveLayer();
}
