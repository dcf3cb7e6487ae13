/*
 * Connects a Flutter UI to the native meeting client over one method channel. Calls from Flutter
 * arrive in handleRequest, which acknowledges most of them at once and then starts or ends a
 * session, sends DTMF, toggles audio, pages through attendees or drives one of eight session
 * controls. Events flow the other way through listeners registered on JniMeetingClient.Instance
 * and on the permissions controller, which turn client, session, attendee and voice callbacks into
 * outbound calls such as onClientStateUpdated. Starting a session or audio may wait for a
 * RECORD_AUDIO review, so the built parameters are parked in pendingSessionParams until that
 * review's callback arrives. doInitialize must run before any traffic, and doDestroy unregisters
 * everything it registered.
 */
package com.telvovia.sipphone.fcchd.channels

import android.Manifest
import android.os.Bundle

import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniApi
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniAudioSession
import com.telvovia.meetingclient.jni.JniEnvironmentData
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.JniSessionController
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Attendee
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import com.telvovia.meetingclient.jni.model.MeetingSettings
import com.telvovia.meetingclient.jni.model.Session
import com.telvovia.meetingclient.jni.views.controllers.JniAttendeeActions
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.session.AttendeesProvider
import com.telvovia.sipphone.fcchd.session.HoldSessionControl
import com.telvovia.sipphone.fcchd.session.ListeningModeSessionControl
import com.telvovia.sipphone.fcchd.session.LockSessionControl
import com.telvovia.sipphone.fcchd.session.MuteSessionControl
import com.telvovia.sipphone.fcchd.session.QaSessionControl
import com.telvovia.sipphone.fcchd.session.QuestionSessionControl
import com.telvovia.sipphone.fcchd.session.RecordSessionControl
import com.telvovia.sipphone.fcchd.session.SpeakerSessionControl
import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import com.telvovia.sipphone.fcchd.utils.Keyguard

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.max
import kotlin.math.min

/**
 * The integer codes sent to Flutter are this channel's own numbering, not the native values.
 * Helper methods translate between the two, so changing a code on either side also means updating
 * its translation here.
 */
@Suppress("PrivatePropertyName")
class SessionChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {

    /* Channel */

    private val CHANNEL = "com.telvovia.sipphone.fcchd/sessionChannel"

    /**
     * Stays null until doInitialize runs. Every outbound send uses a safe call, so a native event
     * that fires before then is dropped, not queued.
     */
    private var methodChannel: MethodChannel? = null

    /* In-methods */

    private val IN_METHOD_START_SESSION = "startSession"
    private val IN_METHOD_END_SESSION = "endSession"
    private val IN_METHOD_SEND_DTMF = "sendDtmf"
    private val IN_METHOD_START_AUDIO = "startAudio"
    private val IN_METHOD_STOP_AUDIO = "stopAudio"
    private val IN_METHOD_REQUEST_DURATION = "requestDuration"
    private val IN_METHOD_REQUEST_STATE = "requestState"
    private val IN_METHOD_REQUEST_ATTENDEES = "requestAttendees"
    private val IN_METHOD_REQUEST_ATTENDEES_COUNT = "requestAttendeesCount"
    private val IN_METHOD_PERFORM_ATTENDEE_ACTION = "performAttendeeAction"
    private val IN_METHOD_PERFORM_MUTE_CTRL_ACTION = "performMuteCtrlAction"
    private val IN_METHOD_PERFORM_HOLD_CTRL_ACTION = "performHoldCtrlAction"
    private val IN_METHOD_PERFORM_SPEAKER_CTRL_ACTION = "performSpeakerCtrlAction"
    private val IN_METHOD_PERFORM_QA_CTRL_CLEAR_QUEUE_ACTION = "performQaCtrlClearQueueAction"
    private val IN_METHOD_PERFORM_QA_CTRL_START_SESSION_ACTION = "performQaCtrlStartSessionAction"
    private val IN_METHOD_PERFORM_QA_CTRL_END_SESSION_ACTION = "performQaCtrlEndSessionAction"
    private val IN_METHOD_PERFORM_QA_CTRL_NEXT_QUESTION_ACTION = "performQaCtrlNextQuestionAction"
    private val IN_METHOD_PERFORM_QUESTION_CTRL_ACTION = "performQuestionCtrlAction"
    private val IN_METHOD_PERFORM_LOCK_CTRL_ACTION = "performLockCtrlAction"
    private val IN_METHOD_PERFORM_RECORD_CTRL_ACTION = "performRecordCtrlAction"
    private val IN_METHOD_PERFORM_LISTENING_MODE_CTRL_ACTION = "performListeningModeCtrlAction"

    /* Out-methods */

    private val OUT_METHOD_ON_CLIENT_STATE_UPDATED = "onClientStateUpdated"
    /**
     * Outbound names are only ever sent with invokeMethod. None of them is handled in
     * handleRequest.
     */
    private val OUT_METHOD_ON_CLIENT_DISCONNECT = "onClientDisconnect"
    private val OUT_METHOD_ON_ATTENDEE_JOINED = "onAttendeeJoined"
    private val OUT_METHOD_ON_ATTENDEE_LEFT = "onAttendeeLeft"
    private val OUT_METHOD_ON_ATTENDEE_TALK = "onAttendeeTalk"
    private val OUT_METHOD_ON_ATTENDEE_QUESTION = "onAttendeeQuestion"
    private val OUT_METHOD_ON_MUTE_CTRL_STATE_UPDATED = "onMuteCtrlStateUpdated"
    private val OUT_METHOD_ON_HOLD_CTRL_STATE_UPDATED = "onHoldCtrlStateUpdated"
    private val OUT_METHOD_ON_SPEAKER_CTRL_STATE_UPDATED = "onSpeakerCtrlStateUpdated"
    private val OUT_METHOD_ON_QA_CTRL_STATE_UPDATED = "onQaCtrlStateUpdated"
    private val OUT_METHOD_ON_QUESTION_CTRL_STATE_UPDATED = "onQuestionCtrlStateUpdated"
    private val OUT_METHOD_ON_LOCK_CTRL_STATE_UPDATED = "onLockCtrlStateUpdated"
    private val OUT_METHOD_ON_RECORD_CTRL_STATE_UPDATED = "onRecordCtrlStateUpdated"
    private val OUT_METHOD_ON_RECORDING_WARNING = "onRecordingWarning"
    private val OUT_METHOD_ON_RECORDING_FAILURE = "onRecordingFailure"
    private val OUT_METHOD_ON_LISTENING_MODE_CTRL_STATE_UPDATED = "onListeningModeCtrlStateUpdated"

