/*
 * Checks that a calling-code entry, with its ISO region, is found only for numbers written
 * internationally with "+" or "00".
 */
package com.telvovia.commonlib.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNumberUtilsTest {
    private fun region(number: String?) = PhoneNumberUtils.extractCallingCodeEntry(number)?.countryCodeIso2

    @Test
    fun callingCodeOfInternationalNumbersOnly() {
        assertEquals(44, PhoneNumberUtils.extractCallingCodeEntry(" +44 20 7946 0018")!!.callingCode)
        assertEquals("GB", region(" +44 20 7946 0018"))
        // A "00" prefix counts like "+".
        assertEquals("DE", region("004930123456"))
        assertEquals("US", region("+1 201 555 0123"))
        assertEquals("RU", region("+7 495 123 4567"))
        // A code with no single region yields null, as does an unassigned one.
        assertNull(region("+800 1234 5678"))
        assertNull(region("+999 123456"))
        // Without an international prefix, or with nothing after "+", nothing is found.
        assertNull(region("2015550123"))
        assertNull(region("+"))
        assertNull(region(null))
    }
}
