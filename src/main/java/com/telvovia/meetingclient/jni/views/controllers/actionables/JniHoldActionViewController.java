/*
 * Drives a moderator-only toggle view for the groups hold state. performAction reads
 * getGroupsHoldState and applies the opposite value through two holdGroup calls. getCompoundState
 * reports on while groups are held. Attendee and session listeners, added on attach and removed on
 * detach with the same field instances, call update() when hold, session or filtered attendee
 * events arrive.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.model.Session;

public class JniHoldActionViewController extends JniActionViewController {
    public <V extends View & JniActionView> JniHoldActionViewController(V view) {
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
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);
        if ((jniMeetingClient == null) || !jniMeetingClient.getJniSessionController().isModerator()) {
            return;
        }

        // Both calls take the same boolean, first with 4 and then with 2. Example: when on hold,
        // holdGroup(false, 4) then holdGroup(false, 2); when not, both pass true.
        final boolean isOnHold = jniMeetingClient.getJniSessionController().getGroupsHoldState();
        if (isOnHold) {
            jniMeetingClient.getJniSessionController().holdGroup(false, 4);
            jniMeetingClient.getJniSessionController().holdGroup(false, 2);

        } else {
            jniMeetingClient.getJniSessionController().holdGroup(true, 4);
            jniMeetingClient.getJniSessionController().holdGroup(true, 2);
        }
    }

    @Override
    public int getCompoundState() {
        // A missing client or a non-moderator leaves state and flags at 0. A moderator gets flags
        // 3, with state 1 while held and 0 otherwise.
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);

        int flags = 0;
        int state = 0;

        if (jniMeetingClient != null) {
            final boolean isModerator = jniMeetingClient.getJniSessionController().isModerator();
            final boolean isOnHold = jniMeetingClient.getJniSessionController().getGroupsHoldState();
            if (isModerator) {
                flags = 3;
                state = isOnHold ? 1 : 0;
            }
        }

        return CompoundState.encodeCompoundState(state, flags);
    }

    // Listeners

    private final JniAttendeeController.Listener mJniAttendeeControllerListener = new JniAttendeeController.ListenerImpl() {
        // Reacts only to actions 0 or 2 with the bit value 2 set in actionFlags; action 3 is not
        // included here.
        @Override
        public void onAttendeeAction(Session session, int action, int actionFlags) {
            if (((action == 0) || (action == 2)) &&
                        ((actionFlags & 2) != 0)) {
                update();
            }
        }
    };

    /**
     * Session start, end, termination and hold changes each call update(); the onHold argument is
     * ignored and the state is re-read in getCompoundState.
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
        public void onSessionHoldStateChanged(boolean onHold) {
            update();
        }
    };
}
