package com.alrefen.imcreader.renderer.objects;

/**
 * Receives the event actions (onTap / onLoad) fired by interactive objects. The page view that
 * holds the objects implements it and shows or hides objects and groups, or runs URIs.
 */
public interface ObjectDelegate {

    void processEventAction(EventAction eventAction);
}
