/*
 * Null-tolerant CharSequence checks: null counts as empty, equality goes to the platform
 * TextUtils, and containment is tested on the text's String form.
 */
package com.telvovia.commonlib.utils;

/**
 * Null-safe text helpers.
 */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    /**
     * False when either side is null.
     */
    public static boolean contains(CharSequence text, CharSequence part) {
        // toString lets any CharSequence, not only String, use String.contains.
        return text != null && part != null && text.toString().contains(part);
    }
}
