package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.commonlib.utils.ResourcesUtils;

import java.util.HashMap;

/**
 * What ExtendedTextView and ExtendedEditText share: asset fonts, the font path attribute and
 * drawable scaling.
 */
final class ExtendedViewsHelper {
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    private ExtendedViewsHelper() {
    }

    /**
     * The typeface of an asset font file, loaded once per path.
     */
    static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = sTypefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            sTypefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    /**
     * The app's fontFamilyPath attribute, looked up by name because the attribute is declared
     * in the app's resources; null when not set.
     */
    static String getFontFamilyPath(Context context, AttributeSet attrs) {
        final int attrId = context.getResources().getIdentifier("fontFamilyPath", "attr", context.getPackageName());
        if (attrId == 0) {
            return null;
        }
        return ResourcesUtils.getStringFromAttributes(context, attrs, new int[] {attrId}, 0);
    }

    /**
     * Sets the bounds of each drawable to the line height, keeping its aspect ratio (square when
     * it has no intrinsic size).
     */
    static void scaleToLineHeight(TextView view, Drawable... drawables) {
        final int height = view.getLineHeight();
        for (final Drawable drawable : drawables) {
            if (drawable != null) {
                final int intrinsicWidth = drawable.getIntrinsicWidth();
                final int intrinsicHeight = drawable.getIntrinsicHeight();
                final int width = (intrinsicWidth > 0 && intrinsicHeight > 0)
                        ? Math.round((float) intrinsicWidth * height / intrinsicHeight) : height;
                drawable.setBounds(0, 0, width, height);
            }
        }
    }

    /**
     * Sets the view's compound drawables again, relative ones if it has any: through the
     * view's setters (which scale them when auto-scale is on), or at their intrinsic size.
     */
    static void refreshDrawables(TextView view, boolean intrinsicBounds) {
        final Drawable[] relative = view.getCompoundDrawablesRelative();
        if (relative[0] != null || relative[2] != null) {
            if (intrinsicBounds) {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(relative[0], relative[1], relative[2], relative[3]);
            } else {
                view.setCompoundDrawablesRelative(relative[0], relative[1], relative[2], relative[3]);
            }
        } else {
            final Drawable[] absolute = view.getCompoundDrawables();
            if (intrinsicBounds) {
                view.setCompoundDrawablesWithIntrinsicBounds(absolute[0], absolute[1], absolute[2], absolute[3]);
            } else {
                view.setCompoundDrawables(absolute[0], absolute[1], absolute[2], absolute[3]);
            }
        }
    }
}
