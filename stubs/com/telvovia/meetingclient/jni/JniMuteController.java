// Stand-in for the maker's native meeting-client SDK and its conference bridge: the client's own
// mute (and, in Q&A mode, question) control.
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.meetingclient.jni.model.Session;

/**
 * The client's own mute. Compound state = DoubleInt(state, flags). State: 0 muted, 1 unmuted, 2
 * may ask a question, 3 question asked (or talking); 2 and 3 apply to a participant in Q&A mode.
 * Flags: 1 in the meeting (state 8) with voice open or bundled; 2 the control may be used (not
 * by a participant in lecture mode).
 */
public class JniMuteController {
    public static final int STATE_MUTED = 0;
    public static final int STATE_UNMUTED = 1;
    public static final int STATE_QUESTION_AVAILABLE = 2;
    public static final int STATE_QUESTION_ASKED = 3;

    public static final int FLAG_CONFIGURED = 1;
    public static final int FLAG_ENABLED = 2;

    private static final JniMuteController sInstance = new JniMuteController();

    public static JniMuteController getInstance() {
        return sInstance;
    }

    /**
     * DoubleInt(0, 0) without a client.
     */
    public long getCompoundState() {
        final JniMeetingClient client = JniMeetingClient.Instance.get(-1);
        if (client == null) {
            return DoubleInt.encode(STATE_MUTED, 0);
        }
        final Session session = client.getJniSessionController().getClientSession();
        final boolean moderator = client.getJniSessionController().isModerator();
        final int listeningMode = client.getJniSessionController().getGroupsListeningMode();

        final int state;
        if (listeningMode == 3 && !moderator) {
            final Session.QaAttributes qa = session.getQaAttributes();
            state = (qa.mIsQaRequest || qa.mIsQaTalk) ? STATE_QUESTION_ASKED : STATE_QUESTION_AVAILABLE;
        } else {
            state = session.getBaseAttributes().mMuteActual ? STATE_MUTED : STATE_UNMUTED;
        }

        int flags = 0;
        final int voiceState = client.getJniVoiceController().getState();
        if (client.getState() == 8 && (voiceState == 1 || voiceState == 4)) {
            flags |= FLAG_CONFIGURED;
        }
        if (moderator || listeningMode != 2) {
            flags |= FLAG_ENABLED;
        }
        return DoubleInt.encode(state, flags);
    }

    /**
     * Muted <-> unmuted, or asks / revokes the question; only with both flags set.
     */
    public void toggleState() {
        final long compoundState = getCompoundState();
        final int flags = DoubleInt.decodeSecondInt(compoundState);
        if ((flags & (FLAG_CONFIGURED | FLAG_ENABLED)) != (FLAG_CONFIGURED | FLAG_ENABLED)) {
            return;
        }
        final JniMeetingClient client = JniMeetingClient.Instance.get(8);
        final Conference conference = Conference.get();
        switch (DoubleInt.decodeFirstInt(compoundState)) {
            case STATE_MUTED:
                conference.muteAttendee(client.getAttendee(), false);
                break;
            case STATE_UNMUTED:
                conference.muteAttendee(client.getAttendee(), true);
                break;
            case STATE_QUESTION_AVAILABLE:
                conference.askQuestion(client.getAttendee());
                break;
            case STATE_QUESTION_ASKED:
                conference.removeQuestion(client.getAttendee());
                break;
        }
    }
}
