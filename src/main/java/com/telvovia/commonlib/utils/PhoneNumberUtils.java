package com.telvovia.commonlib.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone number formatting and calling code lookup over libphonenumber.
 */
public final class PhoneNumberUtils {
    private static final String PLUS = "+";
    private static final String INTERNATIONAL_PREFIX = "00";

    private PhoneNumberUtils() {
    }

    /**
     * completeIntNumber false: the number is a national number of countryIso (ISO 3166-1
     * alpha-2, any case) and is formatted in that country's NATIONAL format ("(201) 555-0123").
     * true: the number is complete with its calling code (leading "+", "00" or just the calling
     * code's digits) and is formatted in INTERNATIONAL format ("+1 201-555-0123"). A number that
     * cannot be parsed comes back as given.
     */
    public static String format(String number, String countryIso, boolean completeIntNumber) {
        if (number == null) {
            return null;
        }
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            if (completeIntNumber) {
                final Phonenumber.PhoneNumber parsed = util.parse(toInternational(number), null);
                return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
            final String region = countryIso != null ? countryIso.toUpperCase(Locale.ROOT) : null;
            final Phonenumber.PhoneNumber parsed = util.parse(number, region);
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException ex) {
            return number;
        }
    }

    /**
     * The calling code entry of an international number (leading "+" or "00"), or null when the
     * number is not international, cannot be parsed or its code names no country.
     */
    public static CallingCodes.Entry extractCallingCodeEntry(String number) {
        if (number == null) {
            return null;
        }
        final String trimmed = number.trim();
        if (!trimmed.startsWith(PLUS) && !trimmed.startsWith(INTERNATIONAL_PREFIX)) {
            return null;
        }
        try {
            final Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(toInternational(trimmed), null);
            return CallingCodes.getEntry(parsed.getCountryCode());
        } catch (NumberParseException ex) {
            return null;
        }
    }

    /**
     * "+..." stays, "00..." becomes "+...", anything else gets a leading "+".
     */
    private static String toInternational(String number) {
        final String trimmed = number.trim();
        if (trimmed.startsWith(PLUS)) {
            return trimmed;
        }
        if (trimmed.startsWith(INTERNATIONAL_PREFIX)) {
            return PLUS + trimmed.substring(INTERNATIONAL_PREFIX.length());
        }
        return PLUS + trimmed;
    }
}
