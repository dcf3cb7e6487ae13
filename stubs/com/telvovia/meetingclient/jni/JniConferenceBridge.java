// Stand-in for the maker's native meeting-client SDK and its conference bridge: the bridge's side
// of the conference, through which the start example and the tests act as the other people.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

/**
 * The other end of the conference: other people join, talk, ask questions and leave, the bridge
 * warns about recording or ends the meeting. Every change reaches the client's listeners at once,
 * on the calling thread, while a client is in the conference. Not part of the app's API.
 */
public final class JniConferenceBridge {
    /**
     * The reason code of a meeting ended by the bridge with a description.
     */
    public static final int REASON_BRIDGE = 0x40000000;
    /**
     * The reason code of a meeting ended by the bridge without one.
     */
    public static final int REASON_BRIDGE_UNKNOWN = 0x40000001;

    private JniConferenceBridge() {
    }

    /**
     * Someone joins from the internet as a host (moderator) or a participant. Returns the
     * attendee id, or -1 for a participant while the conference is locked.
     */
    public static int join(String name, String email, boolean moderator) {
        return Conference.get().join(moderator ? Conference.ROLE_HOST : Conference.ROLE_PARTICIPANT,
                Session.TYPE_INTERNET, name, email, null);
    }

    /**
     * Someone dials in as a participant; -1 while the conference is locked.
     */
    public static int joinByPhone(String phoneNumber) {
        return Conference.get().join(Conference.ROLE_PARTICIPANT, Session.TYPE_PHONE, null, null, phoneNumber);
    }

    /**
     * A bridge service (e.g. a recorder) joins; it is never listed or announced.
     */
    public static int joinService(String name) {
        return Conference.get().join(Conference.ROLE_SERVICE, Session.TYPE_SERVICE, name, null, null);
    }

    /**
     * The client's attendee also dials in: its voice is bundled there (voice state 4). False
     * when no client is in the meeting.
     */
    public static boolean joinClientByPhone() {
        return Conference.get().joinClientByPhone();
    }

    /**
     * Someone else leaves; the client leaves through its own API.
     */
    public static void leave(int attendeeId) {
        Conference.get().leave(Conference.get().findAttendee(attendeeId));
    }

    /**
     * A level report (1 and up) of someone talking: they become the active speaker. False when
     * no such attendee, or they are muted or on hold (not heard).
     */
    public static boolean talk(int attendeeId, int level) {
        final Attendee attendee = Conference.get().findAttendee(attendeeId);
        return attendee != null && Conference.get().talk(attendee, Math.max(level, 1));
    }

    /**
     * They stop talking: recent speaker for Attendee.ACTIVE_SPEAKER_RECENT_PERIOD, then inactive.
     */
    public static void stopTalking(int attendeeId) {
        final Attendee attendee = Conference.get().findAttendee(attendeeId);
        if (attendee != null) {
            Conference.get().talk(attendee, 0);
        }
    }

    /**
     * A participant asks a question; only in Q&A mode (listening mode 3), one at a time.
     */
    public static boolean askQuestion(int attendeeId) {
        final Attendee attendee = Conference.get().findAttendee(attendeeId);
        return attendee != null && Conference.get().askQuestion(attendee);
    }

    /**
     * Sets the presenter media (Session.MEDIA_TYPE_SCREEN_SHARING_PRESENTER,
     * Session.MEDIA_TYPE_VIDEO_PRESENTER, 0 for none) of the attendee's first session.
     */
    public static void setPresenter(int attendeeId, int mediaTypes) {
        final Attendee attendee = Conference.get().findAttendee(attendeeId);
        if (attendee != null && attendee.getSessionsCount() > 0) {
            Conference.get().setPresenter(attendee, mediaTypes);
        }
    }

    /**
     * A host elsewhere sets the listening mode: 0 off, 1 on, 2 lecture, 3 Q&A.
     */
    public static void setListeningMode(int listeningMode) {
        final Conference conference = Conference.get();
        switch (listeningMode) {
            case 0:
                conference.muteGroup(Conference.MUTE_NONE, Conference.GROUP_PARTICIPANTS);
                break;
            case 1:
                conference.muteGroup(Conference.MUTE_NON_STRICT, Conference.GROUP_PARTICIPANTS);
                break;
            case 2:
                conference.muteGroup(Conference.MUTE_STRICT, Conference.GROUP_PARTICIPANTS);
                break;
            case 3:
                conference.setQaMode(true);
                break;
        }
    }

    public static void recordingWarning(String text) {
        Conference.get().recordingWarning(text);
    }

    /**
     * The recording failed and stops.
     */
    public static void recordingFailure(String text) {
        Conference.get().recordingFailure(text);
    }

    /**
     * Ends the meeting for everyone with that reason (e.g. REASON_BRIDGE and a description such as
     * "MODERATOR_ENDED_MEETING").
     */
    public static void endMeeting(int reason, String description) {
        Conference.get().end(new JniMeetingClient.SessionCloseReason(reason, description));
    }

    /**
     * The DTMF digits the conference received from the current (or last) client.
     */
    public static String sentDtmf() {
        return Conference.get().getDtmf();
    }

    /**
     * The attendee in the conference with that id (live), else null.
     */
    public static Attendee getAttendee(int attendeeId) {
        return Conference.get().findAttendee(attendeeId);
    }

    /**
     * A new, empty conference and no client, without any report; listeners stay registered.
     */
    public static void reset() {
        JniMeetingClient.Instance.drop();
        Conference.reset();
    }
}
