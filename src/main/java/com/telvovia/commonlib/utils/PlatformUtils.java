package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlatformUtils {
    /**
     * The platform name the server API expects from this app.
     */
    private static final String PLATFORM_NAME = "android";

    private PlatformUtils() {
    }

    public static String getPlatformName() {
        return PLATFORM_NAME;
    }

    /**
     * True when some app handles ACTION_DIAL with a tel: Uri. From API 30 the manifest must
     * declare that intent in its queries for other apps to be visible.
     */
    public static boolean isTelephonyAppInstalled(Context context) {
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }
}
