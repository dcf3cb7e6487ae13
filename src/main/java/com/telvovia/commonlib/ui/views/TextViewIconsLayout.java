package com.telvovia.commonlib.ui.views;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.util.List;

/**
 * Where a text view's icons go and which one a touch hits. Icons sit on the left or the right
 * of the text, as compound drawables; the first icon of a side is the one shown there.
 */
public final class TextViewIconsLayout {
    public static final int POSITION_LEFT = 0;
    public static final int POSITION_RIGHT = 1;

    private TextViewIconsLayout() {
    }

    /**
     * The first icon at position, or null.
     */
    public static Icon findIcon(List<Icon> icons, int position) {
        for (final Icon icon : icons) {
            if (icon.getPosition() == position) {
                return icon;
            }
        }
        return null;
    }

    /**
     * The shown icon whose side of the view (drawable and padding, full height) contains x,
     * or null.
     */
    public static Icon findIconAt(TextView view, List<Icon> icons, float x) {
        if (x < view.getCompoundPaddingLeft()) {
            return findIcon(icons, POSITION_LEFT);
        }
        if (x >= view.getWidth() - view.getCompoundPaddingRight()) {
            return findIcon(icons, POSITION_RIGHT);
        }
        return null;
    }

    public static class Icon {
        private final int mId;
        private final int mPosition;
        private final Drawable mDrawable;

        /**
         * position is POSITION_LEFT or POSITION_RIGHT.
         */
        public Icon(int id, int position, Drawable drawable) {
            mId = id;
            mPosition = position;
            mDrawable = drawable;
        }

        public int getId() {
            return mId;
        }

        public int getPosition() {
            return mPosition;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }
}
