package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Version {
    private Version() {
    }

    /**
     * The manifest's versionName, or null when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
