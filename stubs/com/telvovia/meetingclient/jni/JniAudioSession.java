// Stand-in for the maker's native meeting-client SDK and its conference bridge: which session
// carries an attendee's voice.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

public final class JniAudioSession {
    private JniAudioSession() {
    }

    /**
     * The attendee's phone session when it has one (voice is bundled there), else its first
     * session; null for none.
     */
    public static Session get(Attendee attendee) {
        if (attendee == null || attendee.getSessionsCount() == 0) {
            return null;
        }
        for (int i = 0; i < attendee.getSessionsCount(); i++) {
            if (attendee.getSession(i).isPhone()) {
                return attendee.getSession(i);
            }
        }
        return attendee.getSession(0);
    }
}
