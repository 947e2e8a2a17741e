package com.tellefen.android.wgt.floatingview;

public interface FloatingViewListener {
    /**
     * The floating view is gone from the screen.
     */
    void onFinishFloatingView();
}
