package com.tellefen.android.wgt.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows views in overlay windows above other apps (needs the overlay permission).
 */
public class FloatingViewManager {
    private final WindowManager windowManager;
    private final FloatingViewListener listener;
    private final List<View> floatingViews = new ArrayList<>();

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.listener = listener;
    }

    /**
     * Where a view first appears (px from the top left), and how far past a screen edge it may
     * sit (negative keeps it inside).
     */
    public static class Configs {
        public int floatingViewX;
        public int floatingViewY;
        public int overMargin;
    }

    public void addFloatingView(View view, Configs configs) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = Math.max(configs.floatingViewX, -configs.overMargin);
        params.y = Math.max(configs.floatingViewY, -configs.overMargin);
        windowManager.addView(view, params);
        floatingViews.add(view);
    }

    /**
     * Removes every floating view; the listener hears that they are gone.
     */
    public void removeAllFloatingView() {
        for (View view : floatingViews) {
            windowManager.removeView(view);
        }
        boolean hadViews = !floatingViews.isEmpty();
        floatingViews.clear();
        if (hadViews) {
            listener.onFinishFloatingView();
        }
    }
}
