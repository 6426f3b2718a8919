package com.alrefen.imcreader.renderer.pageviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

import java.util.HashMap;

/**
 * The custom interface a page asks for (the page's showCI): an HTML page of the issue, named by
 * the manifest's customInterface map ({"name": {"path": "..."}}), laid transparently over the
 * pages. Touches on its visible parts go to it; touches on its clear parts go through to the
 * page below. Links it opens, other than the issue's own files, run as URI actions.
 */
public class CustomInterfaceView extends RelativeLayout {

    private WebView webView;

    public CustomInterfaceView(Context context) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the interface with this id. A null or unknown id, or a missing file, shows nothing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupViewWithId(String interfaceId) {
        removeAllViews();
        webView = null;

        String path = getInterfacePath(interfaceId);
        if (path == null || !FileHelper.fileExists(path)) {
            return;
        }

        webView = new WebView(getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The interface's own pages load in place; anything else is an action.
                if (url.startsWith("file://")) {
                    return false;
                }
                if (getContext() instanceof RendererActivity) {
                    URIHelper.getInstance().processURIStream(url, (RendererActivity) getContext());
                }
                return true;
            }
        });

        addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl("file://" + path);
    }

    private String getInterfacePath(String interfaceId) {
        if (interfaceId == null || interfaceId.isEmpty() || IssuePDF.getInstance() == null) {
            return null;
        }

        Issue issue = IssuePDF.getInstance().getIssue();
        if (issue == null) {
            return null;
        }

        HashMap<String, String> customInterfaces = issue.getCustomInterfaces();
        if (customInterfaces == null || customInterfaces.get(interfaceId) == null) {
            return null;
        }

        return FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), MainActivity.proofingEnabled)
                + ("/" + customInterfaces.get(interfaceId)).replace("//", "/");
    }

    /**
     * A gesture that starts on a clear part of the interface is left to the page below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (webView == null || !isOpaqueAt((int) event.getX(), (int) event.getY()))) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Draws the single pixel under the touch to see whether the interface shows anything there.
     */
    private boolean isOpaqueAt(int x, int y) {
        int viewX = x - webView.getLeft();
        int viewY = y - webView.getTop();
        if (viewX < 0 || viewY < 0 || viewX >= webView.getWidth() || viewY >= webView.getHeight()) {
            return false;
        }

        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixel);
        // As the parent would draw it: the view's content, scrolled, with the touched pixel at 0,0.
        canvas.translate(-(viewX + webView.getScrollX()), -(viewY + webView.getScrollY()));
        webView.draw(canvas);
        boolean opaque = Color.alpha(pixel.getPixel(0, 0)) != 0;
        pixel.recycle();
        return opaque;
    }
}
