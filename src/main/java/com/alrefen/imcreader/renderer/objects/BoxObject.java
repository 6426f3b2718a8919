package com.alrefen.imcreader.renderer.objects;

import android.content.Context;

/**
 * A plain box ("type": "box"): an interactive object with no content of its own. What it shows
 * is the standard object background (backgroundColor / backgroundAlpha, border and corner radius,
 * drawn by ObjectView), and like every object it can hold contents and run onTap / onLoad actions.
 */
public class BoxObject extends InteractiveObject {

    public BoxObject(Context ctx) {
        super(ctx);
    }
}
