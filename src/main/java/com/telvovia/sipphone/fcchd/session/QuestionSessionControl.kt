/*
 * Works from the same packed compound state and toggle call as the mute control, but is available
 * only when the decoded state is 2 or 3, and reports STATE_ACTIVATED for 3. Attendee, voice and
 * session listeners plus the base client listener feed onStateUpdated. They are registered in
 * initialize and removed in destroy.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Session

abstract class QuestionSessionControl : SessionControl() {

    /**
     * Refreshes only on the listed action codes, and only when actionFlags has bit value 2 set.
     */
    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when (action) {
                0,
                1,
                2,
                3,
                5 -> {
                    if ((actionFlags and 2) != 0) {
                        onStateUpdated()
                    }
                }
            }
        }
    }

    private val jniVoiceControllerListener = object : JniVoiceController.Listener {
        override fun onStateChanged(state: Int, flags: Int) {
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
    }

    override fun initialize() {
        super.initialize()
        // Registration follows super.initialize; the listener fields are kept so destroy can pass
        // the same instances to the remove calls.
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

    /**
     * Example: flags 3 with state 3 gives STATE_ACTIVATED, and flags 3 with state 2 gives
     * STATE_ENABLED. Flags 1 with state 2 or 3 gives STATE_DISABLED. State 0 or 1, or flags
     * lacking bit value 1, give STATE_INACCESSIBLE.
     */
    override fun getState(): Int {

        // Compound state packs the mute state and its flags into one long
        val info: Long = JniMuteController.getInstance().getCompoundState()
        val state: Int = DoubleInt.decodeFirstInt(info)
        val flags = DoubleInt.decodeSecondInt(info)

        val conferenceConfigured = ((flags and 1) != 0)
        // This is the opposite test from the mute control, so for any one compound state at most
        // one of the two controls can leave STATE_INACCESSIBLE.
        val muteAllowed = (state == 2 || state == 3)

        return when {
            conferenceConfigured && muteAllowed -> {
                when {
                    ((flags and 2) != 0) -> {
                        when (state) {
                            3 -> {
                                STATE_ACTIVATED
                            }
                            else -> STATE_ENABLED
                        }
                    }
                    else -> STATE_DISABLED
                }
            }
            else -> STATE_INACCESSIBLE
        }
    }

    /**
     * Toggles only in STATE_ENABLED or STATE_ACTIVATED and ignores the call in any other state.
     */
    fun performAction() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {
            JniMuteController.getInstance().toggleState()
        }
    }
}
