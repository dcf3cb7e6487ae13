package com.telvovia.commonlib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Mobile country and network codes of the network the device is registered on.
 */
public final class TelephonyUtils {
    private static final int MCC_LENGTH = 3;

    private TelephonyUtils() {
    }

    /**
     * The first 3 digits of the network operator, "" when unavailable.
     */
    public static String getMCC(Context context) {
        final String operator = getNetworkOperator(context);
        return operator.length() >= MCC_LENGTH ? operator.substring(0, MCC_LENGTH) : "";
    }

    /**
     * The digits after the MCC, "" when unavailable.
     */
    public static String getMNC(Context context) {
        final String operator = getNetworkOperator(context);
        return operator.length() > MCC_LENGTH ? operator.substring(MCC_LENGTH) : "";
    }

    private static String getNetworkOperator(Context context) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }
}
