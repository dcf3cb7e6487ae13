/*
 * Serializable per-country dial-in data; its id is matched against the active id, and its
 * conference number serves as the phone number.
 */
package com.telvovia.sipphone.fcccommon.model;

import java.io.Serializable;

public class CountryProfile implements Serializable {
    private static final long serialVersionUID = 3063993241816472275L;

    public String mCountryId;
    public String mCountry;
    public String mConferenceNumber;
    public String mPlaybackNumber;
    public String mDisplayConferenceNumber;
    public String mDisplayPlaybackNumber;
}
