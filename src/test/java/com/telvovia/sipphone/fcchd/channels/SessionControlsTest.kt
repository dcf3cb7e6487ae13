/*
 * Checks the perform…CtrlAction channel methods against the control states pushed back for a host
 * (default PIN) and for a participant (null PIN). It covers listening modes set from the bridge
 * and values of the recording attribute. The start helper grants the microphone first, so
 * voiceRequired sessions open voice without a prompt. perform sends one channel call per control
 * in the given order, state reads the state field of that control's last push, and ownMute reads
 * the first int of the mute controller's compound state.
 */
package com.telvovia.sipphone.fcchd.channels

import android.Manifest
import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.sipphone.fcchd.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionControlsTest : AppTestBase() {

    private fun start(pin: String? = "4321", voice: Boolean = false, recording: Int = 0) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        session("startSession", mapOf("accessCode" to "123456", "pin" to pin, "name" to "Ann",
                "voiceRequired" to voice, "attrRecording" to recording))
    }

    private fun state(control: String) = lastPushed("on${control}CtrlStateUpdated")["state"]

    private fun states(vararg controls: String) = controls.map { state(it) }

    private fun perform(vararg controls: String) = controls.forEach { session("perform${it}CtrlAction") }

    private fun ownMute() = DoubleInt.decodeFirstInt(JniMuteController.getInstance().compoundState)

    @Test
    fun ownMuteAndQuestionFlipExceptInLectureMode() {
        // A participant with voice: Mute starts at 2 and flips to 3 and back, while Question is 0
        // outside Q&A.
        start(pin = null, voice = true)
        assertEquals(listOf(2, 0), states("Mute", "Question"))
        perform("Mute")
        assertEquals(3, state("Mute"))
        perform("Mute")
        assertEquals(2, state("Mute"))

        // Conference numbers listening mode 2 as lecture, in which participants may not unmute;
        // the Mute control drops to 1 and its action leaves the own mute value at 0.
        JniConferenceBridge.setListeningMode(2)
        idle()
        assertEquals(1, state("Mute"))
        perform("Mute")
        assertEquals(0, ownMute())

        // Mode 3 is Q&A: Mute falls to 0 and Question becomes the flipping control, going 2 to 3
        // and back.
        JniConferenceBridge.setListeningMode(3)
        idle()
        assertEquals(listOf(0, 2), states("Mute", "Question"))
        perform("Question")
        assertEquals(3, state("Question"))
        perform("Question")
        assertEquals(2, state("Question"))
    }

    @Test
    fun holdLockAndRecordFlipForAHost() {
        // A host with recording attribute 1: Hold, Lock and Record all flip to 3, then only Hold
        // and Lock are flipped back, so Record is still 3 before the failure.
        start(recording = 1)
        assertEquals(listOf(2, 2, 2), states("Hold", "Lock", "Record"))
        perform("Hold", "Lock", "Record")
        assertEquals(listOf(3, 3, 3), states("Hold", "Lock", "Record"))
        perform("Hold", "Lock")
        assertEquals(listOf(2, 2), states("Hold", "Lock"))

        // Conference.recordingFailure stops recording before reporting, so Record falls back to 2
        // with no perform call.
        JniConferenceBridge.recordingWarning("Storage almost full")
        JniConferenceBridge.recordingFailure("Storage full")
        idle()
        assertEquals(mapOf("message" to "Storage almost full"), lastPushed("onRecordingWarning"))
        assertEquals(mapOf("message" to "Storage full"), lastPushed("onRecordingFailure"))
        assertEquals(2, state("Record"))
    }

    @Test
    fun holdLockAndRecordDoNothingForAParticipant() {
        // A participant's Hold, Lock and Record actions are ignored; requestState re-pushes, so
        // the states read afterwards are current, and the session controller confirms that nothing
        // changed.
        start(pin = null, recording = 1)
        perform("Hold", "Lock", "Record")
        session("requestState")
        assertEquals(listOf(0, 0, 0), states("Hold", "Lock", "Record"))
        val conference = JniMeetingClient.Instance.get(8)!!.jniSessionController
        assertFalse(conference.groupsHoldState || conference.isLocked || conference.isRecordingActive)
    }

    @Test
    fun recordControlFollowsTheRecordingAttribute() {
        // Pairs map a recording attribute to Record's state before and after one perform: 0 and 7
        // leave 0, while 2 starts at 3 because Conference.onClientJoined starts recording when the
        // attribute is 2, and the action then flips it to 2.
        for ((recording, flips) in listOf(0 to listOf(0, 0), 2 to listOf(3, 2), 7 to listOf(0, 0))) {
            start(recording = recording)
            val before = state("Record")
            perform("Record")
            session("requestState")
            assertEquals("recording $recording", flips, listOf(before, state("Record")))
            // The session is ended between rounds, so each start joins afresh with the next
            // attribute.
            session("endSession")
        }
    }
}
