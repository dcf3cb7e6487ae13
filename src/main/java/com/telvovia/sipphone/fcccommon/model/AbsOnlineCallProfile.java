/*
 * Serializable base for online call profiles that picks the active country profile and derives the
 * conference phone number and the country text from it. getPhoneNumber and getCountry both go
 * through getCountryProfile, so both follow mActiveCountryId when it is set.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.text.TextUtils;

public abstract class AbsOnlineCallProfile extends CallProfile {
    private static final String ISO_DELIMITER = ":";
    private static final long serialVersionUID = -4140878909649764743L;

    public String mOnlineId;
    public String mName;
    public String mEmail;
    public Countries mCountries;
    public CountryProfile mCountryProfile;
    public String mActiveCountryId;
    public long mSignupTime;
    public String mCustomerServiceNumber;
    public int mCallingPrivacy;
    public String mLanguageId;
    public String mLanguage;


    public CountryProfile getCountryProfile() {
        CountryProfile profile = mCountryProfile;
        // The stored mCountryProfile is used unless there is an active id and a country list, and
        // the stored profile is missing or has a different id. In that case the first list entry
        // whose id matches is used. If none matches, the stored profile (possibly null) is
        // returned.
        if(!TextUtils.isEmpty(mActiveCountryId) && mCountries != null && (mCountryProfile == null || !TextUtils.equals(mActiveCountryId, mCountryProfile.mCountryId))) {
            for(CountryProfile countryProfile:mCountries.mCountryProfiles) {
                if(TextUtils.equals(mActiveCountryId, countryProfile.mCountryId)) {
                    profile = countryProfile;
                    break;
                }
            }
        }
        return profile;
    }

    public String getPhoneNumber() {
        final CountryProfile countryProfile = getCountryProfile();
        if(countryProfile != null) {
            return countryProfile.mConferenceNumber;
        }
        return null;
    }

    public String getCountry() {
        String countryName = null;
        final CountryProfile countryProfile = getCountryProfile();
        if (countryProfile != null) {
            final String countryId = countryProfile.mCountryId;
            if (!TextUtils.isEmpty(countryId)) {
                countryName = countryId;
                // Keeps only the text after the first colon, so "abc:xy" yields "xy". An id with
                // no colon is returned whole.
                final int idx = countryId.indexOf(ISO_DELIMITER);
                if (idx >= 0) {
                    countryName = countryId.substring(idx + ISO_DELIMITER.length());
                }
            }
        }
        return countryName;
    }
}
