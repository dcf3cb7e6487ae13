/*
 * Calls the general channel one method at a time and checks each reply or side effect against
 * state the test set up in Robolectric's shadows. Device facts come from the telephony and
 * package-manager shadows and from resource qualifiers. The telephony, URL and share calls are
 * checked through the activities the app starts. Legacy profiles are read from a SQLite database
 * the test writes with Java-serialized profile objects, and the database is deleted afterwards so
 * other tests start without it. Analytics events are checked in the log records.
 */
package com.telvovia.sipphone.fcchd.channels

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.telephony.TelephonyManager
import com.telvovia.sipphone.fcccommon.model.Countries
import com.telvovia.sipphone.fcccommon.model.CountryProfile
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2
import com.telvovia.sipphone.fcchd.AppTestBase
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class GeneralChannelTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun deviceFacts() {
        // The operator code is split after its third digit: "310260" gives an MCC of "310" and an
        // MNC of "260".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperator("310260")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertEquals(0, general("getFormFactor").value)
        assertEquals("eng", general("getServerApiLocale").value)
        assertEquals("android", general("getServerApiPlatform").value)
        assertEquals("US", general("getLocaleByLocation").value)
        assertEquals("310", general("getTelephonyMcc").value)
        assertEquals("260", general("getTelephonyMnc").value)
        // Accessibility becomes true only once some activity resolves an ACTION_DIAL intent for
        // tel:.
        assertEquals(false, general("getTelephonyAccessibility").value)
        val dialer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:")), dialer)
        assertEquals(true, general("getTelephonyAccessibility").value)
        // A method the handler does not know gets a not-implemented reply, not an error.
        assertEquals(DartExecutor.Reply.NOT_IMPLEMENTED, general("noSuchMethod").kind)
    }

    @Test
    @Config(qualifiers = "fr-rFR-sw600dp")
    fun tabletFormFactorAndLocale() {
        // The tablet qualifier gives form factor 1, and the French locale gives the three-letter
        // code "fra", just as English gave "eng".
        assertEquals(1, general("getFormFactor").value)
        assertEquals("fra", general("getServerApiLocale").value)
    }

    @Test
    fun telephonyCallPlacedWhenGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The dial sequence reaches the tel: URI unchanged, commas and # included. An empty
        // sequence starts no activity at all.
        assertEquals(DartExecutor.Reply.SUCCESS, general("startTelephonyCall", mapOf("sequence" to "+15551234,,42#")).kind)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel", intent.data!!.scheme)
        assertEquals("+15551234,,42#", intent.data!!.schemeSpecificPart)
        general("startTelephonyCall", mapOf("sequence" to ""))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun telephonyCallDialsAfterDenial() {
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        general("startTelephonyCall", mapOf("sequence" to "5551234"))
        // When permission is denied the app asks for it and places no call yet. The request code
        // only has to fall between 1 and 0xFFFF.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        assertTrue(request.requestCode in 1..0xFFFF)
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.scheme == "tel" })
        // A denied result falls back to ACTION_DIAL with the same number, which leaves the choice
        // to call with the user.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:5551234", intent.dataString)
    }

    @Test
    fun externalUrlAndShareText() {
        general("openExternalUrl", mapOf("url" to "https://example.com/a?b=1"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a?b=1", view.dataString)
        general("shareText", mapOf("text" to "join me"))
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("join me", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun formatPhoneNumber() {
        fun format(number: String, iso: String?, complete: Boolean) =
            general("formatPhoneNumber", mapOf("phoneNumber" to number, "countryIsoCode" to iso, "completeIntNumber" to complete)).value
        // A lowercase ISO code still gives national format. With completeIntNumber set, a number
        // with a 00 prefix and one with bare digits both come out in + international form. Text
        // that does not parse is returned unchanged.
        assertEquals("(201) 555-0123", format("2015550123", "us", false))
        assertEquals("030 123456", format("030123456", "DE", false))
        assertEquals("+44 20 7946 0018", format("00442079460018", null, true))
        assertEquals("+44 20 7946 0018", format("442079460018", null, true))
        assertEquals("not a number", format("not a number", "US", false))
    }

    @Test
    fun legacyProfiles() {
        // Before the database exists the reply is an empty list, not an error.
        assertEquals(emptyList<Any>(), general("getLegacyProfiles").value)
        val online = OnlineCallProfileFCCType2().apply {
            mDescription = "Work"; mOnlineId = "id7"; mAccessToken = "tok"; mHostAccessCode = "1234"
            mActiveCountryId = "c:GB"
            mCountryProfile = country("c:US", "+12015550123")
            // The profile's own country entry is the US one, but because the active id is GB, the
            // GB number from the countries list is what gets reported.
            mCountries = Countries().apply { mCountryProfiles = arrayListOf(mCountryProfile, country("c:GB", "+442079460018")) }
        }
        val local = LocalCallProfile().apply { mDescription = "Home"; mDialInPhoneNumber = "+4930123456"; mGuestAccessCode = "99" }
        val file = app.getDatabasePath("fccinternational.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE call_profiles (_id INTEGER PRIMARY KEY, profile BLOB)")
            // The middle row is not a serialized object, and it is absent from the result while
            // the rows on either side still come back.
            listOf(serialize(online), byteArrayOf(1, 2, 3), serialize(local)).forEach {
                db.insert("call_profiles", null, ContentValues().apply { put("profile", it) })
            }
        }
        try {
            // The local profile has no id or token. Its country comes back as DE although no
            // country was set, and its number starts with +49.
            assertEquals(listOf(
                mapOf("label" to "Work", "id" to "id7", "token" to "tok", "phoneNumber" to "+442079460018", "accessCode" to "1234", "country" to "GB"),
                mapOf("label" to "Home", "phoneNumber" to "+4930123456", "accessCode" to "99", "country" to "DE")
            ), general("getLegacyProfiles").value)
        } finally {
            // Run in finally so a failed assertion does not leave the database for the next test.
            app.deleteDatabase("fccinternational.db")
        }
    }

    @Test
    fun trackEvent() {
        general("trackEvent", mapOf("event" to "joined", "params" to mapOf("via" to "link")))
        general("trackEvent", mapOf("event" to "left"))
        val logged = ShadowLog.getLogsForTag("AnalyticsService").map { it.msg }
        // An event sent without params is logged with an empty map.
        assertEquals(listOf("event joined {via=link}", "event left {}"), logged)
    }

    private fun country(id: String, number: String) = CountryProfile().apply { mCountryId = id; mConferenceNumber = number }

    /**
     * Java serialization into a byte array, the form the profiles are stored in as blobs.
     */
    private fun serialize(value: Serializable): ByteArray =
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }.toByteArray()
}
