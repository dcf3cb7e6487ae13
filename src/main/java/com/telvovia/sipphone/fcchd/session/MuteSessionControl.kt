/*
 * Derives a four-level state for toggling mute from the mute controller's packed compound state,
 * and toggles mute when that state allows it. Listeners on attendee, voice and session events,
 * plus the client-instance listener from the base class, all call onStateUpdated so a subclass can
 * re-read getState. initialize registers the listeners and destroy removes the same listener
 * objects.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Session

abstract class MuteSessionControl : SessionControl() {

    /**
     * Only the listed action codes trigger a refresh, and only when bit value 2 is set in
     * actionFlags; any other action or flag combination is ignored.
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
        // Registration follows super.initialize, so the base client listener is added first;
        // keeping the listeners in fields lets destroy pass the same instances to the remove
        // calls.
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
     * Example: flags 3 with state 0 gives STATE_ACTIVATED, and flags 3 with state 1 gives
     * STATE_ENABLED. Flags 1 gives STATE_DISABLED. State 2 or 3, or flags without bit value 1,
     * give STATE_INACCESSIBLE.
     */
    override fun getState(): Int {
        // Compound state packs the mute state and its flags into one long
        val info: Long = JniMuteController.getInstance().getCompoundState()
        val state: Int = DoubleInt.decodeFirstInt(info)
        val flags = DoubleInt.decodeSecondInt(info)

        val conferenceConfigured = ((flags and 1) != 0)
        val muteAllowed = (state != 2 && state != 3)

        return when {
            conferenceConfigured && muteAllowed -> {
                when {
                    ((flags and 2) != 0) -> {
                        when (state) {
                            0 -> {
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
     * Re-reads getState before toggling, so a call in STATE_DISABLED or STATE_INACCESSIBLE does
     * nothing.
     */
    fun performAction() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {
            JniMuteController.getInstance().toggleState()
        }
    }
}
