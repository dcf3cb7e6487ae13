/*
 * Drives a moderator-only toggle view for the conference lock. performAction asks the session
 * controller to toggle the lock, and getCompoundState reports on while isLocked is true. Attendee
 * and session listeners call update() on lock changes, session lifecycle events and filtered
 * attendee events; they are added on attach and removed on detach using the same field instances.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.model.Session;

public class JniLockConferenceActionViewController extends JniActionViewController {
    public <V extends View & JniActionView> JniLockConferenceActionViewController(V view) {
        super(view);
        update();
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
        JniMeetingClient.Instance.addAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.addSessionControllerListener(mJniSessionControllerListener);
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        JniMeetingClient.Instance.removeAttendeeControllerListener(mJniAttendeeControllerListener);
        JniMeetingClient.Instance.removeSessionControllerListener(mJniSessionControllerListener);
    }

    @Override
    public void performAction() {
        // toggleLock takes no argument, so the next lock state comes from the session controller
        // rather than from this class. The call is skipped without a client or moderator status.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);
        if ((jniMeetingClient != null) && jniMeetingClient.getJniSessionController().isModerator()) {
            jniMeetingClient.getJniSessionController().toggleLock();
        }
    }

    @Override
    public int getCompoundState() {
        // For a non-moderator, isLocked is read but unused, and both values stay 0. A moderator
        // gets flags 3, and state 1 only while locked.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        int flags = 0;
        int state = 0;

        if (jniMeetingClient != null) {
            final boolean isModerator = jniMeetingClient.getJniSessionController().isModerator();
            final boolean isLocked = jniMeetingClient.getJniSessionController().isLocked();
            if (isModerator) {
                flags = 3;
                state = isLocked ? 1 : 0;
            }
        }

        return CompoundState.encodeCompoundState(state, flags);
    }

    // Listeners

    private final JniAttendeeController.Listener mJniAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        // Calls update() only for actions 0 or 2 whose actionFlags have the bit value 2 set.
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
            if (((action == 0) || (action == 2)) &&
                        ((actionFlags & 2) != 0)) {
                update();
            }
        }
    };

    /**
     * Every callback calls update() and ignores its argument, since getCompoundState queries
     * isLocked again.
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
        public void onSessionLockStateChanged(boolean isLocked) {
            update();
        }
    };
}
