/*
 * Call profile for a plain dial-in number and guest access code, with no online account data.
 */
package com.telvovia.sipphone.fcccommon.model;

import com.telvovia.commonlib.utils.CallingCodes;
import com.telvovia.commonlib.utils.PhoneNumberUtils;

public class LocalCallProfile extends CallProfile {
    private static final long serialVersionUID = -7287139594325343744L;

    public String mDialInPhoneNumber;
    public String mGuestAccessCode;

    public String getCountry() {
        String country = null;
        // The country comes from the calling-code entry matched at the start of the dial-in
        // number. The result is null when no entry is found.
        final CallingCodes.Entry entry = PhoneNumberUtils.extractCallingCodeEntry(mDialInPhoneNumber);
        if (entry != null) {
            country = entry.getCountryCodeIso2();
        }
        return country;
    }
}
