package com.telvovia.commonlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public final class KeyboardUtils {
    private KeyboardUtils() {
    }

    /**
     * Hides the keyboard of the activity behind the context (a dialog's context wraps its
     * activity): the window of its focused view, or of its decor view when nothing has focus.
     * A context without an activity has no window, so nothing is hidden.
     */
    public static void hideSoftKeyboard(Context context) {
        Context base = context;
        while (!(base instanceof Activity) && (base instanceof ContextWrapper)) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (!(base instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) base;
        final View focusedView = activity.getCurrentFocus();
        final View view = (focusedView != null) ? focusedView : activity.getWindow().getDecorView();
        final InputMethodManager inputMethodManager = context.getSystemService(InputMethodManager.class);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the keyboard for it.
     */
    public static void showSoftKeyboard(View view) {
        view.requestFocus();
        final InputMethodManager inputMethodManager = view.getContext().getSystemService(InputMethodManager.class);
        inputMethodManager.showSoftInput(view, 0);
    }
}
