/*
 * Drives a moderator-only toggle view for QA mode, which is tied to the groups listening mode.
 * performAction enables QA mode unless the listening mode is already 3, in which case it disables
 * it. getCompoundState reports on only while the mode equals 3. Session, voice and filtered
 * attendee listeners call update(); they are registered while the view is attached and removed
 * with the same instances on detach.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.JniVoiceController;
import com.telvovia.meetingclient.jni.model.Session;

public class JniQaActionViewController extends JniActionViewController {
    public <V extends View & JniActionView> JniQaActionViewController(V view) {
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
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        if ((jniMeetingClient != null) && jniMeetingClient.getJniSessionController().isModerator()) {
            // Example: mode 2 gives setQAMode(true), and mode 3 gives setQAMode(false). Unlike the
            // group lecture mute, this path makes no muteGroup call.
            final boolean enableQAMode = jniMeetingClient.getJniSessionController().getGroupsListeningMode() != 3;
            jniMeetingClient.getJniSessionController().setQAMode(enableQAMode);
        }
    }

    @Override
    public int getCompoundState() {
        // Without a client, or for a non-moderator, it encodes state 0 and flags 0. A moderator
        // gets flags 3, with state 1 when the mode is 3; for example, mode 2 gives state 0.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        int flags = 0;
        int state = 0;

        if (jniMeetingClient != null) {
            final boolean isModerator = jniMeetingClient.getJniSessionController().isModerator();
            final int groupsListeningMode = jniMeetingClient.getJniSessionController().getGroupsListeningMode();

            if (isModerator) {
                flags = 3;
                state = (groupsListeningMode == 3) ? 1 : 0;
            }
        }

        return CompoundState.encodeCompoundState(state, flags);
    }

    // Listeners

    private final JniAttendeeController.Listener mJniAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        // Actions 0, 2 and 3 pass this filter only when actionFlags has the bit value 2 set.
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
            if (((action == 0) || (action == 2) || (action == 3)) &&
                        ((actionFlags & 2) != 0)) {
                update();
            }
        }
    };

    /**
     * Lifecycle and listening-mode callbacks call update() and ignore the listeningMode argument,
     * because getCompoundState reads the mode directly.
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
     * Voice state changes call update(); state and flags are not examined.
     */
    private final JniVoiceController.Listener mJniVoiceControllerListener = new JniVoiceController.ListenerImpl() {
        @Override
        public void onStateChanged(int state, int flags) {
            update();
        }
    };
}
