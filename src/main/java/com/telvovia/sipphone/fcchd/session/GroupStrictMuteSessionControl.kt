/*
 * Lets a moderator toggle the group into or out of LISTENING_MODE_LECTURE and reports which
 * applies as a control state. getState fetches the meeting client anew and compares its group
 * listening mode with LECTURE. performAction gates on that state and issues setQAMode and
 * muteGroup calls matching those ListeningModeSessionControl uses. Attendee, voice and session
 * listeners, registered in initialize and removed in destroy, call onStateUpdated so the state is
 * read again after events.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class GroupStrictMuteSessionControl : SessionControl() {

    // 0: not a moderator, 2: moderator and group not strictly muted, 3: moderator and group strictly muted
    override fun getState() : Int {

        // If there is no meeting client, the control is inaccessible regardless of mode.
        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator
        val groupsListeningMode = meetingClient.jniSessionController.groupsListeningMode

        if (moderator) {
            // Only LECTURE (2) counts as activated. ON (1) or QA (3) leave a moderator at enabled,
            // so pressing from those modes moves to LECTURE.
            return if (groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_LECTURE) {
                STATE_ACTIVATED
            } else {
                STATE_ENABLED
            }
        }

        return STATE_INACCESSIBLE
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Refreshes only for action codes 0, 1, 2, 3 or 5 when the bit of value 2 is set in
            // actionFlags.
            if (action == 0 || action == 1 || action == 2 || action == 3 || action == 5) {
                if ((actionFlags and 2) != 0) {
                    onStateUpdated()
                }
            }
        }
    }

    private val jniVoiceControllerListener = object : JniVoiceController.Listener {
        override fun onStateChanged(state: Int, flags: Int) {
            // Any voice state change triggers a refresh, whatever state and flags are.
            onStateUpdated()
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

    override fun initialize() {
        super.initialize()
        // The listener fields let destroy remove the very instances added here.
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
    }
    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
    }

    fun performAction() {

        val state = getState()
        // A non-moderator, or the case with no client, is stopped here because getState gives both
        // inaccessible.
        if (state != STATE_ENABLED && state != STATE_ACTIVATED) {
            return
        }

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return
        // The moderator flag is read again from a freshly fetched client.
        if (!meetingClient.jniSessionController.isModerator) {
            return
        }

        // From LECTURE it makes the calls ListeningModeSessionControl uses for OFF. From any other
        // mode, for example ON, it makes the calls used for LECTURE, muteGroup(1, 2). Both
        // branches clear Q&A mode first.
        when (meetingClient.jniSessionController.groupsListeningMode) {
            ListeningModeSessionControl.LISTENING_MODE_LECTURE -> {
                meetingClient.jniSessionController.setQAMode(false)
                meetingClient.jniSessionController.muteGroup(0, 2)
            }
            else -> {
                meetingClient.jniSessionController.setQAMode(false)
                meetingClient.jniSessionController.muteGroup(1, 2)
            }
        }
    }
}
