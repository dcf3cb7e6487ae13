// Stand-in for the maker's native meeting-client SDK and its conference bridge: the attendees of
// the conference and the moderator's commands on one of them.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.Collections;

/**
 * The conference's attendees, the client's own included. The per-attendee commands need the
 * client in the meeting as a moderator and never apply to the client's own attendee.
 */
public class JniAttendeeController {
    private final JniMeetingClient mClient;

    JniAttendeeController(JniMeetingClient client) {
        mClient = client;
    }

    /**
     * A snapshot of the list (empty once this client is gone); its attendees are live.
     */
    public Attendees getAttendees() {
        if (JniMeetingClient.Instance.get(-1) != mClient) {
            return new Attendees(Collections.<Attendee>emptyList());
        }
        return Conference.get().getAttendees();
    }

    public void muteAttendee(int attendeeId, boolean mute) {
        final Attendee attendee = findTarget(attendeeId);
        if (attendee != null) {
            Conference.get().muteAttendee(attendee, mute);
        }
    }

    public void holdAttendee(int attendeeId, boolean hold) {
        final Attendee attendee = findTarget(attendeeId);
        if (attendee != null) {
            Conference.get().holdAttendee(attendee, hold);
        }
    }

    /**
     * Gives the floor to the attendee's waiting question (Q&A mode).
     */
    public void pickQuestion(int attendeeId) {
        final Attendee attendee = findTarget(attendeeId);
        if (attendee != null) {
            Conference.get().pickQuestion(attendee);
        }
    }

    /**
     * Drops the attendee's question or ends their talk.
     */
    public void removeQuestion(int attendeeId) {
        final Attendee attendee = findTarget(attendeeId);
        if (attendee != null) {
            Conference.get().removeQuestion(attendee);
        }
    }

    public void disconnectAttendee(int attendeeId) {
        final Attendee attendee = findTarget(attendeeId);
        if (attendee != null) {
            Conference.get().leave(attendee);
        }
    }

    private Attendee findTarget(int attendeeId) {
        final Conference conference = Conference.get();
        if (!conference.canModerate(mClient)) {
            return null;
        }
        final Attendee attendee = conference.findAttendee(attendeeId);
        return conference.isClientAttendee(attendee) ? null : attendee;
    }

    /* Listeners */

    /**
     * Actions: 0 joined, 1 left, 2 attributes changed (mute, hold, media), 3 Q&A changed, 4
     * active speaker changed. Flag 2: the session is the client's own attendee's.
     */
    public interface Listener {
        void onAttendeeAction(Session session, int action, int actionFlags);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
        }
    }
}
