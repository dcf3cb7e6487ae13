/*
 * Lets a moderator choose one of four group listening modes and reads the current mode back. The
 * companion constants are the mode values that the other session controls compare against.
 * getState only tells whether a moderator is present. getListeningMode normalises the raw mode,
 * and performAction(listeningMode) maps a chosen mode onto setQAMode and muteGroup calls. Attendee
 * and session listeners, added in initialize and removed in destroy, call onStateUpdated after
 * events.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class ListeningModeSessionControl : SessionControl() {

    /**
     * The group mute controls use these values to pick their activated mode, and this class uses
     * them for its own mapping.
     */
    companion object {
        const val LISTENING_MODE_OFF = 0  //	Listening mode off
        const val LISTENING_MODE_ON = 1   //	Listening mode on
        const val LISTENING_MODE_LECTURE = 2  //	Listening mode on: lecture
        const val LISTENING_MODE_QA = 3       //	Listening mode on: q&a
    }

    // 0: not a moderator, 2: moderator
    override fun getState() : Int {

        // getState never returns STATE_ACTIVATED. A moderator with a client is enabled, and
        // anything else is inaccessible.
        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator

        if (moderator) {
            return STATE_ENABLED
        }

        return STATE_INACCESSIBLE
    }

    fun getListeningMode(): Int {

        // With no meeting client, the mode reads as LISTENING_MODE_OFF.
        val meetingClient = JniMeetingClient.Instance.get(8) ?: return LISTENING_MODE_OFF
        val listeningMode = meetingClient.jniSessionController.groupsListeningMode

        // Raw values outside 0 to 3 also map to OFF; for example, 7 returns LISTENING_MODE_OFF.
        return when (listeningMode) {
            0 -> {
                LISTENING_MODE_OFF
            }
            1 -> {
                LISTENING_MODE_ON
            }
            2 -> {
                LISTENING_MODE_LECTURE
            }
            3 -> {
                LISTENING_MODE_QA
            }
            else -> {
                LISTENING_MODE_OFF
            }
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Only action codes 0, 1, 2, 3 or 5 with the bit of value 2 set in actionFlags trigger
            // a refresh.
            if (action == 0 || action == 1 || action == 2 || action == 3 || action == 5) {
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

    override fun initialize() {
        super.initialize()
        // The listener fields let destroy remove the very instances added here.
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
    }

    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
    }

    fun performAction(listeningMode: Int) {

        val state = getState()
        // Because getState gives only enabled or inaccessible, this passes exactly for a moderator
        // with a client.
        if (state != STATE_ENABLED && state != STATE_ACTIVATED) {
            return
        }

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return
        if (!meetingClient.jniSessionController.isModerator) {
            return
        }

        val jniSessionController = meetingClient.jniSessionController

        // OFF, ON and LECTURE each clear Q&A mode before their muteGroup call, with first argument
        // 0, 2 and 1 respectively. A value outside the four constants matches no branch, so
        // nothing is sent.
        when (listeningMode) {
            LISTENING_MODE_OFF -> {
                jniSessionController.setQAMode(false)
                jniSessionController.muteGroup(0, 2)
            }
            LISTENING_MODE_ON -> {
                jniSessionController.setQAMode(false)
                jniSessionController.muteGroup(2, 2)
            }
            LISTENING_MODE_LECTURE -> {
                jniSessionController.setQAMode(false)
                jniSessionController.muteGroup(1, 2)
            }
            LISTENING_MODE_QA -> {
                // QA only turns Q&A mode on and makes no muteGroup call.
                jniSessionController.setQAMode(true)
            }
        }
    }
}
