/*
 * Drives a moderator-only toggle view tied to the session's groups listening mode. performAction
 * switches between muteGroup(1, 2) and muteGroup(0, 2), clearing QA mode before either call.
 * getCompoundState reports the toggle as on only while the listening mode equals 2. The state is
 * read fresh from the client each time rather than kept here. While the view is attached, three
 * listeners call the inherited update() on session, voice and filtered attendee events; they are
 * added on attach and removed on detach using the same field instances, so those two methods must
 * stay paired.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.JniVoiceController;
import com.telvovia.meetingclient.jni.model.Session;

public class JniGroupLectureMuteActionViewController extends JniActionViewController {
    /**
     * Calls update() once at construction rather than waiting for the first listener event.
     */
    public <V extends View & JniActionView> JniGroupLectureMuteActionViewController(V view) {
        super(view);
        update();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
        JniMeetingClient.Instance.addAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.addSessionControllerListener(mJniSessionControllerListener);
        JniMeetingClient.Instance.addVoiceControllerListener(mJniVoiceControllerListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        JniMeetingClient.Instance.removeAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.removeSessionControllerListener(mJniSessionControllerListener);
        JniMeetingClient.Instance.removeVoiceControllerListener(mJniVoiceControllerListener);
    }

    @Override
    public void performAction() {
        // Does nothing when JniMeetingClient.Instance.get(8) yields no client or the session
        // controller does not report moderator.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);
        if ((jniMeetingClient == null) || !jniMeetingClient.getJniSessionController().isModerator()) {
            return;
        }

        // Example: mode 2 leads to muteGroup(0, 2), and any other mode, such as 3, leads to
        // muteGroup(1, 2); setQAMode(false) runs first in both branches.
        if (jniMeetingClient.getJniSessionController().getGroupsListeningMode() != 2) {
            jniMeetingClient.getJniSessionController().setQAMode(false);
            jniMeetingClient.getJniSessionController().muteGroup(1, 2);

        } else {
            jniMeetingClient.getJniSessionController().setQAMode(false);
            jniMeetingClient.getJniSessionController().muteGroup(0, 2);
        }
    }

    @Override
    public int getCompoundState() {
        // With no client, or for a non-moderator, state and flags both stay 0. A moderator always
        // gets flags 3, and state 1 only when the mode is 2; for example, mode 3 gives state 0
        // with flags 3.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        int flags = 0;
        int state = 0;

        if (jniMeetingClient != null) {
            final boolean isModerator = jniMeetingClient.getJniSessionController().isModerator();
            final int groupsListeningMode = jniMeetingClient.getJniSessionController().getGroupsListeningMode();

            if (isModerator) {
                flags = 3;
                state = (groupsListeningMode == 2) ? 1 : 0;
            }
        }

        return CompoundState.encodeCompoundState(state, flags);
    }

    // Listeners

    private final JniAttendeeController.Listener mJniAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        // Only actions 0, 2 or 3 with the bit value 2 set in actionFlags trigger update(); action
        // 2 with actionFlags 1 is ignored.
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
            if (((action == 0) || (action == 2) || (action == 3)) &&
                        ((actionFlags & 2) != 0)) {
                update();
            }
        }
    };

    /**
     * Each session callback ignores its arguments and calls update(), because getCompoundState
     * re-reads the mode itself.
     */
    private final JniSessionController.Listener mJniSessionControllerListener = new JniSessionController.ListenerImpl() {
        @Override
        public void onSessionEstablished(long sessionId) {
            update();
        }

        @Override
        public void onSessionEnded() {
            update();
        }

        @Override
        public void onSessionTerminated() {
            update();
        }

        @Override
        public void onSessionListeningModeChanged(int listeningMode) {
            update();
        }
    };

    /**
     * Any voice state change calls update(); the state and flags arguments are not used.
     */
    private final JniVoiceController.Listener mJniVoiceControllerListener = new JniVoiceController.ListenerImpl() {
        @Override
        public void onStateChanged(int state, int flags) {
            update();
        }
    };
}
