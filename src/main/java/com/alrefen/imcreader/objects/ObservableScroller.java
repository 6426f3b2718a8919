/*
 * Passes each scroll change of a vertical scroll view on to a listener, after the view's usual
 * handling, through its own nested callback interface.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical ScrollView that reports every scroll change to its listener.
 */
public class ObservableScroller extends ScrollView {

    /**
     * Gets the scroller itself and the new and old x and y offsets in pixels, so one listener can
     * serve several scrollers.
     */
    public interface OnScrollViewListener {
        void onScrollerChanged(ObservableScroller scrollView, int x, int y, int oldX, int oldY);
    }

    private OnScrollViewListener onScrollViewListener = null;

    public ObservableScroller(Context context) {
        super(context);
    }

    public ObservableScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null turns reporting off.
     */
    public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
        this.onScrollViewListener = onScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollViewListener != null) {
            onScrollViewListener.onScrollerChanged(this, x, y, oldX, oldY);
        }
    }
}
