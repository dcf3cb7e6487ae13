package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Reads single values of a styleable from a view's XML attributes. With no attributes (a view
 * made in code) the default applies.
 */
public final class ResourcesUtils {
    private ResourcesUtils() {
    }

    /**
     * The string at index of styleable, or null when it is not set.
     */
    public static String getStringFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index) {
        if (attrs == null) {
            return null;
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable);
        try {
            return typedArray.getString(index);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * The resource id referenced at index of styleable, or defaultResId when it is not set.
     */
    public static int getResourceRefFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index,
            int defaultResId) {
        if (attrs == null) {
            return defaultResId;
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable);
        try {
            return typedArray.getResourceId(index, defaultResId);
        } finally {
            typedArray.recycle();
        }
    }

    public static boolean getBooleanFromAttributes(Context context, AttributeSet attrs, int[] styleable, int index,
            boolean defaultValue) {
        if (attrs == null) {
            return defaultValue;
        }
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable);
        try {
            return typedArray.getBoolean(index, defaultValue);
        } finally {
            typedArray.recycle();
        }
    }
}
