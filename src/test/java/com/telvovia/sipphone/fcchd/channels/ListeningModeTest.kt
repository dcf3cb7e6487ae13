/*
 * Runs the listening-mode and Q&A controls as a host and reads their results from the last state
 * the app pushed for each. The first test drives the session channel: each mode is set in turn,
 * then a Q&A session is started, questions are queued, taken and cleared, and the session is
 * ended. The second test creates the three group mute controls directly. It records each one's
 * state through its onStateUpdated override and checks, after every action, all three states
 * together with the listening mode the app pushed.
 */
package com.telvovia.sipphone.fcchd.channels

import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.session.GroupNonStrictMuteSessionControl
import com.telvovia.sipphone.fcchd.session.GroupQaMuteSessionControl
import com.telvovia.sipphone.fcchd.session.GroupStrictMuteSessionControl
import org.junit.Assert.assertEquals
import org.junit.Test

class ListeningModeTest : AppTestBase() {

    private fun startAsHost() {
        session("startSession", mapOf("accessCode" to "5551234", "pin" to "4321", "name" to "Sam Stone"))
    }

    private fun listeningMode() = lastPushed("onListeningModeCtrlStateUpdated")["listeningMode"]

    private fun qa() = lastPushed("onQaCtrlStateUpdated").values.toList()

    @Test
    fun aHostSetsEachListeningModeAndRunsQa() {
        val ann = JniConferenceBridge.join("Ann Lee", null, false)
        val bob = JniConferenceBridge.join("Bob Ray", null, false)
        startAsHost()
        for (mode in listOf(1, 2, 3, 0)) {
            session("performListeningModeCtrlAction", mapOf("listeningMode" to mode))
            // Each mode the host sets is pushed back with state 2, and the loop ends on mode 0.
            assertEquals(mapOf("state" to 2, "listeningMode" to mode), lastPushed("onListeningModeCtrlStateUpdated"))
        }
        assertEquals(listOf(1, false, 0), qa())

        // Starting Q&A switches the listening mode to 3. The last value in the triple counts
        // queued questions: two after two askers, one after taking the next, and none after
        // clearing.
        session("performQaCtrlStartSessionAction")
        assertEquals(listOf(2, true, 0), qa())
        assertEquals(3, listeningMode())
        JniConferenceBridge.askQuestion(ann)
        JniConferenceBridge.askQuestion(bob)
        assertEquals(listOf(3, true, 2), qa())
        session("performQaCtrlNextQuestionAction")
        assertEquals(listOf(3, true, 1), qa())
        assertEquals(true, JniConferenceBridge.getAttendee(ann).isQaTalk)
        session("performQaCtrlClearQueueAction")
        assertEquals(listOf(3, true, 0), qa())
        session("performQaCtrlEndSessionAction")
        // Ending the session restores the first triple and sets mode 0.
        assertEquals(listOf(1, false, 0), qa())
        assertEquals(0, listeningMode())
    }

    @Test
    fun groupMuteControlsMoveTheListeningModeAsTheirCommentsSay() {
        startAsHost()
        // -1 marks a control that has not reported yet.
        val seen = IntArray(3) { -1 }
        val nonStrict = object : GroupNonStrictMuteSessionControl() {
            override fun onStateUpdated() { seen[0] = getState() }
        }
        val strict = object : GroupStrictMuteSessionControl() {
            override fun onStateUpdated() { seen[1] = getState() }
        }
        val qaMode = object : GroupQaMuteSessionControl() {
            override fun onStateUpdated() { seen[2] = getState() }
        }
        val controls = listOf(nonStrict, strict, qaMode)
        controls.forEach { it.initialize() }
        try {
            fun after(action: () -> Unit): List<Any?> {
                action()
                idle()
                return seen.toList() + listeningMode()
            }
            // From mode 0, a control's action makes its own state 3 and drops the others to 2,
            // setting modes 1, 2 or 3 for non-strict, strict and Q&A. Acting on the control that
            // is already active returns every state to 2 and the mode to 0.
            assertEquals(listOf(3, 2, 2, 1), after(nonStrict::performAction))
            assertEquals(listOf(2, 3, 2, 2), after(strict::performAction))
            assertEquals(listOf(2, 2, 3, 3), after(qaMode::performAction))
            assertEquals(listOf(2, 3, 2, 2), after(strict::performAction))
            assertEquals(listOf(2, 2, 2, 0), after(strict::performAction))
            assertEquals(listOf(2, 2, 3, 3), after(qaMode::performAction))
            assertEquals(listOf(3, 2, 2, 1), after(nonStrict::performAction))
            assertEquals(listOf(2, 2, 2, 0), after(nonStrict::performAction))
            assertEquals(listOf(2, 2, 3, 3), after(qaMode::performAction))
            assertEquals(listOf(2, 2, 2, 0), after(qaMode::performAction))
        } finally {
            // Destroyed in finally so the controls created here do not outlive the test, even when
            // an assertion fails.
            controls.forEach { it.destroy() }
        }
    }
}