    /* Attributes (in) */

    private val ATTR_APP_NAME = "appName"
    /**
     * This key and ATTR_CLIENT_SESSION_ID are listed with the inbound keys but are only written,
     * as keys of the onClientStateUpdated payload. Their values are turned into strings there.
     */
    private val ATTR_CONFERENCE_ID = "conferenceId"
    private val ATTR_CLIENT_SESSION_ID = "clientSessionId"
    private val ATTR_PHONE_NUMBER = "phoneNumber"
    private val ATTR_ACCESS_CODE = "accessCode"
    private val ATTR_NAME = "name"
    private val ATTR_EMAIL = "email"
    private val ATTR_SBC_URL = "sbcUrl"
    private val ATTR_GATEWAY_URL = "gatewayUrl"
    /**
     * Serves both ways: it is read as the moderator pin in startSession and written as the current
     * pin in the client state payload.
     */
    private val ATTR_PIN = "pin"
    private val ATTR_VOICE_REQUIRED = "voiceRequired"
    private val ATTR_DTMF = "dtmf"
    private val ATTR_FIRST_INDEX = "firstIndex"
    private val ATTR_LAST_INDEX = "lastIndex"
    private val ATTR_ACTION = "action"
    private val ATTR_ATTENDEE = "attendee"
    private val ATTR_END_MEETING = "endMeeting"

    /* Attributes (out) */

    private val ATTR_STATE = "state"
    private val ATTR_ATTENDEES = "attendees"
    private val ATTR_ATTENDEES_COUNT = "count"
    private val ATTR_ATTENDEES_INDEX = "index"
    private val ATTR_ATTENDEE_ID = "id"
    private val ATTR_ATTENDEE_PRIMARY_IDENTIFIER = "primaryIdentifier"
    private val ATTR_ATTENDEE_SECONDARY_IDENTIFIER = "secondaryIdentifier"
    /**
     * Has the same string as ATTR_STATE, but the two are used in different maps (one attendee
     * entry versus the client or control state), so they never collide.
     */
    private val ATTR_ATTENDEE_STATE = "state"
    private val ATTR_ATTENDEE_ACTIVE_SPEAKER_STATE = "activeSpeakerState"
    private val ATTR_ATTENDEE_ACTIVE_SPEAKER_LEVEL = "activeSpeakerLevel"
    private val ATTR_ATTENDEE_ACTIONS = "actions"
    private val ATTR_VOICE_STATE = "voice_state"
    private val ATTR_QA_SESSION_STATE = "qaSessionState"
    private val ATTR_QUESTIONS_COUNT = "questionsCount"
    private val ATTR_ROLE = "role"
    private val ATTR_MESSAGE = "message"

    /* Settings and meeting attributes (in) */

    private val ATTR_SETTING_BLUETOOTH_PROFILE = "settingBluetoothProfile"
    private val ATTR_SETTING_EC = "settingEc"
    private val ATTR_SETTING_AGC = "settingAgc"
    private val ATTR_SHOW_ALL_PARTICIPANTS = "attrShowAllParticipants"
    private val ATTR_ANNOUNCE_PARTICIPANTS_COUNT = "attrAnnounceParticipantsCount"
    private val ATTR_ENTRY_EXIT_TONES = "attrEntryExitTones"
    private val ATTR_ASK_JOB_CODE = "attrAskJobCode"
    private val ATTR_RECORDING = "attrRecording"
    /**
     * This key and the next are read as Int and become the StartWait and StopWait meeting
     * attributes, with 0 used when Flutter omits them.
     */
    private val ATTR_WAIT_FOR_HOST = "attrWaitForHots"
    private val ATTR_CONTINUE_WITHOUT_HOST = "attrContinueWithoutHots"
    private val ATTR_LISTENING_MODE = "listeningMode"

    /* Attribute values (in) */

    private val ATTR_RECORDING_VALUE_OFF = 0
    /**
     * These inbound values go through convertRecordAttribute, which passes 0, 1 and 2 through
     * unchanged and turns any other value into 0.
     */
    private val ATTR_RECORDING_VALUE_ON = 1
    private val ATTR_RECORDING_VALUE_AUTO = 2

    /* Attendee attribute values */

    private val ATTENDEE_ACTION_MUTE = 1
    /**
     * Each action is a distinct bit so that getAttendeeActions can OR several of them into one
     * "allowed actions" value. performAttendeeAction, however, matches one exact code per call.
     */
    private val ATTENDEE_ACTION_UNMUTE = 2
    private val ATTENDEE_ACTION_PUT_ON_HOLD = 4
    private val ATTENDEE_ACTION_PUT_OFF_HOLD = 8
    private val ATTENDEE_ACTION_PICK_QUESTION = 16
    private val ATTENDEE_ACTION_REMOVE_QUESTION = 32
    private val ATTENDEE_ACTION_DISCONNECT = 64

    private val ATTENDEE_ACTIVE_SPEAKER_STATE_INACTIVE = 0
    /**
     * Produced by getAttendeeActiveSpeakerState, which inverts the native order: native 0 becomes
     * ACTIVE (2) and native 1 becomes RECENT (1).
     */
    private val ATTENDEE_ACTIVE_SPEAKER_STATE_RECENT = 1
    private val ATTENDEE_ACTIVE_SPEAKER_STATE_ACTIVE = 2

    private val ATTENDEE_STATE_CLIENT = 0b00000001
    /**
     * These bits are OR-ed together by getAttendeeState. For example, a muted host with two
     * sessions gives 2 | 4 | 64 = 70.
     */
    private val ATTENDEE_STATE_HOST = 0b00000010
    private val ATTENDEE_STATE_MUTED = 0b00000100
    private val ATTENDEE_STATE_ON_HOLD = 0b00001000
    private val ATTENDEE_STATE_QA_REQUEST = 0b00010000
    private val ATTENDEE_STATE_QA_TALK = 0b00100000
    private val ATTENDEE_STATE_BUNDLED = 0b01000000

    /* Client state */

