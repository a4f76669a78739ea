/*
 * Adds nothing to FrameLayout beyond a constructor that takes only a Context, so it is built in
 * code.
 */
package com.valdavio.littleant.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The FrameLayout that holds a page's content.
 */
public class ShadowFrameLayout extends FrameLayout {

    public ShadowFrameLayout(Context context) {
        super(context);
    }
}
