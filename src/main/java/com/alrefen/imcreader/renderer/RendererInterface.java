package com.alrefen.imcreader.renderer;

/**
 * Navigation the renderer offers to the issue and its links.
 */
public interface RendererInterface {

    /**
     * Goes to a page given in portrait numbering (stack index).
     */
    void goToPage(int page);

    /**
     * Opens a link: mail, store, buysubscription://, showinternal:// or a web page.
     */
    void goToLink(String url);

    void goToEmailClient(String emailAddress);
}
