package com.telvovia.meetingclient.jni.views.controllers;

import com.telvovia.meetingclient.jni.JniAttendeeController;
import com.telvovia.meetingclient.jni.JniAudioSession;
import com.telvovia.meetingclient.jni.JniMeetingClient;
import com.telvovia.meetingclient.jni.JniSessionController;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Session;

/**
 * What the client, as a moderator in the meeting, may do to another attendee, as native action
 * bits, and doing one of them.
 */
public class JniAttendeeActions {
    public static final int ACTION_MUTE = 0x40;
    public static final int ACTION_UNMUTE = 0x80;
    public static final int ACTION_PUT_ON_HOLD = 0x100;
    public static final int ACTION_PUT_OFF_HOLD = 0x200;
    public static final int ACTION_PICK_QUESTION = 0x800;
    public static final int ACTION_REMOVE_QUESTION = 0x1000;
    public static final int ACTION_DISCONNECT = 0x100000;

    /**
     * 0 unless the client is a moderator in the meeting (state 8) and the attendee is someone
     * else in it. Then: mute or unmute by the attendee's voice session, hold or unhold, pick and
     * remove a waiting question or remove a talking one (Q&A mode only), disconnect.
     */
    public int getActions(int attendeeId) {
        final JniMeetingClient jniMeetingClient = JniMeetingClient.Instance.get(8);
        if (jniMeetingClient == null) {
            return 0;
        }
        final JniSessionController sessionController = jniMeetingClient.getJniSessionController();
        if (!sessionController.isModerator()) {
            return 0;
        }
        final Attendee attendee = jniMeetingClient.getJniAttendeeController().getAttendees().findAttendeeById(attendeeId);
        if (attendee == null || attendee.getSessionsCount() <= 0 || sessionController.isClientAttendee(attendee)) {
            return 0;
        }

        int actions = 0;
        final Session audioSession = JniAudioSession.get(attendee);
        actions |= (audioSession != null && audioSession.getBaseAttributes().mMuteActual) ? ACTION_UNMUTE : ACTION_MUTE;
        actions |= attendee.isHoldActual() ? ACTION_PUT_OFF_HOLD : ACTION_PUT_ON_HOLD;
        if (sessionController.getGroupsListeningMode() == 3) {
            if (attendee.isQaTalk()) {
                actions |= ACTION_REMOVE_QUESTION;
            } else if (attendee.isQaRequest()) {
                actions |= ACTION_PICK_QUESTION | ACTION_REMOVE_QUESTION;
            }
        }
        actions |= ACTION_DISCONNECT;
        return actions;
    }

    /**
     * Applies one action bit, only when getActions offers it for that attendee.
     */
    public void performAction(int action, int attendeeId) {
        if (Integer.bitCount(action) != 1 || (getActions(attendeeId) & action) == 0) {
            return;
        }
        final JniAttendeeController attendeeController = JniMeetingClient.Instance.get(8).getJniAttendeeController();
        switch (action) {
            case ACTION_MUTE:
                attendeeController.muteAttendee(attendeeId, true);
                break;
            case ACTION_UNMUTE:
                attendeeController.muteAttendee(attendeeId, false);
                break;
            case ACTION_PUT_ON_HOLD:
                attendeeController.holdAttendee(attendeeId, true);
                break;
            case ACTION_PUT_OFF_HOLD:
                attendeeController.holdAttendee(attendeeId, false);
                break;
            case ACTION_PICK_QUESTION:
                attendeeController.pickQuestion(attendeeId);
                break;
            case ACTION_REMOVE_QUESTION:
                attendeeController.removeQuestion(attendeeId);
                break;
            case ACTION_DISCONNECT:
                attendeeController.disconnectAttendee(attendeeId);
                break;
        }
    }
}
