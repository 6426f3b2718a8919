// Stand-in for MuPDF's com.artifex.mupdfdemo.LinkInfo (the MuPDF Android library is not served
// here): a link area on a page, as its rectangle (left, top, right, bottom) in page units.
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfo {

    final public RectF rect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }
}
