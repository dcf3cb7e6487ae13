/*
 * Builds a conference through JniConferenceBridge, with others joining before or after the local
 * user, then reads the attendee list back through requestAttendees. page advances the looper one
 * second before each request so list changes the app applies later have settled. Attendee state
 * and available actions come back as ints that the tests write as sums of bits, and each helper
 * returns them as a pair, so an action's effect is traced by comparing pairs before and after
 * performAttendeeAction. Whether the user starts as host comes from passing a pin, and the list
 * filter and entry tones come from session attributes.
 */
package com.telvovia.sipphone.fcchd.channels

import android.os.Looper
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.sipphone.fcchd.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@Suppress("UNCHECKED_CAST")
class AttendeesTest : AppTestBase() {

    private fun start(host: Boolean = true, show: Boolean = true, tones: Boolean = false) {
        session("startSession", mapOf("accessCode" to "5551234", "pin" to (if (host) "4321" else null),
            "name" to "Sam Stone", "email" to "sam@example.com", "attrShowAllParticipants" to show,
            "attrEntryExitTones" to tones))
    }

    private fun page(first: Int?, last: Int?): Map<String, Any?> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return session("requestAttendees", mapOf("firstIndex" to first, "lastIndex" to last)).value as Map<String, Any?>
    }

    /**
     * Requesting indexes 0 to 99 covers every list these tests build.
     */
    private fun attendees() = page(0, 99)["attendees"] as List<Map<String, Any?>>

    private fun names() = attendees().map { it["primaryIdentifier"] }

    private fun of(id: Int) = attendees().first { it["id"] == id }.let { listOf(it["state"], it["actions"]) }

    private fun act(action: Int, id: Int) = session("performAttendeeAction", mapOf("action" to action, "id" to id))

    private fun attendeeEvents(method: String) = pushed(method).map { it["attendee"] }

    @Test
    fun requestAttendeesGivesEveryoneByNameWithStateSpeakerAndActions() {
        val ann = JniConferenceBridge.join("Ann Lee", "ann@example.com", false)
        start()
        val phone = JniConferenceBridge.joinByPhone("+15550100")
        val cy = JniConferenceBridge.join("Cy Chair", null, true)
        JniConferenceBridge.joinService("Recorder")
        JniConferenceBridge.joinClientByPhone()
        JniConferenceBridge.talk(ann, 7)
        JniConferenceBridge.talk(cy, 3)
        JniConferenceBridge.stopTalking(cy)

        // A negative first index is clamped to 0, and a last index past the end returns every
        // entry. The count is 4 because the service join and the client-by-phone join are not
        // listed.
        val reply = page(-2, 10)
        assertEquals(4, session("requestAttendeesCount").value)
        assertEquals(listOf(4, 0), listOf(reply["count"], reply["index"]))
        val list = reply["attendees"] as List<Map<String, Any?>>
        assertEquals(listOf(phone, ann, cy), list.take(3).map { it["id"] })
        // Dropping the first value removes the id, which leaves the remaining fields in the order
        // the reply map holds them.
        assertEquals(listOf(
            listOf("+15550100", "", 0, 0, 0, 69),
            listOf("Ann Lee", "ann@example.com", 0, 2, 7, 69),
            listOf("Cy Chair", "", 2, 1, 0, 69),
            listOf("Sam Stone", "sam@example.com", 67, 0, 0, 0)
        ), list.map { it.values.drop(1) })

        // With no indexes given only the first entry comes back; 2 to 2 gives just the third
        // entry; a first index of 5 with a count of 4 returns index 5 and an empty list.
        assertEquals(listOf("+15550100"), (page(null, null)["attendees"] as List<Map<String, Any?>>).map { it["primaryIdentifier"] })
        assertEquals(listOf(cy), (page(2, 2)["attendees"] as List<Map<String, Any?>>).map { it["id"] })
        assertEquals(mapOf("count" to 4, "index" to 5, "attendees" to emptyList<Any>()), page(5, 9))
    }

    @Test
    fun pastTenVisibleSpeakersComeFirstAndAHostInQaModeSeesQuestionsFirst() {
        start()
        // Nine others plus the local user is ten entries, and they stay in name order even though
        // one of them is talking.
        val ids = ('A'..'I').map { JniConferenceBridge.join("$it person", null, false) }
        JniConferenceBridge.talk(ids[8], 5)
        val byName = ('A'..'I').map { "$it person" } + "Sam Stone"
        assertEquals(byName, names())

        // An eleventh entry makes the talking attendee move to the front, while the rest keep name
        // order.
        JniConferenceBridge.join("J person", null, false)
        assertEquals(listOf("I person") + byName.take(8) + "J person" + "Sam Stone", names())

        // In mode 3, attendees with questions come first, in the order they asked (the sixth one,
        // then the third), ahead of everyone else in name order.
        JniConferenceBridge.setListeningMode(3)
        JniConferenceBridge.askQuestion(ids[5])
        JniConferenceBridge.askQuestion(ids[2])
        assertEquals(listOf("F person", "C person", "A person", "B person", "D person", "E person",
            "G person", "H person", "I person", "J person", "Sam Stone"), names())
    }

    @Test
    fun withoutShowAttendeesAParticipantSeesOnlyHostsAndItselfAndHearsNoEntries() {
        JniConferenceBridge.join("Ann Lee", null, false)
        start(host = false, show = false, tones = true)
        JniConferenceBridge.join("Cy Chair", null, true)
        JniConferenceBridge.join("Bob Ray", null, false)
        assertEquals(listOf("Cy Chair", "Sam Stone"), names())
        assertEquals(2, session("requestAttendeesCount").value)
        assertEquals(emptyList<Any>(), attendeeEvents("onAttendeeJoined"))
    }

    @Test
    fun aHostMutesHoldsPicksAQuestionAndDisconnects() {
        val ann = JniConferenceBridge.join("Ann Lee", null, false)
        start()
        // Action 1 sets state bit 4 and offers 2 in place of 1, while actions 4 and 64 stay.
        // Action 4 adds state 8 and swaps action 4 for 8; actions 3 and 128 change nothing
        // visible. Actions 2 and 8 reverse both steps.
        act(1, ann)
        assertEquals(listOf(4, 2 + 4 + 64), of(ann))
        act(4, ann)
        act(3, ann)
        act(128, ann)
        assertEquals(listOf(4 + 8, 2 + 8 + 64), of(ann))
        act(2, ann)
        act(8, ann)
        assertEquals(listOf(0, 1 + 4 + 64), of(ann))

        JniConferenceBridge.setListeningMode(3)
        JniConferenceBridge.askQuestion(ann)
        // A question adds state 16 and actions 16 and 32. Action 16 gives state 32, while action
        // 32 returns the pair from before the question.
        assertEquals(listOf(4 + 16, 2 + 4 + 16 + 32 + 64), of(ann))
        act(16, ann)
        assertEquals(listOf(32, 1 + 4 + 32 + 64), of(ann))
        act(32, ann)
        assertEquals(listOf(4, 2 + 4 + 64), of(ann))

        // The local user is found by state bit 1. After actions 1 and 64 on itself its state is 3
        // with no actions, and it is still listed; action 64 on the other attendee removes that
        // attendee.
        val client = attendees().first { it["state"] as Int and 1 != 0 }["id"] as Int
        act(1, client)
        act(64, client)
        assertEquals(listOf(3, 0), of(client))
        act(64, ann)
        assertEquals(listOf("Sam Stone"), names())
    }

    @Test
    fun aParticipantMayNotActOnOthersNorHearQuestions() {
        val zoe = JniConferenceBridge.join("Zoe Hill", null, false)
        start(host = false)
        // A non-host gets no actions on others, and its action requests change nothing. It still
        // sees the question bit in the state, but gets no question events.
        assertEquals(listOf(0, 0), of(zoe))
        act(1, zoe)
        act(64, zoe)
        assertEquals(listOf(0, 0), of(zoe))
        JniConferenceBridge.setListeningMode(3)
        JniConferenceBridge.askQuestion(zoe)
        assertEquals(listOf(4 + 16, 0), of(zoe))
        assertEquals(listOf("Sam Stone", "Zoe Hill"), names())
        assertEquals(emptyList<Any>(), attendeeEvents("onAttendeeQuestion"))
    }

    @Test
    fun entryTonesAnnounceLaterArrivalsAndQaEventsReachAHost() {
        // The attendee who was there before the local user joined is not announced, and neither
        // are the client-by-phone and service joins. Later leaves are announced.
        val ann = JniConferenceBridge.join("Ann Lee", null, false)
        start(tones = true)
        JniConferenceBridge.joinClientByPhone()
        val bob = JniConferenceBridge.join("Bob Ray", null, false)
        JniConferenceBridge.joinByPhone("+15550100")
        JniConferenceBridge.joinService("Recorder")
        assertEquals(listOf("Bob Ray", "+15550100"), attendeeEvents("onAttendeeJoined"))
        JniConferenceBridge.leave(ann)
        assertEquals(listOf("Ann Lee"), attendeeEvents("onAttendeeLeft"))

        JniConferenceBridge.setListeningMode(3)
        JniConferenceBridge.askQuestion(bob)
        assertEquals(listOf("Bob Ray"), attendeeEvents("onAttendeeQuestion"))
        // Taking the next question pushes a talk event for the asker and no second question event.
        session("performQaCtrlNextQuestionAction")
        assertEquals(listOf("Bob Ray"), attendeeEvents("onAttendeeTalk"))
        assertEquals(listOf("Bob Ray"), attendeeEvents("onAttendeeQuestion"))
    }
}
