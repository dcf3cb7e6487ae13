/*
 * Reads device traits from a Context: whether the screen is tablet sized and whether the device
 * reports telephony.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Hardware {
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private Hardware() {
    }

    /**
     * A tablet is a device whose smallest width is at least 600dp.
     */
    public static boolean isTabletFormFactor(Context context) {
        // The smallest width does not change with rotation, so a 411dp phone gives false and an
        // 800dp tablet gives true in either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
