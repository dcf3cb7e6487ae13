package com.telvovia.commonlib.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Country calling codes and the main country libphonenumber gives for each.
 */
public final class CallingCodes {
    private CallingCodes() {
    }

    /**
     * The entry for a calling code, or null when no country uses it (unknown or non-geographic
     * codes such as 800).
     */
    public static Entry getEntry(int callingCode) {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final String region = util.getRegionCodeForCountryCode(callingCode);
        if (!util.getSupportedRegions().contains(region)) {
            return null;
        }
        return new Entry(callingCode, region);
    }

    public static class Entry {
        private final int mCallingCode;
        private final String mCountryCodeIso2;

        public Entry(int callingCode, String countryCodeIso2) {
            mCallingCode = callingCode;
            mCountryCodeIso2 = countryCodeIso2;
        }

        public int getCallingCode() {
            return mCallingCode;
        }

        /**
         * ISO 3166-1 alpha-2 code, upper case (e.g. "US").
         */
        public String getCountryCodeIso2() {
            return mCountryCodeIso2;
        }
    }
}
