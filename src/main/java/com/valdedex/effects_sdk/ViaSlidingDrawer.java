package com.valdedex.effects_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The tray that shows one pack's row (R.id.content) in place of the tab rows. Opening and
 * closing only tell the listeners; they make the visibility changes.
 */
class ViaSlidingDrawer extends LinearLayout {

    interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    /**
     * One listener of each kind; setting another one replaces the previous listener.
     */
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;

    /**
     * The (Context, AttributeSet) constructor allows the drawer to be inflated from layout XML.
     */
    public ViaSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public void open() {
        // With no listener set, open does nothing at all; the same holds for close.
        if (openListener != null) {
            openListener.onDrawerOpened();
        }
    }

    public void close() {
        if (closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }
}
