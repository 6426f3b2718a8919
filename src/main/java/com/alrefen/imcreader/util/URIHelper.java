package com.alrefen.imcreader.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.renderer.RendererActivity;

/**
 * Carries out the URIs that page objects hold in their "uriString" actions.
 *
 * A page URI "page://N" goes to the stack whose stack order is N (1-based, as a navigation
 * object's "stackorder"). Any other URI is a link that RendererActivity.processLink opens
 * (mailto:, market://, amzn://, buysubscription://, showinternal:// or a web page). When the
 * parent guard is on, a link waits for the password first.
 */
public class URIHelper {

    private static final String PAGE_SCHEME = "page://";

    private static URIHelper uriHelper;

    public static synchronized URIHelper getInstance() {
        if (uriHelper == null) {
            uriHelper = new URIHelper();
        }
        return uriHelper;
    }

    /**
     * Undoes percent-encoding in a path, e.g. "my%20page.html" becomes "my page.html".
     */
    public String decodeURIPath(String path) {
        if (path == null) {
            return null;
        }
        return Uri.decode(path);
    }

    /**
     * Runs a URI from an object's action on the reader's current issue.
     */
    public void processURIStream(String uri, RendererActivity rendererActivity) {
        if (uri == null || uri.trim().isEmpty() || rendererActivity == null) {
            return;
        }
        uri = uri.trim();

        if (!isPageURI(uri) && RendererActivity.parentGuardEnabled && rendererActivity.getParentGuard() != null) {
            Bundle args = new Bundle();
            args.putSerializable(ParentGuard.ACTION, ParentGuard.Action.URI);
            args.putString(ParentGuard.URI_STRING, uri);
            rendererActivity.getParentGuard().checkForCorrectPassword(args);
        } else {
            goToPage(rendererActivity, uri);
        }
    }

    /**
     * Goes to the page a page URI names, or opens any other URI as a link. Only the reader can do
     * either.
     */
    public void goToPage(Activity activity, String uri) {
        if (!(activity instanceof RendererActivity) || uri == null) {
            return;
        }
        RendererActivity rendererActivity = (RendererActivity) activity;

        if (isPageURI(uri)) {
            int page = getPageFromURI(uri);
            if (page >= 0) {
                rendererActivity.goToPage(page);
            }
        } else {
            rendererActivity.processLink(uri);
        }
    }

    private boolean isPageURI(String uri) {
        return uri.toLowerCase().startsWith(PAGE_SCHEME);
    }

    /**
     * The 0-based portrait page of "page://N", or -1 when N is not a number.
     */
    private int getPageFromURI(String uri) {
        String number = uri.substring(PAGE_SCHEME.length());
        int slash = number.indexOf('/');
        if (slash >= 0) {
            number = number.substring(0, slash);
        }
        try {
            return Integer.parseInt(decodeURIPath(number).trim()) - 1;
        } catch (NumberFormatException e) {
            Log.v("IMCReader", "URIHelper: no page number in " + uri);
            return -1;
        }
    }
}
