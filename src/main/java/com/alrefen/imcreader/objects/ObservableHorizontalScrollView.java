/*
 * Passes each scroll change of a horizontal scroll view on to one listener. The view scrolls as
 * usual, then calls the listener with itself and the new and old offsets.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.alrefen.imcreader.renderer.ScrollViewListener;

/**
 * A HorizontalScrollView that reports every scroll change to its listener (the gallery uses it to
 * load the images that come into view).
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * One listener at a time: setting another replaces it. While none is set, scroll changes are
     * simply not reported.
     */
    private ScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Without this check a view used before setScrollViewListener would throw on its first
        // scroll.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
