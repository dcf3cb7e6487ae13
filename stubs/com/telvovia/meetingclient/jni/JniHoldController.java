// Stand-in for the maker's native meeting-client SDK and its conference bridge: the client's own
// hold.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Session;

/**
 * Puts the client's primary session on hold (client state 16, mHoldSelf) and takes it off (8).
 * Other sessions are not the client's to hold.
 */
public class JniHoldController {
    private static final JniHoldController sInstance = new JniHoldController();

    public static JniHoldController getInstance() {
        return sInstance;
    }

    public void putOnHold(Session session) {
        final JniMeetingClient client = JniMeetingClient.Instance.get(8);
        if (client != null && session == client.getSession()) {
            client.setOnHold(true);
            Conference.get().holdSelf(client.getAttendee(), true);
        }
    }

    public void putOffHold(Session session) {
        final JniMeetingClient client = JniMeetingClient.Instance.get(16);
        if (client != null && session == client.getSession()) {
            client.setOnHold(false);
            Conference.get().holdSelf(client.getAttendee(), false);
        }
    }
}
