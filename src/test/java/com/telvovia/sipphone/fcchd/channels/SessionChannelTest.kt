/*
 * Drives the session method channel through the base class's session helper and checks what it
 * pushes back to Dart: client state maps, disconnect reasons, DTMF, voice state, call duration and
 * control states. Each test starts a session with the start helper, then acts through channel
 * methods or through JniConferenceBridge calls that play the far side of the conference. Where a
 * bridge call or a permission result has an effect, the test idles before reading the last pushed
 * map. Opening voice waits on the RECORD_AUDIO permission, which a test either grants up front or
 * grants by answering the activity's last permission request.
 */
package com.telvovia.sipphone.fcchd.channels

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SessionChannelTest : AppTestBase() {

    /**
     * With the default PIN the client gets role 1 and its PIN echoed in the state map; with a null
     * PIN it gets role 2 and an empty pin, as the first test shows.
     */
    private fun start(pin: String? = "4321", voice: Boolean = false) = session("startSession", mapOf(
            "appName" to "fcchd", "accessCode" to "123456", "pin" to pin, "name" to "Ann",
            "email" to "ann@example.com", "voiceRequired" to voice))

    private fun clientState() = lastPushed("onClientStateUpdated")

    private fun grantMicrophone() = shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Grants RECORD_AUDIO in the shadow application before replaying the activity's last
     * permission request with a granted result, so the callback and any later permission check
     * agree; it needs a request to be pending, since it reads that request's code.
     */
    private fun answerMicrophoneRequest() {
        val request = shadowOf(activity).lastRequestedPermission
        grantMicrophone()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
    }

    @Test
    fun startSessionReportsTheClientAndOpensVoiceOnceTheMicrophoneIsAllowed() {
        // With voiceRequired false the session starts without asking for the microphone, and the
        // reply kind must be 1.
        assertEquals(1, start().kind)
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Instance.get(8) must find a client at this point; its session controller's id is what
        // the pushed state has to carry as clientSessionId.
        val sessionId = JniMeetingClient.Instance.get(8)!!.jniSessionController.clientSessionId.toString()
        assertEquals(mapOf("state" to 2, "conferenceId" to "123456", "clientSessionId" to sessionId,
                "voice_state" to 0, "role" to 1, "pin" to "4321"), clientState())
        session("endSession")

        start(pin = null, voice = true)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // While the microphone request is still unanswered the session waits, so Instance.get(-1)
        // must still be null.
        assertNull(JniMeetingClient.Instance.get(-1))
        answerMicrophoneRequest()
        // After the grant: state 2, voice_state 1 because voice opened, role 2 because no PIN was
        // given, and an empty pin.
        assertEquals(listOf(2, 1, 2, ""), clientState().let { listOf(it["state"], it["voice_state"], it["role"], it["pin"]) })
    }

    @Test
    fun endSessionLeavesOrEndsTheMeetingForEveryone() {
        // Bob joins before the client; the false third argument keeps him out of the host group
        // that AttendeesProviderTest filters with "Hosts".
        val bob = JniConferenceBridge.join("Bob", "bob@example.com", false)
        start()
        // Leaving without ending pushes an empty reason with meetingFlowEffective true, and Bob
        // stays in the conference.
        session("endSession", mapOf("endMeeting" to false))
        assertEquals(mapOf("disconnectReason" to "", "meetingFlowEffective" to true), lastPushed("onClientDisconnect"))
        assertEquals(0, clientState()["state"])
        assertNotNull(JniConferenceBridge.getAttendee(bob))

        start()
        // Ending for everyone pushes a second disconnect (one per end in this test) and also
        // removes Bob.
        session("endSession", mapOf("endMeeting" to true))
        assertEquals(2, pushed("onClientDisconnect").size)
        assertEquals(0, clientState()["state"])
        assertNull(JniConferenceBridge.getAttendee(bob))
    }

    @Test
    fun aMeetingEndedElsewhereTellsWhy() {
        // Each triple is bridge reason code, description and expected disconnect text: a known
        // description is mapped to its text, a blank one gives "", a null one falls back to a
        // string resource, and with code 3 the description is ignored.
        val reasons = listOf(
                Triple(JniConferenceBridge.REASON_BRIDGE, "MODERATOR_ENDED_MEETING", "Moderator ended meeting."),
                Triple(JniConferenceBridge.REASON_BRIDGE, " ", ""),
                Triple(JniConferenceBridge.REASON_BRIDGE_UNKNOWN, null, activity.getString(R.string.leave_reason_bridge_unknown)),
                Triple(2, null, activity.getString(R.string.leave_reason_unknown)),
                Triple(3, "MODERATOR_ENDED_MEETING", ""))
        for ((code, description, text) in reasons) {
            start()
            // A meeting ended from the bridge side reports meetingFlowEffective false; the idle
            // lets the posted report reach Dart.
            JniConferenceBridge.endMeeting(code, description)
            idle()
            assertEquals(mapOf("disconnectReason" to text, "meetingFlowEffective" to false), lastPushed("onClientDisconnect"))
            assertEquals(0, clientState()["state"])
        }
    }

    @Test
    fun dtmfReachesTheConferenceOnlyWhileVoiceIsOpen() {
        // The permission is granted up front, so startAudio opens voice at once without a prompt.
        grantMicrophone()
        start()
        // Digits sent before startAudio and after stopAudio must not reach the conference, so only
        // "12#" from the middle call is collected.
        session("sendDtmf", mapOf("dtmf" to "1"))
        session("startAudio")
        session("sendDtmf", mapOf("dtmf" to "12#"))
        session("stopAudio")
        session("sendDtmf", mapOf("dtmf" to "9"))
        assertEquals("12#", JniConferenceBridge.sentDtmf())
    }

    @Test
    fun startAndStopAudioChangeTheVoiceState() {
        // Without a prior grant, startAudio only asks for the microphone; voice_state stays 0
        // until the request is answered.
        start()
        session("startAudio")
        assertEquals(0, clientState()["voice_state"])
        answerMicrophoneRequest()
        assertEquals(1, clientState()["voice_state"])
        session("stopAudio")
        assertEquals(0, clientState()["voice_state"])
        // The permission is now held, so a second startAudio reopens voice without a new prompt.
        session("startAudio")
        assertEquals(1, clientState()["voice_state"])
        // When the client's attendee also dials in by phone, voice_state becomes 2.
        JniConferenceBridge.joinClientByPhone()
        idle()
        assertEquals(2, clientState()["voice_state"])
    }

    @Test
    fun requestDurationAnswersWholeSeconds() {
        // With no session the duration is 0.
        assertEquals(0L, session("requestDuration").value)
        start()
        // 61,999 ms have passed, and the answer is truncated to 61 whole seconds, not rounded to
        // 62.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61_999))
        assertEquals(61L, session("requestDuration").value)
    }

    @Test
    fun requestStatePushesTheClientAndEveryControlState() {
        start()
        // Counts the calls made so far, so that only the calls caused by requestState are
        // compared, and in order: the client state first, then each control in the alphabetical
        // order listed.
        val before = dart.platformCalls.size
        session("requestState")
        val methods = dart.platformCalls.drop(before).map { it.call.method }
        val controls = listOf("Hold", "ListeningMode", "Lock", "Mute", "Qa", "Question", "Record", "Speaker")
        assertEquals(listOf("onClientStateUpdated") + controls.map { "on${it}CtrlStateUpdated" }, methods)
        assertEquals(2, clientState()["state"])
        // The host's states in list order; in SessionControlsTest 2 and 3 are the two sides of a
        // control that flips, and 0 is a control whose action changes nothing.
        assertEquals(listOf(2, 2, 2, 0, 1, 0, 0, 1), controls.map { lastPushed("on${it}CtrlStateUpdated")["state"] })
        assertEquals(0, lastPushed("onListeningModeCtrlStateUpdated")["listeningMode"])
        assertEquals(mapOf("state" to 1, "qaSessionState" to false, "questionsCount" to 0), lastPushed("onQaCtrlStateUpdated"))
    }
}
