package com.telvovia.commonlib.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Window helpers for activities and dialogs.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * Sizes a window relative to the display: its width is width times the display width, and
     * height is the largest share of the display height it may take. A window whose content
     * fits keeps wrap_content height (so it follows later content changes); taller content is
     * cut to that share.
     */
    public static void setWindowRelativeWidth(Context context, Window window, float width, float height) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int windowWidth = Math.round(metrics.widthPixels * width);
        final int maxHeight = Math.round(metrics.heightPixels * height);
        final View decorView = window.getDecorView();
        decorView.measure(View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        window.setLayout(windowWidth,
                decorView.getMeasuredHeight() < maxHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : maxHeight);
    }
}
