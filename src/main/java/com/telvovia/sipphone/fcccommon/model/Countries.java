/*
 * Serializable holder for the country profiles that online profiles search by country id.
 */
package com.telvovia.sipphone.fcccommon.model;

import java.io.Serializable;
import java.util.List;

public class Countries implements Serializable {
    private static final long serialVersionUID = -4868105730915061936L;

    public List<CountryProfile> mCountryProfiles;
}
