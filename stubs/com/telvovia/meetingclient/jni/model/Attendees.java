// Stand-in for the maker's native meeting-client SDK and its conference bridge: the attendee list
// the attendee controller hands out.
package com.telvovia.meetingclient.jni.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the conference's attendee list; the attendees in it are live.
 */
public class Attendees {
    private final List<Attendee> mAttendees;

    public Attendees(List<Attendee> attendees) {
        mAttendees = new ArrayList<>(attendees);
    }

    public int getCount() {
        return mAttendees.size();
    }

    public Attendee get(int index) {
        return mAttendees.get(index);
    }

    public Attendee findAttendeeById(int id) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.getId() == id) {
                return attendee;
            }
        }
        return null;
    }

    public Attendee findAttendeeBySessionId(long sessionId) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.findSessionIndexBySessionId(sessionId) >= 0) {
                return attendee;
            }
        }
        return null;
    }
}
