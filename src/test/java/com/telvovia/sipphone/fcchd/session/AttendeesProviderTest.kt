/*
 * Fills the conference with four bridge attendees plus the client, then checks AttendeesProvider's
 * filter. The filtered helper sets the filter, forces an attendee sync, idles, and returns the
 * primary identifiers in the provider's order. Identifiers match by case-insensitive substring,
 * while "Hosts" and "presenter" match only as whole keywords. The provider is initialized before
 * use and destroyed in finally even when an assertion fails.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.model.Session
import com.telvovia.sipphone.fcchd.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class AttendeesProviderTest : AppTestBase() {

    @Test
    fun theFilterMatchesIdentifiersAndWholeHostOrPresenterKeywords() {
        JniConferenceBridge.join("Ann Lee", null, false)
        JniConferenceBridge.join("Bob Ray", "bob@annex.org", false)
        // The true third argument makes Cy a host, so "Hosts" matches him together with the
        // client.
        JniConferenceBridge.join("Cy Chair", null, true)
        val dee = JniConferenceBridge.join("Dee Park", null, false)
        // The screen-sharing presenter media type is what makes Dee match "presenter".
        JniConferenceBridge.setPresenter(dee, Session.MEDIA_TYPE_SCREEN_SHARING_PRESENTER)
        session("startSession", mapOf("accessCode" to "5551234", "pin" to "4321", "name" to "Sam Stone",
            "attrShowAllParticipants" to true))
        val provider = AttendeesProvider()
        provider.initialize()
        try {
            fun filtered(filter: String?): List<String> {
                provider.filter = filter
                provider.sync(AttendeesProvider.SYNC_TRIGGER_ATTENDEES, true)
                idle()
                return provider.attendees.map { it.uiPrimaryIdentifier }
            }
            assertEquals(listOf("Ann Lee", "Bob Ray"), filtered("aNn"))
            assertEquals(listOf("Cy Chair", "Sam Stone"), filtered("Hosts"))
            assertEquals(listOf("Dee Park"), filtered("presenter"))
            // "hos" is only part of a keyword and appears in no identifier, so nothing matches.
            assertEquals(emptyList<String>(), filtered("hos"))
            // A null filter lists all five attendees, the client included.
            assertEquals(listOf("Ann Lee", "Bob Ray", "Cy Chair", "Dee Park", "Sam Stone"), filtered(null))
        } finally {
            provider.destroy()
        }
    }
}
