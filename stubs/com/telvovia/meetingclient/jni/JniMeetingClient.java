// Stand-in for the maker's native meeting-client SDK and its conference bridge: the meeting
// client, its lifecycle and the listener registry shared by all clients.
package com.telvovia.meetingclient.jni;

import android.os.SystemClock;

import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One meeting client: the app's own connection to the conference. States: 2 and 4 starting, 8
 * in the meeting, 16 on hold (1, the lobby, means there is no client). At most one exists at a
 * time; {@link #Instance} creates it, hands it out and ends it.
 */
public class JniMeetingClient {
    private static final Log.Logger LOGGER = new Log.Logger(JniMeetingClient.class);

    public static final int STATE_LOBBY = 1;
    public static final int STATE_CREATED = 2;
    public static final int STATE_STARTING = 4;
    public static final int STATE_IN_MEETING = 8;
    public static final int STATE_ON_HOLD = 16;

    /**
     * The client registry; its listener lists outlive every client.
     */
    public static final InstanceManager Instance = new InstanceManager();

    private final JniMeetingParams mJniMeetingParams;
    private final Attendee mAttendee;
    private final Session mSession;
    private final JniSessionController mJniSessionController;
    private final JniAttendeeController mJniAttendeeController;
    private final JniVoiceController mJniVoiceController;
    private final JniMeetingAttributes mJniMeetingAttributes;
    private final JniMeetingStatistics mJniMeetingStatistics = new JniMeetingStatistics();
    private int mState = STATE_CREATED;
    private long mJoinTime = -1L;
    private long mLeaveTime = -1L;
    private SessionCloseReason mSessionCloseReason;

    /**
     * The client's attendee is a host (role 1) when a moderator PIN was given, else a
     * participant (2).
     */
    private JniMeetingClient(JniMeetingParams params) {
        mJniMeetingParams = params;
        final Conference conference = Conference.get();
        mAttendee = conference.newAttendee(TextUtils.isEmpty(params.getModeratorPin())
                ? Conference.ROLE_PARTICIPANT : Conference.ROLE_HOST);
        mSession = conference.newSession(mAttendee, Session.TYPE_INTERNET, params.getCallingName(),
                params.getEmail(), null);
        mJniSessionController = new JniSessionController(this);
        mJniAttendeeController = new JniAttendeeController(this);
        mJniVoiceController = new JniVoiceController(this);
        mJniMeetingAttributes = new JniMeetingAttributes(params.getAttributes());
    }

    public int getState() {
        return mState;
    }

    public JniMeetingParams getJniMeetingParams() {
        return mJniMeetingParams;
    }

    public JniSessionController getJniSessionController() {
        return mJniSessionController;
    }

    public JniAttendeeController getJniAttendeeController() {
        return mJniAttendeeController;
    }

    public JniVoiceController getJniVoiceController() {
        return mJniVoiceController;
    }

    public JniMeetingAttributes getJniMeetingAttributes() {
        return mJniMeetingAttributes;
    }

    public JniMeetingStatistics getJniMeetingStatistics() {
        return mJniMeetingStatistics;
    }

    /**
     * Set when the client is terminated; null before.
     */
    public SessionCloseReason getSessionCloseReason() {
        return mSessionCloseReason;
    }

    /**
     * Milliseconds in the meeting: from reaching state 8 until now or until the client ended; 0
     * before.
     */
    public long getMeetingDuration() {
        if (mJoinTime < 0) {
            return 0L;
        }
        return ((mLeaveTime >= 0) ? mLeaveTime : SystemClock.elapsedRealtime()) - mJoinTime;
    }

    Attendee getAttendee() {
        return mAttendee;
    }

    Session getSession() {
        return mSession;
    }

    private void setState(int state) {
        mState = state;
        LOGGER.i("Client state " + state);
        Instance.fire(Instance.mListeners, l -> l.onStateChanged(this, state, 0));
    }

    void setOnHold(boolean onHold) {
        if (onHold && mState == STATE_IN_MEETING) {
            setState(STATE_ON_HOLD);
        } else if (!onHold && mState == STATE_ON_HOLD) {
            setState(STATE_IN_MEETING);
        }
    }

    /* Instance */

    /**
     * Creates, hands out and ends the meeting client, and keeps every listener. Events are
     * delivered on the calling thread, to a copy of each list.
     */
    public static final class InstanceManager {
        private final List<InstanceListener> mListeners = new ArrayList<>();
        private final List<JniSessionController.Listener> mSessionListeners = new ArrayList<>();
        private final List<JniAttendeeController.Listener> mAttendeeListeners = new ArrayList<>();
        private final List<JniVoiceController.Listener> mVoiceListeners = new ArrayList<>();
        private final List<JniMeetingAttributes.Listener> mAttributesListeners = new ArrayList<>();
        private final List<JniMeetingSettings.Listener> mSettingsListeners = new ArrayList<>();
        private JniMeetingClient mClient;

        private InstanceManager() {
        }

        /**
         * The client when its state has a bit of mask (-1: any client), else null.
         */
        public JniMeetingClient get(int mask) {
            final JniMeetingClient client = mClient;
            return (client != null && (client.mState & mask) != 0) ? client : null;
        }

        /**
         * The client's state, 1 without a client.
         */
        public int getState() {
            final JniMeetingClient client = mClient;
            return (client != null) ? client.mState : STATE_LOBBY;
        }

        public void addListener(InstanceListener listener) {
            mListeners.add(listener);
        }

        public void removeListener(InstanceListener listener) {
            mListeners.remove(listener);
        }

        public void addSessionControllerListener(JniSessionController.Listener listener) {
            mSessionListeners.add(listener);
        }

        public void removeSessionControllerListener(JniSessionController.Listener listener) {
            mSessionListeners.remove(listener);
        }

        public void addAttendeeControllerListener(JniAttendeeController.Listener listener) {
            mAttendeeListeners.add(listener);
        }

        public void removeAttendeeControllerListener(JniAttendeeController.Listener listener) {
            mAttendeeListeners.remove(listener);
        }

        public void addVoiceControllerListener(JniVoiceController.Listener listener) {
            mVoiceListeners.add(listener);
        }

        public void removeVoiceControllerListener(JniVoiceController.Listener listener) {
            mVoiceListeners.remove(listener);
        }

        public void addMeetingAttributesListener(JniMeetingAttributes.Listener listener) {
            mAttributesListeners.add(listener);
        }

        public void removeMeetingAttributesListener(JniMeetingAttributes.Listener listener) {
            mAttributesListeners.remove(listener);
        }

        public void addMeetingSettingsListener(JniMeetingSettings.Listener listener) {
            mSettingsListeners.add(listener);
        }

        /**
         * Creates the client and walks it into the meeting before returning: created (state 2),
         * session started, state 4, state 8 (the client's attendee is in the conference), session
         * established, own attendee joined (action 0, flag 2), PIN, session joined, the meeting
         * attributes reported, auto recording, voice opened when the audio policy is internet.
         * Does nothing while a client exists.
         */
        public void createAndStartMeeting(JniMeetingParams params) {
            if (mClient != null) {
                LOGGER.e("A meeting client exists already");
                return;
            }
            final JniMeetingClient client = new JniMeetingClient(params);
            mClient = client;
            LOGGER.i("Client created: " + params + " on " + params.getEnvironmentData());
            JniMeetingSettings.apply(params.getSettings());
            fire(mListeners, l -> l.onJniMeetingClientCreated(client));
            fireSession(JniSessionController.Listener::onSessionStarted);

            client.setState(STATE_STARTING);
            final Conference conference = Conference.get();
            conference.addClient(client);
            client.mJoinTime = SystemClock.elapsedRealtime();
            client.setState(STATE_IN_MEETING);

            final long sessionId = client.mSession.getId();
            fireSession(l -> l.onSessionEstablished(sessionId));
            conference.notifyAttendee(client.mAttendee, client.mSession, Conference.ACTION_JOINED);
            final String pin = client.mJniSessionController.getPin();
            if (pin != null) {
                fireSession(l -> l.onSessionPinChanged(pin));
            }
            fireSession(JniSessionController.Listener::onSessionJoined);
            for (final MeetingAttributes.Attribute attribute : client.mJniMeetingAttributes.getAttributes()) {
                fire(mAttributesListeners, l -> l.onAttributeUpdated(attribute));
            }
            conference.onClientJoined();
            if (params.getAudioPolicy() == JniMeetingParams.AUDIO_POLICY_INTERNET) {
                client.mJniVoiceController.start();
            }
        }

        /**
         * Leaves; a host ends the meeting for everyone.
         */
        public void endMeetingAndDestroy() {
            final JniMeetingClient client = mClient;
            if (client != null) {
                terminate(new SessionCloseReason(0), client.mJniSessionController.isModerator());
            }
        }

        /**
         * Leaves; the meeting goes on for the others.
         */
        public void stopMeetingAndDestroy() {
            terminate(new SessionCloseReason(0), false);
        }

        public void leaveMeetingAndDestroy(SessionCloseReason reason) {
            terminate((reason != null) ? reason : new SessionCloseReason(0), false);
        }

        /**
         * The client leaves the conference (everyone does when endForAll), then: voice closed,
         * session ended and terminated, client terminated (close reason and statistics set),
         * client destroyed. get() gives null from the start of it.
         */
        void terminate(SessionCloseReason reason, boolean endForAll) {
            final JniMeetingClient client = mClient;
            if (client == null) {
                return;
            }
            client.mSessionCloseReason = reason;
            if (client.mJoinTime >= 0) {
                client.mLeaveTime = SystemClock.elapsedRealtime();
            }
            Conference.get().removeClient(endForAll);
            mClient = null;
            client.mState = STATE_LOBBY;
            LOGGER.i("Client terminated, reason " + reason.getReason() + " " + reason.getReasonDescription());
            if (client.mJniVoiceController.getState() != 0) {
                client.mJniVoiceController.setState(0);
            }
            fireSession(JniSessionController.Listener::onSessionEnded);
            fireSession(JniSessionController.Listener::onSessionTerminated);
            fire(mListeners, l -> l.onJniMeetingClientTerminated(client));
            fire(mListeners, InstanceListener::onJniMeetingClientDestroyed);
        }

        /**
         * Forgets the client without any report (a new conference).
         */
        void drop() {
            mClient = null;
        }

        void fireSession(Consumer<JniSessionController.Listener> event) {
            fire(mSessionListeners, event);
        }

        void fireAttendee(Consumer<JniAttendeeController.Listener> event) {
            fire(mAttendeeListeners, event);
        }

        void fireVoice(Consumer<JniVoiceController.Listener> event) {
            fire(mVoiceListeners, event);
        }

        void fireSettings(Consumer<JniMeetingSettings.Listener> event) {
            fire(mSettingsListeners, event);
        }

        private static <L> void fire(List<L> listeners, Consumer<L> event) {
            for (final L listener : new ArrayList<>(listeners)) {
                event.accept(listener);
            }
        }
    }

    /* Listeners */

    public interface InstanceListener {
        void onJniMeetingClientCreated(JniMeetingClient jniClient);

        void onJniMeetingClientTerminated(JniMeetingClient jniClient);

        void onJniMeetingClientDestroyed();

        void onStateChanged(JniMeetingClient jniClient, int state, int flags);
    }

    public static class InstanceListenerImpl implements InstanceListener {
        @Override
        public void onJniMeetingClientCreated(JniMeetingClient jniClient) {
        }

        @Override
        public void onJniMeetingClientTerminated(JniMeetingClient jniClient) {
        }

        @Override
        public void onJniMeetingClientDestroyed() {
        }

        @Override
        public void onStateChanged(JniMeetingClient jniClient, int state, int flags) {
        }
    }

    /**
     * Why a client ended. 0 left by the client; 1 and 2 unknown; 0x40000000 the bridge's reason,
     * told by the description; 0x40000001 the bridge gave none.
     */
    public static class SessionCloseReason {
        private final int mReason;
        private final String mReasonDescription;

        public SessionCloseReason(int reason) {
            this(reason, null);
        }

        public SessionCloseReason(int reason, String reasonDescription) {
            mReason = reason;
            mReasonDescription = reasonDescription;
        }

        public int getReason() {
            return mReason;
        }

        public String getReasonDescription() {
            return mReasonDescription;
        }
    }
}
