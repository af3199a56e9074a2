/*
 * FrameLayout whose dispatchKeyEvent first offers each key event to one optional listener. If the
 * listener returns true the event stops there; otherwise normal dispatch to the children runs.
 */
package com.zenretia.snapon.main.service.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Base layout of the keyboard overlay: a listener sees each key event dispatched to it first and
 * may consume it.
 */
public class KeyboardLayout extends FrameLayout {

    /**
     * Return true to consume the event, so the children never receive it.
     */
    public interface OnDispatchedKeyEventListener {
        boolean onDispatchedKeyEvent(KeyEvent event);
    }

    /**
     * Holds only one listener: a later set replaces the earlier one, and null removes it.
     */
    private OnDispatchedKeyEventListener keyEventListener;

    public KeyboardLayout(Context context) {
        super(context);
    }

    /**
     * The constructors let the view be created in code or inflated from XML, with or without a
     * default style attribute.
     */
    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDispatchedKeyEventListener(OnDispatchedKeyEventListener listener) {
        keyEventListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventListener != null && keyEventListener.onDispatchedKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
