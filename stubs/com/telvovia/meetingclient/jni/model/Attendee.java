// Stand-in for the maker's native meeting-client SDK and its conference bridge: a person in the
// conference with all of their sessions.
package com.telvovia.meetingclient.jni.model;

import android.os.SystemClock;

import com.telvovia.commonlib.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A person in the conference. Attribute queries look at all of the attendee's sessions; an
 * attendee that left has no sessions and empty identifiers.
 */
public class Attendee {
    public static final int ACTIVE_SPEAKER_STATE_ACTIVE = 0;
    public static final int ACTIVE_SPEAKER_STATE_RECENT = 1;
    public static final int ACTIVE_SPEAKER_STATE_INACTIVE = 2;

    /**
     * How long a speaker who stopped talking counts as recent.
     */
    public static final long ACTIVE_SPEAKER_RECENT_PERIOD = 5000L;

    private final int mId;
    private final int mRoleType;
    private final List<Session> mSessions = new ArrayList<>();
    private int mActiveSpeakerLevel;
    private long mActiveSpeakerLastActiveTime;
    private boolean mHasSpoken;

    public Attendee(int id, int roleType) {
        mId = id;
        mRoleType = roleType;
    }

    public int getId() {
        return mId;
    }

    /**
     * 1 host (moderator), 2 participant.
     */
    public int getRoleType() {
        return mRoleType;
    }

    public int getSessionsCount() {
        return mSessions.size();
    }

    public Session getSession(int index) {
        return mSessions.get(index);
    }

    public int findSessionIndexBySessionId(long sessionId) {
        for (int i = 0; i < mSessions.size(); i++) {
            if (mSessions.get(i).getId() == sessionId) {
                return i;
            }
        }
        return -1;
    }

    public boolean isHoldActual() {
        for (final Session session : mSessions) {
            if (session.getBaseAttributes().mHoldActual) {
                return true;
            }
        }
        return false;
    }

    public boolean isQaRequest() {
        for (final Session session : mSessions) {
            if (session.getQaAttributes().mIsQaRequest) {
                return true;
            }
        }
        return false;
    }

    public boolean isQaTalk() {
        for (final Session session : mSessions) {
            if (session.getQaAttributes().mIsQaTalk) {
                return true;
            }
        }
        return false;
    }

    /**
     * The earliest request time of the attendee's sessions; 0 without a request.
     */
    public long getQaRequestTime() {
        long time = 0L;
        for (final Session session : mSessions) {
            final Session.QaAttributes qa = session.getQaAttributes();
            if (qa.mIsQaRequest && (time == 0L || qa.mQaRequestTime < time)) {
                time = qa.mQaRequestTime;
            }
        }
        return time;
    }

    public boolean hasServiceSession() {
        for (final Session session : mSessions) {
            if (session.isService()) {
                return true;
            }
        }
        return false;
    }

    public boolean isInSubConference(int subConferenceNumber) {
        for (final Session session : mSessions) {
            if (session.getBaseAttributes().mSubConferenceNumber == subConferenceNumber) {
                return true;
            }
        }
        return false;
    }

    public boolean hasScreenSharingPresenterMediaType() {
        return hasMediaType(Session.MEDIA_TYPE_SCREEN_SHARING_PRESENTER);
    }

    public boolean hasVideoPresenterMediaType() {
        return hasMediaType(Session.MEDIA_TYPE_VIDEO_PRESENTER);
    }

    private boolean hasMediaType(int mediaType) {
        for (final Session session : mSessions) {
            if ((session.getBaseAttributes().mMediaTypes & mediaType) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first name of the attendee's sessions, else the first phone number; "" when neither.
     */
    public String getUiPrimaryIdentifier() {
        final String name = firstName();
        return (name != null) ? name : nonNull(firstPhoneNumber());
    }

    /**
     * The first e-mail, else the phone number when the primary identifier is a name; "" when
     * neither.
     */
    public String getUiSecondaryIdentifier() {
        for (final Session session : mSessions) {
            if (!TextUtils.isEmpty(session.getBaseAttributes().mEmail)) {
                return session.getBaseAttributes().mEmail;
            }
        }
        return (firstName() != null) ? nonNull(firstPhoneNumber()) : "";
    }

    private String firstName() {
        for (final Session session : mSessions) {
            if (!TextUtils.isEmpty(session.getBaseAttributes().mName)) {
                return session.getBaseAttributes().mName;
            }
        }
        return null;
    }

    private String firstPhoneNumber() {
        for (final Session session : mSessions) {
            if (!TextUtils.isEmpty(session.getBaseAttributes().mPhoneNumber)) {
                return session.getBaseAttributes().mPhoneNumber;
            }
        }
        return null;
    }

    private static String nonNull(String text) {
        return (text != null) ? text : "";
    }

    /**
     * Active speaker state at the current elapsed-realtime clock.
     */
    public int peekActiveSpeakerState() {
        return getActiveSpeakerState(SystemClock.elapsedRealtime());
    }

    /**
     * Active while the attendee talks (level above 0), recent for ACTIVE_SPEAKER_RECENT_PERIOD
     * after the last level report, else inactive.
     */
    public int getActiveSpeakerState(long time) {
        if (mActiveSpeakerLevel > 0) {
            return ACTIVE_SPEAKER_STATE_ACTIVE;
        }
        if (mHasSpoken && (time - mActiveSpeakerLastActiveTime) < ACTIVE_SPEAKER_RECENT_PERIOD) {
            return ACTIVE_SPEAKER_STATE_RECENT;
        }
        return ACTIVE_SPEAKER_STATE_INACTIVE;
    }

    public int getActiveSpeakerLevel() {
        return mActiveSpeakerLevel;
    }

    /**
     * Elapsed-realtime of the last level report; 0 for an attendee that never talked.
     */
    public long getActiveSpeakerLastActiveTime() {
        return mActiveSpeakerLastActiveTime;
    }

    /* Written by the conference */

    public void addSession(Session session) {
        mSessions.add(session);
    }

    public void removeSession(Session session) {
        mSessions.remove(session);
    }

    public List<Session> getSessions() {
        return new ArrayList<>(mSessions);
    }

    /**
     * A level report from the bridge: level 0 means the attendee stopped talking.
     */
    public void reportActiveSpeakerLevel(int level, long time) {
        mActiveSpeakerLevel = Math.max(level, 0);
        mActiveSpeakerLastActiveTime = time;
        mHasSpoken = true;
    }

    /**
     * Names one session for display; assign a session, then read primaryIdentifier.
     */
    public static class UIDecorator {
        private static final UIDecorator sInstance = new UIDecorator();

        private Session mSession;

        public static UIDecorator getInstance() {
            return sInstance;
        }

        public void assign(Session session) {
            mSession = session;
        }

        /**
         * The phone number of a phone session, else the name, else the phone number; null when
         * the session has none or none is assigned.
         */
        public String getPrimaryIdentifier() {
            if (mSession == null) {
                return null;
            }
            final Session.BaseAttributes attributes = mSession.getBaseAttributes();
            if (mSession.isPhone() && !TextUtils.isEmpty(attributes.mPhoneNumber)) {
                return attributes.mPhoneNumber;
            }
            if (!TextUtils.isEmpty(attributes.mName)) {
                return attributes.mName;
            }
            return TextUtils.isEmpty(attributes.mPhoneNumber) ? null : attributes.mPhoneNumber;
        }
    }
}
