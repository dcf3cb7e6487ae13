package com.telvovia.commonlib.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's own dialogs: a plain Dialog without a title, whose subclasses set their
 * content view in onCreate.
 */
public abstract class AbsAlertDialog extends Dialog {
    /**
     * A theme of 0 takes the context theme's dialogTheme.
     */
    public AbsAlertDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
