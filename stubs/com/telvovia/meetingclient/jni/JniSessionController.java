// Stand-in for the maker's native meeting-client SDK and its conference bridge: the client's
// meeting session and the moderator's conference-wide commands.
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

/**
 * The client's session in the conference and the conference-wide state. Commands need the client
 * in the meeting (state 8) as a moderator; otherwise they do nothing.
 */
public class JniSessionController {
    private final JniMeetingClient mClient;

    JniSessionController(JniMeetingClient client) {
        mClient = client;
    }

    /* Client session */

    public Session getClientSession() {
        return mClient.getSession();
    }

    public long getClientSessionId() {
        return mClient.getSession().getId();
    }

    /**
     * The meeting id (access code) the client was started with.
     */
    public String getConferenceId() {
        return mClient.getJniMeetingParams().getMeetingId();
    }

    /**
     * The moderator PIN the client joined with; null for a participant.
     */
    public String getPin() {
        final String pin = mClient.getJniMeetingParams().getModeratorPin();
        return TextUtils.isEmpty(pin) ? null : pin;
    }

    public boolean isModerator() {
        return mClient.getSession().getBaseAttributes().mRoleType == Conference.ROLE_HOST;
    }

    public boolean isClientAttendee(Attendee attendee) {
        return attendee != null && attendee.getId() == mClient.getAttendee().getId();
    }

    public int getClientSessionSubConferenceNumber() {
        return mClient.getSession().getBaseAttributes().mSubConferenceNumber;
    }

    /* Conference state */

    /**
     * 0 off, 1 on (participants muted), 2 lecture (participants may not unmute), 3 Q&A.
     */
    public int getGroupsListeningMode() {
        return Conference.get().getListeningMode();
    }

    /**
     * True while any group is on hold.
     */
    public boolean getGroupsHoldState() {
        return Conference.get().getGroupsHoldState();
    }

    public boolean isLocked() {
        return Conference.get().isLocked();
    }

    public boolean isRecordingActive() {
        return Conference.get().isRecording();
    }

    /* Moderator commands */

    /**
     * Mutes the group (role type): value 0 unmuted, 1 strict, 2 non-strict. For group 2 this sets
     * the listening mode: 0 -> 0, 2 -> 1, 1 -> 2 (and leaves Q&A).
     */
    public void muteGroup(int value, int group) {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().muteGroup(value, group);
        }
    }

    public void holdGroup(boolean hold, int group) {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().holdGroup(hold, group);
        }
    }

    public void toggleLock() {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().toggleLock();
        }
    }

    /**
     * Only while the recording attribute allows it, or to stop a running recording.
     */
    public void toggleRecording() {
        final Conference conference = Conference.get();
        if (conference.canModerate(mClient)
                && (mClient.getJniMeetingAttributes().getRecordingAttribute() != 0 || conference.isRecording())) {
            conference.setRecording(!conference.isRecording());
        }
    }

    /**
     * True: listening mode 3 (Q&A). False: leaves Q&A, back to the mute of the participants'
     * group.
     */
    public void setQAMode(boolean qaMode) {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().setQaMode(qaMode);
        }
    }

    public void qaTalkNext() {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().qaTalkNext();
        }
    }

    public void qaClearQueue() {
        if (Conference.get().canModerate(mClient)) {
            Conference.get().qaClearQueue();
        }
    }

    /* Listeners */

    public interface Listener {
        void onSessionStarted();

        void onSessionEstablished(long sessionId);

        void onSessionJoined();

        void onSessionEnded();

        void onSessionTerminated();

        void onSessionPinChanged(String pin);

        void onSessionListeningModeChanged(int listeningMode);

        void onSessionHoldStateChanged(boolean onHold);

        void onSessionLockStateChanged(boolean isLocked);

        void onSessionRecordingStateChanged(boolean isRecordingActive);

        void onSessionRecordingWarning(String text);

        void onSessionRecordingFailure(String text);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onSessionStarted() {
        }

        @Override
        public void onSessionEstablished(long sessionId) {
        }

        @Override
        public void onSessionJoined() {
        }

        @Override
        public void onSessionEnded() {
        }

        @Override
        public void onSessionTerminated() {
        }

        @Override
        public void onSessionPinChanged(String pin) {
        }

        @Override
        public void onSessionListeningModeChanged(int listeningMode) {
        }

        @Override
        public void onSessionHoldStateChanged(boolean onHold) {
        }

        @Override
        public void onSessionLockStateChanged(boolean isLocked) {
        }

        @Override
        public void onSessionRecordingStateChanged(boolean isRecordingActive) {
        }

        @Override
        public void onSessionRecordingWarning(String text) {
        }

        @Override
        public void onSessionRecordingFailure(String text) {
        }
    }

    public static final class Utils {
        private Utils() {
        }

        /**
         * True for a session of the current client's own attendee.
         */
        public static boolean isClientSession(Session session) {
            final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
            return session != null && client != null && session.getAttendeeId() == client.getAttendee().getId();
        }
    }
}
