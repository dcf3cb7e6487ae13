package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.telvovia.commonlib.utils.TextUtils;

import java.util.ArrayList;

/**
 * EditText with the font and drawable scaling of ExtendedTextView, plus icons: subclasses name
 * them in doUpdateIcons, they are shown as the left/right compound drawables (in place of the
 * view's own ones while shown), refreshed on text and focus changes, and a tap on one calls
 * onIconClick.
 */
public class ExtendedEditText extends EditText {
    private final ArrayList<TextViewIconsLayout.Icon> mIcons = new ArrayList<>();
    /**
     * The icon drawables shown and the view's own drawables they cover, left and right.
     */
    private final Drawable[] mIconDrawables = new Drawable[2];
    private final Drawable[] mOwnDrawables = new Drawable[2];
    private boolean mDrawablesAutoScaleEnabled;
    private boolean mIconTouched;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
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
     * When on, compound drawables (icons too) are sized to the line height; turning it off
     * restores their intrinsic size.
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

    //
    // Icons
    //

    /**
     * Asks doUpdateIcons for the icons and shows the first of each side.
     */
    public void updateIcons() {
        mIcons.clear();
        doUpdateIcons(mIcons);
        final Drawable[] current = getCompoundDrawables();
        final Drawable[] shown = new Drawable[2];
        for (int side = 0; side < 2; side++) {
            final Drawable drawable = current[side * 2];
            // Anything but the icon drawable we put there is the view's own.
            if (drawable == null || drawable != mIconDrawables[side]) {
                mOwnDrawables[side] = drawable;
            }
            final TextViewIconsLayout.Icon icon = TextViewIconsLayout.findIcon(mIcons, side);
            mIconDrawables[side] = (icon != null) ? icon.getDrawable() : null;
            // Scaled icons get their bounds in setCompoundDrawables; unscaled ones need theirs.
            if (mIconDrawables[side] != null && !mDrawablesAutoScaleEnabled) {
                mIconDrawables[side].setBounds(0, 0, mIconDrawables[side].getIntrinsicWidth(),
                        mIconDrawables[side].getIntrinsicHeight());
            }
            shown[side] = (icon != null) ? icon.getDrawable() : mOwnDrawables[side];
        }
        if (shown[0] != current[0] || shown[1] != current[2]) {
            setCompoundDrawables(shown[0], current[1], shown[1], current[3]);
        }
    }

    /**
     * Adds the icons to show now; the base has none.
     */
    protected void doUpdateIcons(ArrayList<TextViewIconsLayout.Icon> icons) {
    }

    /**
     * Called when an icon is tapped.
     */
    protected void onIconClick(int iconId) {
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // mIcons is still null while TextView's constructor sets the first text.
        if (mIcons != null) {
            updateIcons();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateIcons();
    }

    /**
     * A gesture that starts on an icon is kept from the text field; its ACTION_UP on an icon
     * clicks it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final TextViewIconsLayout.Icon icon = TextViewIconsLayout.findIconAt(this, mIcons, event.getX());
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIconTouched = (icon != null);
        }
        if (action == MotionEvent.ACTION_UP && icon != null) {
            onIconClick(icon.getId());
        }
        if (mIconTouched) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mIconTouched = false;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
