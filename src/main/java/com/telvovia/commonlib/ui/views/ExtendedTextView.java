package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.commonlib.utils.TextUtils;

/**
 * TextView with a font from the app's assets (the fontFamilyPath attribute or
 * setFontFamilyPath) and compound drawables that can follow the line height.
 */
public class ExtendedTextView extends TextView {
    private boolean mDrawablesAutoScaleEnabled;

    public ExtendedTextView(Context context) {
        super(context);
    }

    public ExtendedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final String fontFamilyPath = ExtendedViewsHelper.getFontFamilyPath(getContext(), attrs);
        if (!TextUtils.isEmpty(fontFamilyPath)) {
            setFontFamilyPath(fontFamilyPath);
        }
    }

    /**
     * Uses the font file at assetPath in the app's assets, keeping the current style.
     */
    public void setFontFamilyPath(String assetPath) {
        final Typeface current = getTypeface();
        setTypeface(ExtendedViewsHelper.getTypeface(getContext(), assetPath), current != null ? current.getStyle() : Typeface.NORMAL);
        if (mDrawablesAutoScaleEnabled) {
            ExtendedViewsHelper.refreshDrawables(this, false);
        }
    }

    /**
     * When on, compound drawables are sized to the line height; turning it off restores their
     * intrinsic size.
     */
    public void setDrawablesAutoScaleEnabled(boolean enabled) {
        if (mDrawablesAutoScaleEnabled != enabled) {
            mDrawablesAutoScaleEnabled = enabled;
            ExtendedViewsHelper.refreshDrawables(this, !enabled);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (mDrawablesAutoScaleEnabled) {
            ExtendedViewsHelper.scaleToLineHeight(this, left, top, right, bottom);
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        if (mDrawablesAutoScaleEnabled) {
            ExtendedViewsHelper.scaleToLineHeight(this, start, top, end, bottom);
        }
        super.setCompoundDrawablesRelative(start, top, end, bottom);
    }
}
