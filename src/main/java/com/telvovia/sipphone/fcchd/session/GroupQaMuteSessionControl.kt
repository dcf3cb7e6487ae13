/*
 * Lets a moderator turn Q&A listening mode on or off and reports whether it is on as a control
 * state. getState fetches the meeting client anew and compares the group listening mode with
 * LISTENING_MODE_QA. performAction then flips Q&A mode through setQAMode. Attendee and session
 * listeners, added in initialize and removed in destroy, call onStateUpdated so the state is
 * re-read after relevant events.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class GroupQaMuteSessionControl : SessionControl() {

    // 0: not a moderator, 2: moderator and Q&A mode off, 3: moderator and Q&A mode on
    override fun getState() : Int {

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator
        // Only mode 3, LISTENING_MODE_QA, counts as Q&A. OFF, ON and LECTURE all count as off.
        val qaMode = meetingClient.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA

        return when {
            // Moderator is tested in every branch, so a non-moderator is inaccessible even while
            // Q&A mode is on.
            moderator && qaMode -> STATE_ACTIVATED
            moderator && !qaMode -> STATE_ENABLED
            else -> STATE_INACCESSIBLE
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            if (action == 0 || action == 1 || action == 2 || action == 3 || action == 5) {
                // Only action codes 0, 1, 2, 3 and 5 with the bit of value 2 set in actionFlags
                // trigger a refresh.
                if ((actionFlags and 2) != 0) {
                    onStateUpdated()
                }
            }
        }
    }

    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {
        override fun onSessionEstablished(sessionId: Long) {
            onStateUpdated()
        }
        override fun onSessionEnded() {
            onStateUpdated()
        }
        override fun onSessionTerminated() {
            onStateUpdated()
        }
        override fun onSessionListeningModeChanged(listeningMode: Int) {
            onStateUpdated()
        }
    }

    /**
     * Registration must be paired with destroy, which removes the same two listener instances.
     */
    override fun initialize() {
        super.initialize()
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
    }

    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
    }

    fun performAction() {

        val state = getState()
        if (state != STATE_ENABLED && state != STATE_ACTIVATED) {
            return
        }

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return
        if (!meetingClient.jniSessionController.isModerator) {
            return
        }

        val qaMode = meetingClient.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA
        // Flips Q&A mode alone and makes no muteGroup call. Mode 3 gives setQAMode(false), and any
        // other mode, for example 1, gives setQAMode(true).
        meetingClient.jniSessionController.setQAMode(!qaMode)
    }
}
