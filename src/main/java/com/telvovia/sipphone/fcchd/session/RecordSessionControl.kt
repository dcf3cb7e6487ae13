/*
 * Reports and toggles session recording for a moderator. It combines the meeting-wide recording
 * attribute with the session's own recording flag, both read from the client returned by get(8).
 * Attendee actions, meeting-attribute updates and session events, including recording-state
 * changes, all call onStateUpdated. The listeners are registered in initialize after the base
 * listener and removed in destroy.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingAttributes
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.Session

abstract class RecordSessionControl : SessionControl() {

    /**
     * Only the listed action codes with bit value 2 in actionFlags trigger a refresh.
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

    /**
     * Every attribute update refreshes, not only recording; getState then re-reads
     * recordingAttribute.
     */
    private val jniMeetingAttributesListener = object : JniMeetingAttributes.Listener {
        override fun onAttributeUpdated(attribute: MeetingAttributes.Attribute) {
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

        override fun onSessionRecordingStateChanged(isRecordingActive: Boolean) {
            onStateUpdated()
        }
    }

    override fun initialize() {
        super.initialize()
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addMeetingAttributesListener(jniMeetingAttributesListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
    }

    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeMeetingAttributesListener(jniMeetingAttributesListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
    }

    /**
     * Returns only three states. STATE_ACTIVATED means the session is recording, and STATE_ENABLED
     * means only the meeting attribute is nonzero. STATE_INACCESSIBLE covers non-moderators, a
     * null client, or neither flag set. For example, attribute 0 with recording active still gives
     * STATE_ACTIVATED.
     */
    override fun getState(): Int {
        var state = STATE_INACCESSIBLE
        val client = JniMeetingClient.Instance.get(8)
        if (client != null) {
            val isModerator = client.jniSessionController.isModerator
            // Any nonzero attribute value counts as recording being available for the meeting.
            val isGlobalRecordingOn = client
                    .jniMeetingAttributes
                    .recordingAttribute != 0
            val isRecordingOn = client.jniSessionController.isRecordingActive
            state = when {
                isModerator -> when {
                    isGlobalRecordingOn || isRecordingOn -> {
                        when {
                            isRecordingOn -> STATE_ACTIVATED
                            else -> STATE_ENABLED
                        }
                    }
                    else -> STATE_INACCESSIBLE
                }
                else -> STATE_INACCESSIBLE
            }
        }
        return state
    }

    /**
     * Guarded by getState, so it toggles only for a moderator while recording is on or allowed by
     * the attribute. The moderator flag is checked again on the freshly fetched client before
     * toggleRecording is called.
     */
    fun performAction() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {
            val client = JniMeetingClient.Instance.get(8)
            if (client != null) {
                if (client.jniSessionController.isModerator) {
                    client.jniSessionController.toggleRecording()
                }
            }
        }
    }
}
