/*
 * Tests how OnlineCallProfileFCCType2 resolves its country profile and country. An active country
 * id that matches a listed profile selects the first match, otherwise the cached profile stays,
 * and phone number and country come from the chosen profile. The country is the profile id after
 * its first colon, or the whole id when it has none.
 */
package com.telvovia.sipphone.fcccommon.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallProfileTest {
    /**
     * The conference number is "n" plus the id, so the phone number shows which profile was
     * picked.
     */
    private fun country(id: String?) = CountryProfile().apply { mCountryId = id; mConferenceNumber = "n$id" }

    @Test
    fun activeCountryIdPicksTheProfileElseTheCachedOneStays() {
        val cached = country("c:US")
        val gb = country("c:GB")
        val profile = OnlineCallProfileFCCType2().apply {
            mCountryProfile = cached
            // Two profiles share "c:GB"; assertSame below shows the first one wins.
            mCountries = Countries().apply { mCountryProfiles = listOf(cached, gb, country("c:GB")) }
        }
        assertSame(cached, profile.countryProfile)
        profile.mActiveCountryId = "c:GB"
        assertSame(gb, profile.countryProfile)
        assertEquals("nc:GB", profile.phoneNumber)
        profile.mActiveCountryId = "c:FR"
        // An id with no matching profile falls back to the cached profile.
        assertSame(cached, profile.countryProfile)
        profile.mCountryProfile = null
        // With no cached profile and no match, profile, phone number and country are all null.
        assertNull(profile.countryProfile)
        assertNull(profile.phoneNumber)
        assertNull(profile.country)
    }

    @Test
    fun countryIsTheIdAfterTheFirstColon() {
        val profile = OnlineCallProfileFCCType2()
        fun countryOf(id: String?): String? = profile.apply { mCountryProfile = country(id) }.country
        assertEquals("GB", countryOf("c:GB"))
        // Only the first colon splits, so later colons stay in the country.
        assertEquals("b:c", countryOf("a:b:c"))
        assertEquals("US", countryOf("US"))
        assertEquals("", countryOf("x:"))
        // An empty or null id gives null, while "x:" gives an empty country.
        assertNull(countryOf(""))
        assertNull(countryOf(null))
    }
}
