/*
 * Drives a moderator-only toggle view for recording. It is enabled when the meeting attributes
 * allow recording or a recording is already running. performAction asks the session controller to
 * toggle recording, and getCompoundState reports on while recording is active. Attendee,
 * meeting-attribute and session listeners call update(); they are added on attach and removed with
 * the same instances on detach.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingAttributes;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.Session;

public class JniRecordActionViewController extends JniActionViewController {
    public <V extends View & JniActionView> JniRecordActionViewController(V view) {
        super(view);
        update();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
        JniMeetingClient.Instance.addAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.addMeetingAttributesListener(mJniMeetingAttributesListener);
        JniMeetingClient.Instance.addSessionControllerListener(mJniSessionControllerListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        JniMeetingClient.Instance.removeAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.removeMeetingAttributesListener(mJniMeetingAttributesListener);
        JniMeetingClient.Instance.removeSessionControllerListener(mJniSessionControllerListener);
    }

    @Override
    public void performAction() {
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);
        if ((jniMeetingClient != null) && jniMeetingClient.getJniSessionController().isModerator()) {
            // toggleRecording takes no argument, so the start or stop decision is left to the
            // session controller. Nothing happens without a client or moderator status.
            jniMeetingClient.getJniSessionController().toggleRecording();
        }
    }

    @Override
    public int getCompoundState() {
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        int flags = 0;
        int state = 0;

        if (jniMeetingClient != null) {
            final boolean isModerator = jniMeetingClient.getJniSessionController().isModerator();
            // Any non-zero recording attribute counts as allowed; 0 means not allowed.
            final boolean isRecordingAllowed = jniMeetingClient.getJniMeetingAttributes().getRecordingAttribute() != 0;
            final boolean isRecordingActive = jniMeetingClient.getJniSessionController().isRecordingActive();
            // Including isRecordingActive keeps a running recording controllable even when the
            // attribute is 0. Example: moderator, attribute 0, active gives flags 3 and state 1;
            // moderator, attribute 0, inactive leaves both at 0.
            if (isModerator && (isRecordingAllowed || isRecordingActive)) {
                flags = 3;
                state = isRecordingActive ? 1 : 0;
            }
        }

        return CompoundState.encodeCompoundState(state, flags);
    }

    // Listeners

    private final JniAttendeeController.Listener mJniAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
            // Only actions 0 or 2 with the bit value 2 set in actionFlags call update().
            if (((action == 0) || (action == 2)) &&
                        ((actionFlags & 2) != 0)) {
                update();
            }
        }
    };

    /**
     * Any attribute update calls update(), not only recording ones, because the attribute argument
     * is not checked.
     */
    private final JniMeetingAttributes.Listener mJniMeetingAttributesListener = new JniMeetingAttributes.Listener() {
        @Override
        public void onAttributeUpdated(MeetingAttributes.Attribute attribute) {
            update();
        }
    };

    /**
     * Lifecycle and recording-state callbacks call update() without using their arguments;
     * isRecordingActive is queried again in getCompoundState.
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
        public void onSessionRecordingStateChanged(boolean isRecordingActive) {
            update();
        }
    };
}
