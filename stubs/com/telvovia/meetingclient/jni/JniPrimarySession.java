// Stand-in for the maker's native meeting-client SDK and its conference bridge: access to the
// client's primary session.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Session;

public final class JniPrimarySession {
    private JniPrimarySession() {
    }

    /**
     * The current client's own (internet) session; null without a client.
     */
    public static Session get() {
        final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
        return (client != null) ? client.getSession() : null;
    }
}
