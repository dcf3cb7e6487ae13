// Stand-in for the maker's native meeting-client SDK and its conference bridge: the conference
// itself, kept in memory, that the client's controllers and the bridge-side API act on.
package com.telvovia.meetingclient.jni;

import android.os.SystemClock;

import com.telvovia.commonlib.utils.Log;
import com.telvovia.meetingclient.jni.model.Attendee;
import com.telvovia.meetingclient.jni.model.Attendees;
import com.telvovia.meetingclient.jni.model.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one conference of this stand-in. It keeps the attendees (the client's own attendee while a
 * client is in it), the group listening mode, group holds, lock and recording, applies every
 * command at once and reports each change to the client's listeners, on the calling thread.
 * Nothing is reported while no client is in the conference. When the conference empties, its
 * state (modes, holds, lock, recording) starts over.
 */
final class Conference {
    private static final Log.Logger LOGGER = new Log.Logger(Conference.class);

    static final int ROLE_SERVICE = 0;
    static final int ROLE_HOST = 1;
    static final int ROLE_PARTICIPANT = 2;

    /**
     * Groups are role types; the listening mode is the mute value of the participants' group.
     */
    static final int GROUP_PARTICIPANTS = ROLE_PARTICIPANT;

    /**
     * muteGroup values: 0 unmuted, 1 strict (lecture, may not unmute), 2 non-strict.
     */
    static final int MUTE_NONE = 0;
    static final int MUTE_STRICT = 1;
    static final int MUTE_NON_STRICT = 2;

    /* Attendee actions and flags as the attendee controller reports them */
    static final int ACTION_JOINED = 0;
    static final int ACTION_LEFT = 1;
    static final int ACTION_ATTRIBUTES_CHANGED = 2;
    static final int ACTION_QA_CHANGED = 3;
    static final int ACTION_ACTIVE_SPEAKER_CHANGED = 4;
    static final int ACTION_FLAG_CLIENT = 2;

    private static Conference sInstance = new Conference();

    private final List<Attendee> mAttendees = new ArrayList<>();
    private final Map<Integer, Integer> mGroupMute = new HashMap<>();
    private final StringBuilder mDtmf = new StringBuilder();
    private int mNextAttendeeId = 1;
    private long mNextSessionId = 1001L;
    private long mLastTime;
    private JniMeetingClient mClient;
    private Attendee mClientAttendee;
    private boolean mQaMode;
    private int mHeldGroups;
    private boolean mLocked;
    private boolean mRecording;

    static Conference get() {
        return sInstance;
    }

    /**
     * A new, empty conference; nothing is reported.
     */
    static void reset() {
        sInstance = new Conference();
    }

    /**
     * Elapsed realtime, raised where needed so that every call returns a later time than the one
     * before (creation and request times stay ordered while the clock stands still).
     */
    long nextTime() {
        mLastTime = Math.max(SystemClock.elapsedRealtime(), mLastTime + 1);
        return mLastTime;
    }

    /* State */

    /**
     * 0 off, 1 on (participants muted, may unmute), 2 lecture (may not unmute), 3 Q&A.
     */
    int getListeningMode() {
        if (mQaMode) {
            return 3;
        }
        switch (getGroupMute(GROUP_PARTICIPANTS)) {
            case MUTE_NON_STRICT:
                return 1;
            case MUTE_STRICT:
                return 2;
            default:
                return 0;
        }
    }

    boolean getGroupsHoldState() {
        return mHeldGroups != 0;
    }

    boolean isLocked() {
        return mLocked;
    }

    boolean isRecording() {
        return mRecording;
    }

    Attendees getAttendees() {
        return new Attendees(mAttendees);
    }