    private val CLIENT_STATE_IDLE = 0
    /**
     * Set by dispatchClientState: native state 1 gives IDLE, both 2 and 4 give STARTING, 8 gives
     * ACTIVE, 16 gives ON_HOLD, and anything else falls back to IDLE.
     */
    private val CLIENT_STATE_STARTING = 1
    private val CLIENT_STATE_ACTIVE = 2
    private val CLIENT_STATE_ON_HOLD = 3

    /* Voice state */

    private val VOICE_STATE_INACTIVE = 0
    /**
     * Native voice state 1 maps to ACTIVE and 4 maps to BUNDLED. Every other native value,
     * including a missing client, reports INACTIVE.
     */
    private val VOICE_STATE_ACTIVE = 1
    private val VOICE_STATE_BUNDLED = 2

    /* Role */

    private val CLIENT_ROLE_UNKNOWN = 0
    /**
     * Derived from the client session's mRoleType: 0 or no session gives UNKNOWN, 1 gives HOST,
     * and any other value gives PARTICIPANT.
     */
    private val CLIENT_ROLE_HOST = 1
    private val CLIENT_ROLE_PARTICIPANT = 2

    /* Settings */

    private val SETTING_BLUETOOTH_PROFILE_SCO = 0
    /**
     * The Flutter numbering is the reverse of the native one: getMeetingSettings passes 1 for SCO
     * and 0 for A2DP, and unknown values are treated as SCO.
     */
    private val SETTING_BLUETOOTH_PROFILE_A2DP = 1

    private val SETTING_EC_DISABLED = 0
    /**
     * getMeetingSettings passes these three values through unchanged to setVoiceEc. Any other
     * value, or null, becomes 0 (disabled).
     */
    private val SETTING_EC_NORMAL = 1
    private val SETTING_EC_AGGRESSIVE = 2

    /**
     * Written by every startSession call and read when the session permission review completes. It
     * is never cleared, so a later review with the same request id would reuse the last parameters
     * built.
     */
    private var pendingSessionParams: JniMeetingParams? = null

    /**
     * Holds the eight controls whose state changes are pushed to Flutter. It is initialized and
     * destroyed together with this channel.
     */
    private val sessionControls = SessionControls()

    /**
     * Supplies the attendee list behind requestAttendeesCount and requestAttendees. Both read its
     * current attendees snapshot.
     */
    private val attendeesProvider = AttendeesProvider()

    /**
     * The same instance reports which native actions are allowed for an attendee
     * (getAttendeeActions) and carries out the one Flutter picks (performAttendeeAction).
     */
    private val attendeeActions = JniAttendeeActions()

    private val permissionsControllerListener = object : PermissionsController.Listener {

        override fun onPermissionsReviewed(requestId: Int, args: Bundle?, permissions: Array<out String>?) {
            // Routes the review result by request id, so each id resumes the flow that asked for
            // it. The permissions array is not inspected here: the follow-up runs whenever the
            // review for that id completes.
            when (requestId) {
                SESSION_PERMISSION_REQUEST_ID -> {
                    doStartSession(pendingSessionParams)
                }
                AUDIO_PERMISSION_REQUEST_ID -> {
                    doStartAudio()
                }
            }
        }
    }

    /**
     * Every client lifecycle callback except termination just re-sends the whole client state.
     * Termination instead sends a disconnect event with a reason.
     */
    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {

        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            dispatchClientState()
        }

        override fun onJniMeetingClientTerminated(jniClient: JniMeetingClient) {
            // Read here and sent as meetingFlowEffective in the disconnect payload.
            val meaningfulMeeting = jniClient.jniMeetingStatistics.isMeaningfulMeeting
            val context = Application.getInstance()

            // Stays null for code 0, for any code not listed and when there is no close reason. It
            // is then sent as an empty string.
            var disconnectReason: String? = null
            val closeReason = jniClient.sessionCloseReason
            if (closeReason != null) {
                // Reason codes as reported by the meeting client; unlisted codes carry no text
                when (closeReason.reason) {
                    0 -> {
                        /* Nothing */
                    }
                    1, 2 -> {
                        disconnectReason = Application.getInstance()
                                .getString(R.string.leave_reason_unknown)
                    }
                    0x40000000 -> {
                        disconnectReason = JniApi.Utils.leaveReasonToUserFriendlyText(context, closeReason.reasonDescription)
                    }
                    0x40000001 -> {
                        disconnectReason = Application.getInstance()
                                .getString(R.string.leave_reason_bridge_unknown)
                    }
                }
            }

            methodChannel?.invokeMethod(
                    OUT_METHOD_ON_CLIENT_DISCONNECT, mapOf(
                    "disconnectReason" to (disconnectReason ?: ""),
                    "meetingFlowEffective" to meaningfulMeeting))
        }

