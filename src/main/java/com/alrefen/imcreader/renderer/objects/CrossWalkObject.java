package com.alrefen.imcreader.renderer.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

/**
 * The in-app game widget ("inappgame" / "htmlwidget" with isEjecta 1): the game's local HTML page
 * (path, relative to the issue folder) runs in a WebView that fills the object, with scripts,
 * storage and media allowed, and the game gets every touch on it.
 */
public class CrossWalkObject extends InteractiveObject {

    private WebView webView;
    private String path;

    public CrossWalkObject(Context ctx) {
        super(ctx);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        if (objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            path = "file://" + FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled) + ("/" + objectJson.get("path").getAsString()).replace("//", "/");
            path = URIHelper.getInstance().decodeURIPath(path);

            webView = new WebView(getContext());
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            webView.setPadding(0, 0, 0, 0);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            addView(webView);
            webView.loadUrl(path);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The game handles its own gestures, so the page must not take them over.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void removeAllViews() {
        // The WebView is detached first, then destroyed.
        WebView oldWebView = webView;
        webView = null;
        super.removeAllViews();
        if (oldWebView != null) {
            oldWebView.stopLoading();
            oldWebView.destroy();
        }
    }
}
