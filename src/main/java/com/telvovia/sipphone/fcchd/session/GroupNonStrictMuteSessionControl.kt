/*
 * Lets a moderator toggle the group listening mode between LISTENING_MODE_ON and the calls that
 * ListeningModeSessionControl makes for LISTENING_MODE_OFF, and reports which applies as a control
 * state. getState fetches the meeting client anew and reads the moderator flag and group listening
 * mode. performAction gates on that state, then issues the session-controller calls that flip the
 * mode. Attendee, voice and session listeners are registered in initialize and removed in destroy.
 * While registered, they call onStateUpdated so the state can be read again.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class GroupNonStrictMuteSessionControl : SessionControl() {

    // 0: not a moderator, 2: moderator and group not muted, 3: moderator and group muted
    override fun getState() : Int {

        // If Instance.get(8) gives no meeting client, the control is inaccessible whatever the
        // mode.
        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator
        val groupsListeningMode = meetingClient.jniSessionController.groupsListeningMode

        if (moderator) {
            // Only LISTENING_MODE_ON counts as activated. OFF, LECTURE, QA or any other value
            // leaves a moderator at enabled; for example, mode 2 gives STATE_ENABLED.
            return if (groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_ON) {
                STATE_ACTIVATED
            } else {
                STATE_ENABLED
            }
        }

        return STATE_INACCESSIBLE
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Refreshes only for action codes 0, 1, 2, 3 and 5, and only when the bit with value 2
            // is set in actionFlags. For example, action 4, or action 1 with flags 1, is ignored.
            if (action == 0 || action == 1 || action == 2 || action == 3 || action == 5) {
                if ((actionFlags and 2) != 0) {
                    onStateUpdated()
                }
            }
        }
    }

    private val jniVoiceControllerListener = object : JniVoiceController.Listener {
        override fun onStateChanged(state: Int, flags: Int) {
            // Every voice state change triggers a refresh, whatever state and flags hold.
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

    /**
     * The three listener objects are kept in fields, so destroy can remove the same instances that
     * are added here.
     */
    override fun initialize() {
        super.initialize()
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
        // Only a moderator with a client gets enabled or activated from getState, so this drops
        // non-moderators and the no-client case.
        if (state != STATE_ENABLED && state != STATE_ACTIVATED) {
            return
        }

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return
        // The client and moderator flag are fetched again here rather than carried over from
        // getState.
        if (!meetingClient.jniSessionController.isModerator) {
            return
        }

        // From ON it makes the same calls ListeningModeSessionControl uses for OFF. From any other
        // mode, such as LECTURE (2) or QA (3), it makes the calls used for ON. Q&A mode is cleared
        // first in both branches.
        when (meetingClient.jniSessionController.groupsListeningMode) {
            ListeningModeSessionControl.LISTENING_MODE_ON -> {
                meetingClient.jniSessionController.setQAMode(false)
                meetingClient.jniSessionController.muteGroup(0, 2)
            }
            else -> {
                meetingClient.jniSessionController.setQAMode(false)
                meetingClient.jniSessionController.muteGroup(2, 2)
            }
        }
    }
}