    Attendee findAttendee(int attendeeId) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.getId() == attendeeId) {
                return attendee;
            }
        }
        return null;
    }

    boolean isClientAttendee(Attendee attendee) {
        return attendee != null && attendee == mClientAttendee;
    }

    String getDtmf() {
        return mDtmf.toString();
    }

    /**
     * True for the client in the conference, in the meeting (state 8) and a host.
     */
    boolean canModerate(JniMeetingClient client) {
        return client != null && client == mClient && client.getState() == 8
                && mClientAttendee.getRoleType() == ROLE_HOST;
    }

    /* Attendees */

    Attendee newAttendee(int roleType) {
        return new Attendee(mNextAttendeeId++, roleType);
    }

    Session newSession(Attendee attendee, int type, String name, String email, String phoneNumber) {
        final Session session = new Session(mNextSessionId++, attendee.getId(), type);
        final Session.BaseAttributes attributes = session.getBaseAttributes();
        attributes.mName = name;
        attributes.mEmail = email;
        attributes.mPhoneNumber = phoneNumber;
        attributes.mRoleType = attendee.getRoleType();
        attributes.mCreationTime = nextTime();
        attendee.addSession(session);
        return session;
    }

    /**
     * Someone else joins. Participants and phone callers are refused (-1) while the conference is
     * locked; hosts and services are not.
     */
    int join(int roleType, int sessionType, String name, String email, String phoneNumber) {
        if (mLocked && roleType == ROLE_PARTICIPANT) {
            LOGGER.i("Join refused, the conference is locked: " + name + " " + phoneNumber);
            return -1;
        }
        final Attendee attendee = newAttendee(roleType);
        final Session session = newSession(attendee, sessionType, name, email, phoneNumber);
        applyGroupState(attendee);
        mAttendees.add(attendee);
        LOGGER.i("Joined: attendee " + attendee.getId() + " " + attendee.getUiPrimaryIdentifier());
        notifyAttendee(attendee, session, ACTION_JOINED);
        updateMeaningfulMeeting();
        return attendee.getId();
    }

    /**
     * The client's attendee enters the conference with the group state applied; the caller
     * reports it once the session is established.
     */
    void addClient(JniMeetingClient client) {
        mClient = client;
        mClientAttendee = client.getAttendee();
        mDtmf.setLength(0);
        applyGroupState(mClientAttendee);
        mAttendees.add(mClientAttendee);
    }

    /**
     * The client reached the meeting: auto recording starts.
     */
    void onClientJoined() {
        updateMeaningfulMeeting();
        if (mClient.getJniMeetingAttributes().getRecordingAttribute() == 2 && !mRecording) {
            setRecording(true);
        }
    }

    /**
     * The client leaves; ending for all removes everyone. Nothing is reported.
     */
    void removeClient(boolean endForAll) {
        if (mClientAttendee != null) {
            stripSessions(mClientAttendee);
            mAttendees.remove(mClientAttendee);
        }
        mClient = null;
        mClientAttendee = null;
        if (endForAll) {
            for (final Attendee attendee : mAttendees) {
                stripSessions(attendee);
            }
            mAttendees.clear();
        }
        if (mAttendees.isEmpty()) {
            resetState();
        }
        LOGGER.i("Client removed, end for all: " + endForAll + ", attendees left: " + mAttendees.size());
    }

    /**
     * Someone else leaves (or is disconnected): each of their sessions is reported as left.
     */
    void leave(Attendee attendee) {
        if (attendee == null || attendee == mClientAttendee || !mAttendees.contains(attendee)) {
            return;
        }
        final List<Session> sessions = stripSessions(attendee);
        mAttendees.remove(attendee);
        LOGGER.i("Left: attendee " + attendee.getId());
        for (final Session session : sessions) {
            notifyAttendee(attendee, session, ACTION_LEFT);
        }
        if (mClient == null && mAttendees.isEmpty()) {
            resetState();
        }
    }

    /**
     * The client's attendee also dials in: a phone session joins it, with its attributes.
     */
    boolean joinClientByPhone() {
        if (mClient == null || mClient.getState() != 8) {
            return false;
        }
        final Session primary = mClientAttendee.getSession(0);
        final Session session = newSession(mClientAttendee, Session.TYPE_PHONE,
                primary.getBaseAttributes().mName, null, null);
        final Session.BaseAttributes attributes = session.getBaseAttributes();
        attributes.mMuteActual = primary.getBaseAttributes().mMuteActual;
        attributes.mHoldSelf = primary.getBaseAttributes().mHoldSelf;
        attributes.mHoldModerator = primary.getBaseAttributes().mHoldModerator;
        attributes.mHoldActual = primary.getBaseAttributes().mHoldActual;
        session.getQaAttributes().mIsQaRequest = primary.getQaAttributes().mIsQaRequest;
        session.getQaAttributes().mIsQaTalk = primary.getQaAttributes().mIsQaTalk;
        session.getQaAttributes().mQaRequestTime = primary.getQaAttributes().mQaRequestTime;
        notifyAttendee(mClientAttendee, session, ACTION_JOINED);
        mClient.getJniVoiceController().setState(4);
        return true;
    }

    /**
     * Ends the conference from the bridge side, with everyone in it.
     */
    void end(JniMeetingClient.SessionCloseReason reason) {
        if (mClient != null) {
            JniMeetingClient.Instance.terminate(reason, true);
        } else {
            for (final Attendee attendee : mAttendees) {
                stripSessions(attendee);
            }
            mAttendees.clear();
            resetState();
        }
    }

    private static List<Session> stripSessions(Attendee attendee) {
        final List<Session> sessions = attendee.getSessions();
        for (final Session session : sessions) {
            attendee.removeSession(session);
        }
        return sessions;
    }

    private void resetState() {
        mGroupMute.clear();
        mQaMode = false;
        mHeldGroups = 0;
        mLocked = false;
        mRecording = false;
    }

    private void updateMeaningfulMeeting() {
        if (mClient == null || mClient.getState() != 8) {
            return;
        }
        for (final Attendee attendee : mAttendees) {
            if (attendee != mClientAttendee && !attendee.hasServiceSession()) {
                mClient.getJniMeetingStatistics().setMeaningfulMeeting(true);
                return;
            }
        }
    }

    /* Group commands */

    void muteGroup(int value, int group) {
        final int modeBefore = getListeningMode();
        final Changes changes = new Changes();
        mGroupMute.put(group, value);
        if (group == GROUP_PARTICIPANTS && mQaMode) {
            mQaMode = false;
            clearQa(changes, false);
        }
        final boolean modeChanged = getListeningMode() != modeBefore;
        applyGroupMute(group, changes, modeChanged);
        LOGGER.i("Group " + group + " mute " + value + ", listening mode " + getListeningMode());
        fire(changes);
        if (modeChanged) {
            JniMeetingClient.Instance.fireSession(l -> l.onSessionListeningModeChanged(getListeningMode()));
        }
    }

    /**
     * Q&A on mutes the participants and starts with an empty queue; off drops the queue and
     * returns the participants to the mute of their group.
     */
    void setQaMode(boolean qaMode) {
        if (mQaMode == qaMode) {
            return;
        }
        mQaMode = qaMode;
        final Changes changes = new Changes();
        clearQa(changes, false);
        applyGroupMute(GROUP_PARTICIPANTS, changes, true);
        LOGGER.i("Q&A mode " + qaMode + ", listening mode " + getListeningMode());
        fire(changes);
        JniMeetingClient.Instance.fireSession(l -> l.onSessionListeningModeChanged(getListeningMode()));
    }

    void holdGroup(boolean hold, int group) {
        final int heldGroups = hold ? (mHeldGroups | (1 << group)) : (mHeldGroups & ~(1 << group));
        if (heldGroups == mHeldGroups) {
            return;
        }
        mHeldGroups = heldGroups;
        final Changes changes = new Changes();
        for (final Attendee attendee : mAttendees) {
            if (attendee.getRoleType() == group && setHoldModerator(attendee, hold)) {
                changes.mAttributes.add(attendee);
            }
        }
        LOGGER.i("Group " + group + " hold " + hold);
        fire(changes);
        final boolean holdState = getGroupsHoldState();
        JniMeetingClient.Instance.fireSession(l -> l.onSessionHoldStateChanged(holdState));
    }

    void toggleLock() {
        mLocked = !mLocked;
        LOGGER.i("Locked " + mLocked);
        final boolean locked = mLocked;
        JniMeetingClient.Instance.fireSession(l -> l.onSessionLockStateChanged(locked));
    }

    void setRecording(boolean recording) {
        if (mRecording == recording) {
            return;
        }
        mRecording = recording;
        LOGGER.i("Recording " + recording);
        JniMeetingClient.Instance.fireSession(l -> l.onSessionRecordingStateChanged(recording));
    }

    void recordingWarning(String text) {
        if (mClient != null) {
            JniMeetingClient.Instance.fireSession(l -> l.onSessionRecordingWarning(text));
        }
    }

    /**
     * A failed recording stops.
     */
    void recordingFailure(String text) {
        if (mClient != null) {
            setRecording(false);
            JniMeetingClient.Instance.fireSession(l -> l.onSessionRecordingFailure(text));
        }
    }

    /* Q&A */

    /**
     * The floor goes from whoever talks to the earliest request of the client's sub-conference.
     */
    void qaTalkNext() {
        if (!mQaMode) {
            return;
        }
        final Changes changes = new Changes();
        endTalks(changes);
        Attendee next = null;
        for (final Attendee attendee : mAttendees) {
            if (isWaitingQuestion(attendee)
                    && (next == null || attendee.getQaRequestTime() < next.getQaRequestTime())) {
                next = attendee;
            }
        }
        if (next != null) {
            giveFloor(next, changes);
        }
        fire(changes);
    }

    void pickQuestion(Attendee attendee) {
        if (!mQaMode || !attendee.isQaRequest() || attendee.isQaTalk()) {
            return;
        }
        final Changes changes = new Changes();
        endTalks(changes);
        giveFloor(attendee, changes);
        fire(changes);
    }

    /**
     * Drops the attendee's question; one who talks is muted again.
     */
    void removeQuestion(Attendee attendee) {
        if (!attendee.isQaRequest() && !attendee.isQaTalk()) {
            return;
        }
        final Changes changes = new Changes();
        setQa(attendee, false, false, changes);
        if (setMute(attendee, isMutedByGroup(attendee.getRoleType()))) {
            changes.mAttributes.add(attendee);
        }
        fire(changes);
    }

    /**
     * Drops the waiting questions; whoever talks keeps the floor.
     */
    void qaClearQueue() {
        final Changes changes = new Changes();
        clearQa(changes, true);
        fire(changes);
    }

    /**
     * Only participants, only in Q&A mode, one question at a time.
     */
    boolean askQuestion(Attendee attendee) {
        if (!mQaMode || attendee.getRoleType() != ROLE_PARTICIPANT || attendee.isQaRequest()
                || attendee.isQaTalk()) {
            return false;
        }
        final Changes changes = new Changes();
        setQa(attendee, true, false, changes);
        fire(changes);
        return true;
    }

    private boolean isWaitingQuestion(Attendee attendee) {
        final int subConference = (mClientAttendee != null)
                ? mClientAttendee.getSession(0).getBaseAttributes().mSubConferenceNumber : 0;
        return !attendee.hasServiceSession() && attendee.isInSubConference(subConference)
                && attendee.isQaRequest() && !attendee.isQaTalk();
    }

    private void endTalks(Changes changes) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.isQaTalk()) {
                setQa(attendee, false, false, changes);
                if (setMute(attendee, isMutedByGroup(attendee.getRoleType()))) {
                    changes.mAttributes.add(attendee);
                }
            }
        }
    }

    private void giveFloor(Attendee attendee, Changes changes) {
        setQa(attendee, true, true, changes);
        if (setMute(attendee, false)) {
            changes.mAttributes.add(attendee);
        }
    }

    private void clearQa(Changes changes, boolean waitingOnly) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.isQaRequest() && !(waitingOnly && attendee.isQaTalk())) {
                setQa(attendee, false, false, changes);
            }
        }
    }

    /* Attendee commands */

    void muteAttendee(Attendee attendee, boolean mute) {
        if (setMute(attendee, mute)) {
            notifyAttendee(attendee, ACTION_ATTRIBUTES_CHANGED);
        }
    }

    void holdAttendee(Attendee attendee, boolean hold) {
        if (setHoldModerator(attendee, hold)) {
            notifyAttendee(attendee, ACTION_ATTRIBUTES_CHANGED);
        }
    }

    void holdSelf(Attendee attendee, boolean hold) {
        boolean changed = false;
        for (final Session session : attendee.getSessions()) {
            final Session.BaseAttributes attributes = session.getBaseAttributes();
            changed |= attributes.mHoldSelf != hold;
            attributes.mHoldSelf = hold;
            attributes.mHoldActual = attributes.mHoldSelf || attributes.mHoldModerator;
        }
        if (changed) {
            notifyAttendee(attendee, ACTION_ATTRIBUTES_CHANGED);
        }
    }

    /**
     * A level report; a muted or held attendee is not heard, so not reported (false).
     */
    boolean talk(Attendee attendee, int level) {
        if (level > 0 && (isMuted(attendee) || attendee.isHoldActual())) {
            return false;
        }
        attendee.reportActiveSpeakerLevel(level, SystemClock.elapsedRealtime());
        notifyAttendee(attendee, ACTION_ACTIVE_SPEAKER_CHANGED);
        return true;
    }

    void setPresenter(Attendee attendee, int mediaTypes) {
        attendee.getSession(0).getBaseAttributes().mMediaTypes = mediaTypes;
        notifyAttendee(attendee, ACTION_ATTRIBUTES_CHANGED);
    }

    void receiveDtmf(String digits) {
        mDtmf.append(digits);
        LOGGER.i("DTMF received: " + digits);
    }

    /* Attribute changes */

    private int getGroupMute(int group) {
        final Integer value = mGroupMute.get(group);
        return (value != null) ? value : MUTE_NONE;
    }

    private boolean isMutedByGroup(int roleType) {
        return (roleType == GROUP_PARTICIPANTS && mQaMode) || getGroupMute(roleType) != MUTE_NONE;
    }

    private boolean isHeldByGroup(int roleType) {
        return (mHeldGroups & (1 << roleType)) != 0;
    }

    private static boolean isMuted(Attendee attendee) {
        return attendee.getSessionsCount() > 0 && attendee.getSession(0).getBaseAttributes().mMuteActual;
    }

    /**
     * A joining attendee takes the mute and hold of its group, silently.
     */
    private void applyGroupState(Attendee attendee) {
        setMute(attendee, isMutedByGroup(attendee.getRoleType()));
        setHoldModerator(attendee, isHeldByGroup(attendee.getRoleType()));
    }

    /**
     * Everyone of the group takes its mute; the client of that group is reported as changed
     * when the listening mode changed (what it may do changed).
     */
    private void applyGroupMute(int group, Changes changes, boolean modeChanged) {
        for (final Attendee attendee : mAttendees) {
            if (attendee.getRoleType() == group && setMute(attendee, isMutedByGroup(group))) {
                changes.mAttributes.add(attendee);
            }
        }
        if (modeChanged && mClientAttendee != null && mClientAttendee.getRoleType() == group) {
            changes.mAttributes.add(mClientAttendee);
        }
    }

    private static boolean setMute(Attendee attendee, boolean mute) {
        boolean changed = false;
        for (final Session session : attendee.getSessions()) {
            changed |= session.getBaseAttributes().mMuteActual != mute;
            session.getBaseAttributes().mMuteActual = mute;
        }
        return changed;
    }

    private static boolean setHoldModerator(Attendee attendee, boolean hold) {
        boolean changed = false;
        for (final Session session : attendee.getSessions()) {
            final Session.BaseAttributes attributes = session.getBaseAttributes();
            changed |= attributes.mHoldModerator != hold;
            attributes.mHoldModerator = hold;
            attributes.mHoldActual = attributes.mHoldSelf || attributes.mHoldModerator;
        }
        return changed;
    }

    private void setQa(Attendee attendee, boolean request, boolean talk, Changes changes) {
        final long time = (request && !attendee.isQaRequest()) ? nextTime() : attendee.getQaRequestTime();
        for (final Session session : attendee.getSessions()) {
            final Session.QaAttributes qa = session.getQaAttributes();
            if (qa.mIsQaRequest != request || qa.mIsQaTalk != talk) {
                changes.mQa.add(attendee);
            }
            qa.mIsQaRequest = request;
            qa.mIsQaTalk = talk;
            qa.mQaRequestTime = request ? time : 0L;
        }
    }

    /* Reports */

    private void fire(Changes changes) {
        for (final Attendee attendee : changes.mAttributes) {
            notifyAttendee(attendee, ACTION_ATTRIBUTES_CHANGED);
        }
        for (final Attendee attendee : changes.mQa) {
            notifyAttendee(attendee, ACTION_QA_CHANGED);
        }
    }

    private void notifyAttendee(Attendee attendee, int action) {
        if (attendee.getSessionsCount() > 0) {
            notifyAttendee(attendee, attendee.getSession(0), action);
        }
    }

    /**
     * Reported only while a client is in the conference; flag 2 marks the client's own attendee.
     */
    void notifyAttendee(Attendee attendee, Session session, int action) {
        if (mClient == null) {
            return;
        }
        final int flags = (attendee == mClientAttendee) ? ACTION_FLAG_CLIENT : 0;
        JniMeetingClient.Instance.fireAttendee(l -> l.onAttendeeAction(session, action, flags));
    }

    /**
     * Attendees whose attributes (mute, hold) or Q&A state changed, each reported once.
     */
    private static final class Changes {
        final Set<Attendee> mAttributes = new LinkedHashSet<>();
        final Set<Attendee> mQa = new LinkedHashSet<>();
    }
}
