/*
 * setCanRefresh maps straight onto setEnabled, and a disabled SwipeRefreshLayout ignores the
 * pull-down gesture.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout whose pull-to-refresh gesture can be turned on and off.
 */
public class ExSwipeRefreshLayout extends SwipeRefreshLayout {

    public ExSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanRefresh(boolean canRefresh) {
        setEnabled(canRefresh);
    }
}
