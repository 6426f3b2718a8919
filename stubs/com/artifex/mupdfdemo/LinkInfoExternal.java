// Stand-in for MuPDF's com.artifex.mupdfdemo.LinkInfoExternal (the MuPDF Android library is not
// served here): a link area that leads to a URL.
package com.artifex.mupdfdemo;

public class LinkInfoExternal extends LinkInfo {

    final public String url;

    public LinkInfoExternal(float l, float t, float r, float b, String u) {
        super(l, t, r, b);
        url = u;
    }
}
