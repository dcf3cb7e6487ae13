/*
 * Lets a moderator lock or unlock the session and reports the lock flag as a control state.
 * getState fetches the meeting client anew and reads isModerator and isLocked. performAction gates
 * on that state and calls toggleLock. Attendee and session listeners, added in initialize and
 * removed in destroy, call onStateUpdated so the state is read again after lock changes and
 * session events.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Session

@Suppress("RedundantIf")
abstract class LockSessionControl : SessionControl() {

    // 0: not a moderator, 2: moderator and session unlocked, 3: moderator and session locked
    override fun getState() : Int {

        val meetingClient = JniMeetingClient.Instance.get(8) ?: return STATE_INACCESSIBLE
        val moderator = meetingClient.jniSessionController.isModerator
        // isLocked is a Boolean, so a moderator is only activated (locked) or enabled (unlocked).
        val locked = meetingClient.jniSessionController.isLocked

        if (moderator) {
            return if (locked) STATE_ACTIVATED else STATE_ENABLED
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
        // Lock changes trigger a refresh, so the activated state follows isLocked.
        override fun onSessionLockStateChanged(isLocked: Boolean) {
            onStateUpdated()
        }
    }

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

        // toggleLock takes no target flag, so the new lock state depends on the controller's
        // current one rather than on the state read above.
        meetingClient.jniSessionController.toggleLock()
    }
}
