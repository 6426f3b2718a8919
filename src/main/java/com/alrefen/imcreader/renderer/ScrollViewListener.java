package com.alrefen.imcreader.renderer;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

/**
 * Told by an ObservableHorizontalScrollView each time it scrolls.
 */
public interface ScrollViewListener {

    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
}
