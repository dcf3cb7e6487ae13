/*
 * Gives a moderator control of a question-and-answer queue. It reports whether Q&A mode is on,
 * whether any attendee in the client's own sub-conference is asking or talking, and how many
 * questions are waiting. It also lets the moderator advance, clear, start or stop the queue. Every
 * read goes through the client returned by JniMeetingClient.Instance.get(8); when that is null,
 * queries fall back to STATE_INACCESSIBLE, zero or false, and actions do nothing. Attendee and
 * session events, including listening-mode changes, call onStateUpdated so the owner can query
 * again.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.Attendees
import com.telvovia.meetingclient.jni.model.Session

abstract class QaSessionControl : SessionControl() {

    /**
     * Refreshes on the listed action codes whatever actionFlags holds, unlike the attendee
     * listeners in the other controls, which also test bit value 2.
     */
    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when (action) {
                0,
                1,
                3,
                5 -> {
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

        // A listening-mode change can flip the isQaMode test used by getState, getQuestionsCount
        // and isQaSessionActive, so it triggers a refresh.
        override fun onSessionListeningModeChanged(listeningMode: Int) {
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

    /**
     * Non-moderators always get STATE_INACCESSIBLE. A moderator gets STATE_DISABLED outside Q&A
     * mode and STATE_ENABLED in Q&A mode when no attendee matches. The first matching attendee
     * gives STATE_ACTIVATED.
     */
    override fun getState(): Int {
        var state = STATE_INACCESSIBLE
        val client = JniMeetingClient.Instance.get(8)
        if (client != null) {
            val isModerator = client.jniSessionController.isModerator
            val isQaMode = client.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA
            state = when {
                isModerator -> {
                    when {
                        isQaMode -> {
                            // Any attendee of this sub-conference with a pending or ongoing question
                            var hasSubQA = false
                            val attendees: Attendees = client.jniAttendeeController.attendees
                            for (index in 0 until attendees.count) {
                                val attendee: Attendee = attendees[index]
                                // An attendee matches only if it has no service session, belongs
                                // to the client's current sub-conference, and has either a
                                // question request or an ongoing talk; the loop stops at the first
                                // match.
                                if (!attendee.hasServiceSession()
                                        && attendee.isInSubConference(
                                                client.jniSessionController.clientSessionSubConferenceNumber)
                                        && (attendee.isQaRequest || attendee.isQaTalk)) {
                                    hasSubQA = true
                                    break
                                }
                            }
                            when {
                                hasSubQA -> STATE_ACTIVATED
                                else -> STATE_ENABLED
                            }
                        }
                        else -> STATE_DISABLED
                    }
                }
                else -> STATE_INACCESSIBLE
            }
        }
        return state
    }

    /**
     * Uses the same moderator and Q&A-mode gate as getState, but excludes attendees already
     * talking. For example, three matching attendees flagged as requests, one of which is also
     * talking, give 2. Outside Q&A mode, or for a non-moderator, the result is 0.
     */
    fun getQuestionsCount(): Int {
        var result = 0
        val client = JniMeetingClient.Instance.get(8)
        if (client != null) {
            val isModerator = client.jniSessionController.isModerator
            val isQaMode = client.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA
            if (isModerator && isQaMode) {
                // Questions waiting in the queue, not yet being answered
                val attendees: Attendees = client.jniAttendeeController.attendees
                for (index in 0 until attendees.count) {
                    val attendee: Attendee = attendees[index]
                    if (!attendee.hasServiceSession()
                            && attendee.isInSubConference(
                                    client.jniSessionController.clientSessionSubConferenceNumber)
                            && attendee.isQaRequest
                            && !attendee.isQaTalk) {
                        result++
                    }
                }
            }
        }
        return result
    }

    /**
     * Applies the same moderator and Q&A-mode test as getState without scanning the attendee list.
     */
    fun isQaSessionActive(): Boolean {
        var result = false
        val client = JniMeetingClient.Instance.get(8)
        if (client != null) {
            val isModerator = client.jniSessionController.isModerator
            val isQaMode = client.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA
            result = isModerator && isQaMode
        }
        return result
    }

    /**
     * Requires STATE_ENABLED or STATE_ACTIVATED, which getState returns only for a moderator in
     * Q&A mode. The client is then fetched again and its moderator flag checked before qaTalkNext
     * is called.
     */
    fun nextQuestion() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {
            val client = JniMeetingClient.Instance.get(8)
            if (client != null) {
                if (client.jniSessionController.isModerator) {
                    client.jniSessionController.qaTalkNext()
                }
            }
        }
    }

    /**
     * Has the same guards as nextQuestion, so the queue is cleared only by a moderator while Q&A
     * mode is on.
     */
    fun clearQueue() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {
            val client = JniMeetingClient.Instance.get(8)
            if (client != null) {
                if (client.jniSessionController.isModerator) {
                    client.jniSessionController.qaClearQueue()
                }
            }
        }
    }

    /**
     * Accepts any state except STATE_INACCESSIBLE, so a moderator outside Q&A mode
     * (STATE_DISABLED) can switch it on with setQAMode(true).
     */
    fun startSession() {
        if (getState() != STATE_INACCESSIBLE) {
            val client = JniMeetingClient.Instance.get(8)
            if (client != null) {
                if (client.jniSessionController.isModerator) {
                    client.jniSessionController.setQAMode(true)
                }
            }
        }
    }

    /**
     * The guard also passes in STATE_DISABLED, so setQAMode(false) is sent even when Q&A mode is
     * already off.
     */
    fun endSession() {
        if (getState() != STATE_INACCESSIBLE) {
            val client = JniMeetingClient.Instance.get(8)
            if (client != null) {
                if (client.jniSessionController.isModerator) {
                    client.jniSessionController.setQAMode(false)
                }
            }
        }
    }

}
