// Stand-in for the maker's native meeting-client SDK and its conference bridge: the client's
// voice connection.
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Log;

/**
 * Voice states: 0 closed, 1 open (internet voice), 4 bundled (the client's attendee joined by
 * phone too, voice goes there).
 */
public class JniVoiceController {
    private static final Log.Logger LOGGER = new Log.Logger(JniVoiceController.class);

    private final JniMeetingClient mClient;
    private int mState;

    JniVoiceController(JniMeetingClient client) {
        mClient = client;
    }

    public int getState() {
        return mState;
    }

    /**
     * Opens voice from closed, while the client is in the meeting or on hold.
     */
    public void start() {
        if (mState == 0 && JniMeetingClient.Instance.get(8 | 16) == mClient) {
            setState(1);
        }
    }

    public void stop() {
        if (mState == 1) {
            setState(0);
        }
    }

    /**
     * The digits reach the conference only while voice is open.
     */
    public void sendDtmf(String digits) {
        if (mState == 1 && JniMeetingClient.Instance.get(-1) == mClient && digits != null) {
            Conference.get().receiveDtmf(digits);
        }
    }

    void setState(int state) {
        mState = state;
        LOGGER.i("Voice state " + state);
        JniMeetingClient.Instance.fireVoice(l -> l.onStateChanged(state, 0));
    }

    /* Listeners */

    public interface Listener {
        void onStateChanged(int state, int flags);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(int state, int flags) {
        }
    }
}
