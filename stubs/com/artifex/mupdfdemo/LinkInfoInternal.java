// Stand-in for MuPDF's com.artifex.mupdfdemo.LinkInfoInternal (the MuPDF Android library is not
// served here): a link area that leads to a page of the same document.
package com.artifex.mupdfdemo;

public class LinkInfoInternal extends LinkInfo {

    final public int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int p) {
        super(l, t, r, b);
        pageNumber = p;
    }
}
