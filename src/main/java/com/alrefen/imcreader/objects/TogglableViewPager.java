package com.alrefen.imcreader.objects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off. With paging disabled the pager ignores touches, so
 * pages change only through setCurrentItem, while its pages still get their own touches.
 */
public class TogglableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public TogglableViewPager(Context context) {
        super(context);
    }

    public TogglableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