        override fun onJniMeetingClientDestroyed() {
            dispatchClientState()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            dispatchClientState()
        }
    }

    /**
     * Session start, establishment, join and pin changes all re-send the client state, since the
     * payload includes the conference id, session id and pin. Recording messages are forwarded as
     * their own events.
     */
    private val jniSessionControllerListener = object : JniSessionController.ListenerImpl() {

        override fun onSessionStarted() {
            dispatchClientState()
        }

        override fun onSessionEstablished(sessionId: Long) {
            dispatchClientState()
        }

        override fun onSessionJoined() {
            dispatchClientState()
        }

        override fun onSessionPinChanged(pin: String?) {
            dispatchClientState()
        }

        override fun onSessionRecordingWarning(text: String?) {
            // A null text is sent as an empty message, so Flutter always receives a string.
            methodChannel?.invokeMethod(OUT_METHOD_ON_RECORDING_WARNING, mapOf(
                    ATTR_MESSAGE to (text ?: "")
            ))
        }

        override fun onSessionRecordingFailure(text: String?) {
            methodChannel?.invokeMethod(OUT_METHOD_ON_RECORDING_FAILURE, mapOf(
                    ATTR_MESSAGE to (text ?: "")
            ))
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            // Actions 0 and 2 refresh the client state only when flag 2 is set
            when (action) {
                0, 2 -> {
                    if (actionFlags and 2 != 0) {
                        dispatchClientState()
                    }
                }
                // Actions 1, 3 and 5 always refresh the client state, whatever the flags.
                1, 3, 5 -> {
                    dispatchClientState()
                }
            }

            when (action) {
                // Join announcements need entry tones enabled, tracking allowed, and a session
                // created after the client's own. The time check keeps attendees who were already
                // present when this client joined from being announced.
                0 -> {
                    val jniClient = JniMeetingClient.Instance.get(-1)
                    if (jniClient != null) {
                        if (jniClient.jniMeetingAttributes.entryTonesAttribute && isSessionTrackingAllowed(jniClient, session)) {
                            val clientSession = jniClient.jniSessionController.clientSession
                            val needTrackSession = clientSession != null && session.baseAttributes.mCreationTime > clientSession.baseAttributes.mCreationTime
                            if (needTrackSession) {
                                // The decorator is a shared instance: assign must come before
                                // primaryIdentifier is read, or the name of a previously assigned
                                // session would be sent.
                                Attendee.UIDecorator.getInstance().assign(session)

                                methodChannel?.invokeMethod(OUT_METHOD_ON_ATTENDEE_JOINED, mapOf(
                                        ATTR_ATTENDEE to (Attendee.UIDecorator.getInstance().primaryIdentifier ?: "")))
                            }
                        }
                    }
                }
                // Leave announcements apply the same tones and tracking checks as joins, but not
                // the creation-time check, so any tracked session that leaves is announced.
                1 -> {
                    val jniClient = JniMeetingClient.Instance.get(-1)
                    if (jniClient != null) {
                        if (jniClient.jniMeetingAttributes.entryTonesAttribute && isSessionTrackingAllowed(jniClient, session)) {
                            Attendee.UIDecorator.getInstance().assign(session)

                            methodChannel?.invokeMethod(OUT_METHOD_ON_ATTENDEE_LEFT, mapOf(
                                    ATTR_ATTENDEE to (Attendee.UIDecorator.getInstance().primaryIdentifier ?: "")))
                        }
                    }
                }
                // Q&A events are sent only when the client's role type is 1 and the listening mode
                // is LISTENING_MODE_QA. A session with mIsQaRequest set is reported as talking if
                // mIsQaTalk is also set, otherwise as asking a question.
                3 -> {
                    val jniClient = JniMeetingClient.Instance.get(-1)
                    if (jniClient != null) {
                        val clientSession = jniClient.jniSessionController.clientSession
                        if (clientSession != null && clientSession.baseAttributes.mRoleType == 1 && jniClient.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA) {

                            if (isSessionTrackingAllowed(jniClient, session)) {
                                Attendee.UIDecorator.getInstance().assign(session)

                                if (session.qaAttributes.mIsQaRequest) {
                                    methodChannel?.invokeMethod(if (session.qaAttributes.mIsQaTalk) OUT_METHOD_ON_ATTENDEE_TALK else OUT_METHOD_ON_ATTENDEE_QUESTION, mapOf(
                                            ATTR_ATTENDEE to (Attendee.UIDecorator.getInstance().primaryIdentifier ?: "")))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Tracks a session only when both it and the client session exist, it is not a service
        // session, and it is not the client's own session. Either the client's role type must be 1
        // or the meeting must show attendees.
        private fun isSessionTrackingAllowed(jniClient: JniMeetingClient, session: Session?): Boolean {
            val clientSession = jniClient.jniSessionController.clientSession
            val clientIsModerator = clientSession != null && clientSession.baseAttributes.mRoleType == 1
            return session != null && clientSession != null && !session.isService && !JniSessionController.Utils.isClientSession(session) && (clientIsModerator || jniClient.jniMeetingAttributes.showAttendeesAttribute)
        }
    }

    /**
     * Every voice state change re-sends the client state, since the payload carries the voice
     * state.
     */
    private val jniVoiceControllerListener = object : JniVoiceController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            dispatchClientState()
        }
    }

    /* Initialization */

    companion object {
        private val LOGGER = Log.Logger(SessionChannel::class.java)

        /**
         * Generated once when the class loads and shared by all instances. onPermissionsReviewed
         * compares against these ids to tell a session start from an audio start.
         */
        private val SESSION_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()

        private val AUDIO_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()
    }

    /**
     * The channel is created before the controls and listeners are registered, so any state update
     * emitted during registration can already be sent.
     */
    override fun doInitialize(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Exceptions from a request are logged and swallowed. If a branch throws before calling
        // result.success, Flutter gets no reply for that call.
        methodChannel!!.setMethodCallHandler { call, result ->
            try {
                handleRequest(call, result)
            } catch (e: Exception) {
                LOGGER.e("Failed to process flutter request [${call.method ?: ""}]: $e")
            }
        }

        sessionControls.initialize()

        attendeesProvider.initialize()

        // Each add here has a matching remove in doDestroy. Keep the two lists in step, or
        // callbacks will reach a destroyed channel.
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)

        PermissionsController.getInstance().addListener(permissionsControllerListener)
    }

    override fun doDestroy() {
        sessionControls.destroy()

        attendeesProvider.destroy()

        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeSessionControllerListener(jniSessionControllerListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)

        PermissionsController.getInstance().removeListener(permissionsControllerListener)
    }

    /* Methods */

    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        // Most branches complete the Flutter call with success(null) before doing the work, so the
        // Dart future resolves at once and later outcomes arrive only as outbound events. Only the
        // duration, attendee count and attendee page branches reply with data.
        if (method == null) {
            return
        }

        when (method.method) {
            IN_METHOD_START_SESSION -> {
                result ?: return
                result.success(null)

                // Missing settings and attribute arguments default to 0 or false here. The string
                // arguments and voiceRequired are passed on as possibly null.
                startSession(method.argument<String>(ATTR_APP_NAME), method.argument<String>(ATTR_PHONE_NUMBER), method.argument<String>(ATTR_ACCESS_CODE), method.argument<String>(ATTR_PIN), method.argument<String>(ATTR_NAME), method.argument<String>(ATTR_EMAIL), method.argument<String>(ATTR_SBC_URL), method.argument<String>(ATTR_GATEWAY_URL), method.argument<Boolean>(ATTR_VOICE_REQUIRED), method.argument<Int>(ATTR_SETTING_BLUETOOTH_PROFILE)
                        ?: 0, method.argument<Int>(ATTR_SETTING_EC) ?: 0, method.argument<Boolean>(ATTR_SETTING_AGC)
                        ?: false, method.argument<Boolean>(ATTR_SHOW_ALL_PARTICIPANTS)
                        ?: false, method.argument<Boolean>(ATTR_ANNOUNCE_PARTICIPANTS_COUNT)
                        ?: false, method.argument<Boolean>(ATTR_ENTRY_EXIT_TONES)
                        ?: false, method.argument<Boolean>(ATTR_ASK_JOB_CODE)
                        ?: false, method.argument<Int>(ATTR_RECORDING)
                        ?: 0, method.argument<Int>(ATTR_WAIT_FOR_HOST)
                        ?: 0, method.argument<Int>(ATTR_CONTINUE_WITHOUT_HOST)
                        ?: 0)

                return
            }
            IN_METHOD_END_SESSION -> {
                result ?: return
                result.success(null)

                endSession(method.argument<Boolean>(ATTR_END_MEETING))

                return
            }
            IN_METHOD_SEND_DTMF -> {
                result ?: return
                result.success(null)

                sendDtmf(method.argument<String>(ATTR_DTMF))

                return
            }
            IN_METHOD_START_AUDIO -> {
                result ?: return
                result.success(null)

                startAudio()

                return
            }
            IN_METHOD_STOP_AUDIO -> {
                result ?: return
                result.success(null)

                stopAudio()

                return
            }
            IN_METHOD_REQUEST_DURATION -> {
                result ?: return

                val jniClient = JniMeetingClient.Instance.get(-1)

                // Replies with the client's meetingDuration divided by 1000 using integer
                // division. It replies with 0 when no client exists.
                result.success((jniClient?.meetingDuration ?: 0) / 1000)

                return
            }
            IN_METHOD_REQUEST_STATE -> {
                result ?: return
                result.success(null)

                requestState()

                return
            }
            IN_METHOD_REQUEST_ATTENDEES_COUNT -> {
                result ?: return

                result.success(requestAttendeesCount())

                return
            }
            IN_METHOD_REQUEST_ATTENDEES -> {
                result ?: return

                // Both indexes may be null. requestAttendees clamps them before any list access.
                result.success(requestAttendees(method.argument<Int>(ATTR_FIRST_INDEX), method.argument<Int>(ATTR_LAST_INDEX)))

                return
            }
            IN_METHOD_PERFORM_ATTENDEE_ACTION -> {
                result ?: return
                result.success(null)

                performAttendeeAction(method.argument<Int>(ATTR_ACTION), method.argument<Int>(ATTR_ATTENDEE_ID))

                return
            }
            IN_METHOD_PERFORM_MUTE_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.muteSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_HOLD_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.holdSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_SPEAKER_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.speakerSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_QA_CTRL_CLEAR_QUEUE_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.qaSessionControl.clearQueue()

                return
            }
            IN_METHOD_PERFORM_QA_CTRL_START_SESSION_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.qaSessionControl.startSession()

                return
            }
            IN_METHOD_PERFORM_QA_CTRL_END_SESSION_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.qaSessionControl.endSession()

                return
            }
            IN_METHOD_PERFORM_QA_CTRL_NEXT_QUESTION_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.qaSessionControl.nextQuestion()

                return
            }
            IN_METHOD_PERFORM_QUESTION_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.questionSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_LOCK_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.lockSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_RECORD_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                sessionControls.recordSessionControl.performAction()

                return
            }
            IN_METHOD_PERFORM_LISTENING_MODE_CTRL_ACTION -> {
                result ?: return
                result.success(null)

                // A missing listening mode is passed to the control as 0.
                sessionControls.listeningModeSessionControl.performAction(method.argument<Int>(ATTR_LISTENING_MODE) ?: 0)

                return
            }
        }

        // Reached only for names that no branch matched, because every branch returns early.
        result?.notImplemented()
    }

    /**
     * Re-sends the client state and then all eight control states, so a newly shown Flutter screen
     * can sync without waiting for changes.
     */
    private fun requestState() {
        dispatchClientState()

        sessionControls.dispatchState()
    }

    /**
     * Null arguments become false or 0. The single entryExitTones flag drives both the entry and
     * the exit tones attributes.
     */
    private fun getMeetingAttributes(showAttendees: Boolean?, announceAttendeesCount: Boolean?, entryExitTones: Boolean?, askJobCode: Boolean?, recording: Int?, startWait: Int?, stopWait: Int?): MeetingAttributes {
        return MeetingAttributes().apply {
            putAttribute(MeetingAttributes.ShowAttendeesAttribute(showAttendees
                    ?: false))
            putAttribute(MeetingAttributes.AnnounceAttendeesCountAttribute(announceAttendeesCount
                    ?: false))
            putAttribute(MeetingAttributes.EntryTonesAttribute(entryExitTones
                    ?: false))
            putAttribute(MeetingAttributes.ExitTonesAttribute(entryExitTones
                    ?: false))
            putAttribute(MeetingAttributes.AskJobCodeAttribute(askJobCode
                    ?: false))
            putAttribute(MeetingAttributes.RecordingAttribute(convertRecordAttribute(recording
                    ?: 0)))
            putAttribute(MeetingAttributes.StartWaitAttribute(startWait
                    ?: 0))
            putAttribute(MeetingAttributes.StopWaitAttribute(stopWait
                    ?: 0))
        }
    }

    private fun getMeetingSettings(name: String?, bluetoothProfile: Int?, ec: Int?, agc: Boolean?): MeetingSettings {

        val settings = MeetingSettings()

        settings.setAttendeeName(name)
        settings.setEnabledProducts(-1)
        settings.setEnabledMedia(-1)

        // Noise suppression is always turned off, whatever Flutter sends.
        settings.setVoiceNs(false)

        // Example: Flutter sends 1 (A2DP), so setBluetoothProfile gets 0; a null or out-of-range
        // value gives 1, the same as SCO.
        when (bluetoothProfile) {
            SETTING_BLUETOOTH_PROFILE_SCO -> {
                settings.setBluetoothProfile(1)
            }
            SETTING_BLUETOOTH_PROFILE_A2DP -> {
                settings.setBluetoothProfile(0)
            }
            else -> {
                settings.setBluetoothProfile(1)
            }
        }

        when (ec) {
            SETTING_EC_DISABLED -> {
                settings.setVoiceEc(0)
            }
            SETTING_EC_NORMAL -> {
                settings.setVoiceEc(1)
            }
            SETTING_EC_AGGRESSIVE -> {
                settings.setVoiceEc(2)
            }
            else -> {
                settings.setVoiceEc(0)
            }
        }

        // Only an explicit true enables AGC; null counts as false.
        settings.setVoiceAgc(agc == true)

        return settings
    }

    private fun startSession(appName: String?, phoneNumber: String?, accessNumber: String?, pin: String?,
                             name: String?, email: String?, sbcUrl: String?, gatewayUrl: String?, voiceRequired: Boolean?, settingBluetoothProfile: Int?, settingEc: Int?, settingAgc: Boolean?,
                             attrShowAllParticipants: Boolean?, attrAnnounceParticipantsCount: Boolean?, attrEntryExitTones: Boolean?, attrAskJobCode: Boolean?,
                             attrRecording: Int?, attrWaitForHost: Int?, attrContinueWithoutHost: Int?) {
        // Audio uses the internet policy only when voiceRequired is exactly true. The camera is
        // always off.
        val audioPolicy = if (voiceRequired == true) JniMeetingParams.AUDIO_POLICY_INTERNET else JniMeetingParams.AUDIO_POLICY_NONE
        val cameraPolicy = JniMeetingParams.CAMERA_POLICY_OFF

        // The parameters are built and stored before any permission request, so the review
        // callback can start the session from pendingSessionParams.
        pendingSessionParams = JniMeetingParams.Builder()
                .setAppName(appName)
                .setPhoneNumber(phoneNumber)
                .setMeetingId(accessNumber)
                .setVoIPBaseUrl(sbcUrl)
                .setRemoteGateway(gatewayUrl)
                .setCallingName(name)
                .setEmail(email)
                .setModeratorPin(pin)
                .setAudioPolicy(audioPolicy)
                .setCameraPolicy(cameraPolicy)
                .setWelcomePromptEnabled(true)
                .setPhoneModeEnabled(false)
                .setLeaveMeetingDelay(0)
                .setAttributes(getMeetingAttributes(attrShowAllParticipants, attrAnnounceParticipantsCount, attrEntryExitTones, attrAskJobCode, attrRecording, attrWaitForHost, attrContinueWithoutHost))
                .setSettings(getMeetingSettings(name, settingBluetoothProfile, settingEc, settingAgc))
                .setEnvironmentData(JniEnvironmentData())
                .setMicrophonePolicy(JniMeetingParams.MICROPHONE_POLICY_ON)
                .build()

        // With internet audio, the session start is deferred. The permission request runs inside
        // the keyguard callback, and doStartSession runs later from the permissions listener.
        // Without audio, the session starts at once.
        if (audioPolicy == JniMeetingParams.AUDIO_POLICY_INTERNET) {
            Keyguard.dismissAndPerformAction(flutterActivity) {
                val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
                PermissionsController.getInstance().requestPermissions(flutterActivity,
                        SESSION_PERMISSION_REQUEST_ID, null, permissions)
            }
        } else {
            doStartSession(pendingSessionParams)
        }
    }

    /**
     * Does nothing on null parameters, which can happen when a review arrives before any
     * startSession call.
     */
    private fun doStartSession(jniMeetingParams: JniMeetingParams?) {
        if (jniMeetingParams != null) {
            JniMeetingClient.Instance.createAndStartMeeting(jniMeetingParams)
        }
    }

    private fun endSession(endMeeting : Boolean?) {
        // Only an explicit true ends the meeting. Both null and false take the stop path.
        if (endMeeting != null && endMeeting) {
            JniMeetingClient.Instance.endMeetingAndDestroy()
        } else {
            JniMeetingClient.Instance.stopMeetingAndDestroy()
        }
    }

    private fun sendDtmf(dtmf: String?) {
        // Null or whitespace-only strings are ignored. Otherwise the whole string is handed to the
        // voice controller in one call.
        if (dtmf == null || dtmf.isBlank()) {
            return
        }

        val jniClient = JniMeetingClient.Instance.get(-1)
        // Sends only while the voice controller state is 1, the same native value that
        // dispatchClientState reports as VOICE_STATE_ACTIVE.
        if (jniClient != null && jniClient.jniVoiceController.state == 1) {
            jniClient.jniVoiceController.sendDtmf(dtmf)
        }
    }

    private fun startAudio() {
        // Always goes through the keyguard and a RECORD_AUDIO review. The voice controller is
        // started later, from the permissions listener, in doStartAudio.
        Keyguard.dismissAndPerformAction(flutterActivity) {
            val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
            PermissionsController.getInstance().requestPermissions(flutterActivity,
                    AUDIO_PERMISSION_REQUEST_ID, null, permissions)
        }
    }

    private fun doStartAudio() {
        val jniClient = JniMeetingClient.Instance.get(8)
        if (jniClient != null) {
            // Starts only from native voice state 0, so repeated calls do not restart a voice
            // controller that is already running.
            if (jniClient.jniVoiceController.state == 0) {
                jniClient.jniVoiceController.start()
            }
        }
    }

    private fun stopAudio() {
        val jniClient = JniMeetingClient.Instance.get(-1)
        if (jniClient != null) {
            // Stops only from state 1. In any other state, including bundled, the call does
            // nothing.
            if (jniClient.jniVoiceController.state == 1) {
                jniClient.jniVoiceController.stop()
            }
        }
    }

    private fun requestAttendeesCount(): Int {
        return attendeesProvider.attendees.size
    }

    private fun getAttendeeState(jniClient: JniMeetingClient, attendee: Attendee): Int {
        var state = 0

        // Builds the ATTENDEE_STATE bitmask one flag at a time. Mute comes from the attendee's
        // audio session, and is left unset when that session is null.
        if (jniClient.jniSessionController.isClientAttendee(attendee)) {
            state = state or ATTENDEE_STATE_CLIENT
        }
        if (attendee.roleType == 1) {
            state = state or ATTENDEE_STATE_HOST
        }
        if (JniAudioSession.get(attendee)?.baseAttributes?.mMuteActual == true) {
            state = state or ATTENDEE_STATE_MUTED
        }
        if (attendee.isHoldActual) {
            state = state or ATTENDEE_STATE_ON_HOLD
        }
        // Q&A states apply only in listening mode 3
        if (jniClient.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA && attendee.isQaTalk) {
            // QA_TALK takes precedence over QA_REQUEST, so at most one of the two bits is set for
            // an attendee.
            state = state or ATTENDEE_STATE_QA_TALK
        } else if (jniClient.jniSessionController.groupsListeningMode == ListeningModeSessionControl.LISTENING_MODE_QA && attendee.isQaRequest) {
            state = state or ATTENDEE_STATE_QA_REQUEST
        }
        // An attendee with more than one session is flagged as bundled.
        if (attendee.sessionsCount > 1) {
            state = state or ATTENDEE_STATE_BUNDLED
        }

        return state
    }

    private fun getAttendeeActiveSpeakerState(attendee: Attendee): Int {
        // Example: native state 0 gives 2 (ACTIVE), 1 gives 1 (RECENT), and anything else gives 0
        // (INACTIVE).
        return when (attendee.peekActiveSpeakerState()) {
            0 -> {
                ATTENDEE_ACTIVE_SPEAKER_STATE_ACTIVE
            }
            1 -> {
                ATTENDEE_ACTIVE_SPEAKER_STATE_RECENT
            }
            else -> {
                ATTENDEE_ACTIVE_SPEAKER_STATE_INACTIVE
            }
        }
    }

    private fun getAttendeeActiveSpeakerLevel(attendee: Attendee): Int {
        return attendee.activeSpeakerLevel
    }

    private fun getAttendeeActions(channel: SessionChannel, jniClient: JniMeetingClient, attendee: Attendee): Int {
        var actions = 0

        // Map native attendee action flags to channel action flags
        val attendeeActions = channel.attendeeActions.getActions(attendee.id)

        // Bits not checked below are dropped. Example: native 0x80 | 0x100 gives UNMUTE |
        // PUT_ON_HOLD = 2 | 4 = 6.
        if (attendeeActions and 0x80 != 0) {
            actions = actions or ATTENDEE_ACTION_UNMUTE
        }
        if (attendeeActions and 0x40 != 0) {
            actions = actions or ATTENDEE_ACTION_MUTE
        }
        if (attendeeActions and 0x100 != 0) {
            actions = actions or ATTENDEE_ACTION_PUT_ON_HOLD
        }
        if (attendeeActions and 0x200 != 0) {
            actions = actions or ATTENDEE_ACTION_PUT_OFF_HOLD
        }
        if (attendeeActions and 0x800 != 0) {
            actions = actions or ATTENDEE_ACTION_PICK_QUESTION
        }
        if (attendeeActions and 0x1000 != 0) {
            actions = actions or ATTENDEE_ACTION_REMOVE_QUESTION
        }
        if (attendeeActions and 0x100000 != 0) {
            actions = actions or ATTENDEE_ACTION_DISCONNECT
        }

        return actions
    }

    private fun attendeeToMap(channel: SessionChannel, jniClient: JniMeetingClient, attendee: Attendee): Map<String, Any> {
        // Attendees with no sessions get empty identifiers, whatever the UI identifiers hold.
        return mapOf(
                ATTR_ATTENDEE_ID to attendee.id,
                ATTR_ATTENDEE_PRIMARY_IDENTIFIER to (if (attendee.sessionsCount <= 0) "" else (attendee.uiPrimaryIdentifier
                        ?: "")),
                ATTR_ATTENDEE_SECONDARY_IDENTIFIER to (if (attendee.sessionsCount <= 0) "" else (attendee.uiSecondaryIdentifier
                        ?: "")),
                ATTR_ATTENDEE_STATE to getAttendeeState(jniClient, attendee),
                ATTR_ATTENDEE_ACTIVE_SPEAKER_STATE to getAttendeeActiveSpeakerState(attendee),
                ATTR_ATTENDEE_ACTIVE_SPEAKER_LEVEL to getAttendeeActiveSpeakerLevel(attendee),
                ATTR_ATTENDEE_ACTIONS to getAttendeeActions(channel, jniClient, attendee))
    }

    private fun attendeesToList(channel: SessionChannel, attendees: List<Attendee>, trackFirstIndex: Int, trackLastIndex: Int): MutableList<Any> {
        // With no client, the list comes back empty even though requestAttendees still reports the
        // full count.
        val jniClient = JniMeetingClient.Instance.get(-1)
        val attendeesArray = mutableListOf<Any>()
        if (jniClient != null) {
            var index = trackFirstIndex
            // Both bounds are inclusive and must be valid indexes into attendees. requestAttendees
            // guarantees this by clamping.
            while (index <= trackLastIndex) {
                attendeesArray.add(attendeeToMap(channel, jniClient, attendees[index]))
                ++index
            }
        }

        return attendeesArray
    }

    private fun requestAttendees(firstIndex: Int?, lastIndex: Int?): Map<String, Any> {
        // The list is read once, so the count and the slice in the reply come from the same
        // snapshot.
        val attendees = attendeesProvider.attendees
        val firstIndex = max(firstIndex ?: 0, 0)
        // A missing lastIndex becomes 0, which returns at most the first attendee. An empty list
        // gives lastIndex -1 and so an empty slice.
        val lastIndex = min(lastIndex ?: 0, attendees.size - 1)
        // Example: 5 attendees with first -2 and last 10 clamp to 0..4, giving five entries at
        // index 0. If first is 7, then first > last and the reply holds an empty list with index
        // 7.
        return if (firstIndex <= lastIndex) mapOf(ATTR_ATTENDEES_COUNT to attendees.size, ATTR_ATTENDEES_INDEX to firstIndex, ATTR_ATTENDEES to attendeesToList(this, attendees, firstIndex, lastIndex)) else mapOf(ATTR_ATTENDEES_COUNT to attendees.size, ATTR_ATTENDEES_INDEX to firstIndex, ATTR_ATTENDEES to mutableListOf<Any>())
    }

    private fun performAttendeeAction(action: Int?, attendee: Int?) {
        LOGGER.e("Attendee action: $action, attendee ID: $attendee")

        // A missing action or attendee id is logged and ignored.
        if (action == null || attendee == null) {
            LOGGER.e("Invalid attendee action / attendee ID: $action, $attendee")
            return
        }

        // Channel actions are translated to native attendee action flags
        when (action) {
            // Each action is matched exactly, so a combined value such as 3 (mute | unmute) falls
            // to the else branch and nothing is performed.
            ATTENDEE_ACTION_MUTE -> {
                attendeeActions.performAction(0x40, attendee)
            }
            ATTENDEE_ACTION_UNMUTE -> {
                attendeeActions.performAction(0x80, attendee)
            }
            ATTENDEE_ACTION_PUT_ON_HOLD -> {
                attendeeActions.performAction(0x100, attendee)
            }
            ATTENDEE_ACTION_PUT_OFF_HOLD -> {
                attendeeActions.performAction(0x200, attendee)
            }
            ATTENDEE_ACTION_PICK_QUESTION -> {
                attendeeActions.performAction(0x800, attendee)
            }
            ATTENDEE_ACTION_REMOVE_QUESTION -> {
                attendeeActions.performAction(0x1000, attendee)
            }
            ATTENDEE_ACTION_DISCONNECT -> {
                attendeeActions.performAction(0x100000, attendee)
            }
            else -> {
                LOGGER.e("Invalid attendee action: $action")
                return
            }
        }
    }

    private fun dispatchClientState() {
        // The full state is rebuilt from the current client on every call, so callers never pass
        // in what changed.
        val jniClient = JniMeetingClient.Instance.get(-1)

        // Missing client is reported as idle
        val clientConferenceState = jniClient?.state ?: 1
        val clientState = when (clientConferenceState) {
            1 -> CLIENT_STATE_IDLE
            2 -> CLIENT_STATE_STARTING
            4 -> CLIENT_STATE_STARTING
            8 -> CLIENT_STATE_ACTIVE
            16 -> CLIENT_STATE_ON_HOLD
            else -> CLIENT_STATE_IDLE
        }

        val voiceState = jniClient?.jniVoiceController?.state ?: 0
        val clientVoiceState = when (voiceState) {
            1 -> VOICE_STATE_ACTIVE
            4 -> VOICE_STATE_BUNDLED
            else -> VOICE_STATE_INACTIVE
        }

        // The ids and pin are sent as strings, and as empty strings when absent.
        val conferenceId = jniClient?.jniSessionController?.conferenceId
        val clientSessionId = jniClient?.jniSessionController?.clientSessionId
        val clientRoleType = jniClient?.jniSessionController?.clientSession?.baseAttributes?.mRoleType ?: 0
        val clientRole = when (clientRoleType) {
            0 -> CLIENT_ROLE_UNKNOWN
            1 -> CLIENT_ROLE_HOST
            else -> CLIENT_ROLE_PARTICIPANT
        }

        val pin = jniClient?.jniSessionController?.pin

        // Sent with a safe call, so state changes before doInitialize are dropped.
        methodChannel?.invokeMethod(OUT_METHOD_ON_CLIENT_STATE_UPDATED, mapOf(
                ATTR_STATE to clientState,
                ATTR_CONFERENCE_ID to (conferenceId?.toString() ?: ""),
                ATTR_CLIENT_SESSION_ID to (clientSessionId?.toString() ?: ""),
                ATTR_VOICE_STATE to clientVoiceState,
                ATTR_ROLE to clientRole,
                ATTR_PIN to (pin ?: "")
        ))
    }

    /**
     * An inner class, so each control's override can reach the outer methodChannel and the key
     * constants. Each override pushes its own state under a dedicated outbound method.
     */
    inner class SessionControls {

        val holdSessionControl = object : HoldSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_HOLD_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val muteSessionControl = object : MuteSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_MUTE_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val speakerSessionControl = object : SpeakerSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_SPEAKER_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val qaSessionControl = object : QaSessionControl() {
            override fun onStateUpdated() {
                // The Q&A payload also carries whether a Q&A session is active and the questions
                // count.
                methodChannel?.invokeMethod(OUT_METHOD_ON_QA_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState(),
                        ATTR_QA_SESSION_STATE to isQaSessionActive(),
                        ATTR_QUESTIONS_COUNT to getQuestionsCount()
                ))
            }
        }

        val questionSessionControl = object : QuestionSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_QUESTION_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val lockSessionControl = object : LockSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_LOCK_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val recordSessionControl = object : RecordSessionControl() {
            override fun onStateUpdated() {
                methodChannel?.invokeMethod(OUT_METHOD_ON_RECORD_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState()
                ))
            }
        }

        val listeningModeSessionControl = object : ListeningModeSessionControl() {
            override fun onStateUpdated() {
                // The listening mode payload carries both the control state and the current
                // listening mode.
                methodChannel?.invokeMethod(OUT_METHOD_ON_LISTENING_MODE_CTRL_STATE_UPDATED, mapOf(
                        ATTR_STATE to getState(),
                        ATTR_LISTENING_MODE to getListeningMode()
                ))
            }
        }

        /**
         * Called once from doInitialize. destroy uses the same order, and each control must be
         * initialized before its state is dispatched.
         */
        fun initialize() {
            holdSessionControl.initialize()
            listeningModeSessionControl.initialize()
            lockSessionControl.initialize()
            muteSessionControl.initialize()
            qaSessionControl.initialize()
            questionSessionControl.initialize()
            recordSessionControl.initialize()
            speakerSessionControl.initialize()
        }

        fun destroy() {
            holdSessionControl.destroy()
            listeningModeSessionControl.destroy()
            lockSessionControl.destroy()
            muteSessionControl.destroy()
            qaSessionControl.destroy()
            questionSessionControl.destroy()
            recordSessionControl.destroy()
            speakerSessionControl.destroy()
        }

        /**
         * Calls each onStateUpdated override directly, which re-sends its current state without
         * waiting for a change.
         */
        fun dispatchState() {
            holdSessionControl.onStateUpdated()
            listeningModeSessionControl.onStateUpdated()
            lockSessionControl.onStateUpdated()
            muteSessionControl.onStateUpdated()
            qaSessionControl.onStateUpdated()
            questionSessionControl.onStateUpdated()
            recordSessionControl.onStateUpdated()
            speakerSessionControl.onStateUpdated()
        }
    }

    /**
     * Example: 2 (auto) stays 2, while 5 or a negative value becomes 0.
     */
    private fun convertRecordAttribute(recordAttribute: Int): Int {
        return when (recordAttribute) {
            ATTR_RECORDING_VALUE_OFF -> 0
            ATTR_RECORDING_VALUE_ON -> 1
            ATTR_RECORDING_VALUE_AUTO -> 2
            else -> 0
        }
    }
}
