/*
 * Lets a moderator put the group on hold or take it off hold, and reports the hold flag as a
 * control state. getState fetches the meeting client anew and reads isModerator and
 * groupsHoldState. performAction gates on that state and sends holdGroup calls with the negated
 * flag. Attendee and session listeners, registered in initialize and removed in destroy, call
 * onStateUpdated so the state is re-read after events.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class HoldSessionControl : SessionControl() {

    // 0: not a moderator, 2: moderator and group not on hold, 3: moderator and group on hold
    override fun getState() : Int {

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator
        // groupsHoldState is a Boolean, so a moderator is only ever activated (true) or enabled
        // (false).
        val groupsHoldState = meetingClient.jniSessionController.groupsHoldState

        if (moderator) {
            return if (groupsHoldState) STATE_ACTIVATED else STATE_ENABLED
        }

        return STATE_INACCESSIBLE
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Refreshes only for action codes 0, 1, 2, 3 or 5 with the bit of value 2 set in
            // actionFlags.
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
        // Hold changes trigger a refresh here instead of listening-mode changes.
        override fun onSessionHoldStateChanged(onHold: Boolean) {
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
        // Non-moderators and the no-client case get inaccessible from getState and stop here.
        if (state != STATE_ENABLED && state != STATE_ACTIVATED) {
            return
        }

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return
        if (!meetingClient.jniSessionController.isModerator) {
            return
        }

        // Both calls pass the negation of the current flag, first with 4 and then with 2. For
        // example, a held group (true) gives holdGroup(false, 4) then holdGroup(false, 2).
        if (meetingClient.jniSessionController.groupsHoldState) {
            meetingClient.jniSessionController.holdGroup(false, 4)
            meetingClient.jniSessionController.holdGroup(false, 2)
        } else {
            meetingClient.jniSessionController.holdGroup(true, 4)
            meetingClient.jniSessionController.holdGroup(true, 2)
        }
    }
}
