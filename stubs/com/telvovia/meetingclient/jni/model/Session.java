// Stand-in for the maker's native meeting-client SDK and its conference bridge: one session (a
// connection of an attendee to the conference) as the bridge reports it.
package com.telvovia.meetingclient.jni.model;

/**
 * One connection of an attendee: the meeting client, a phone line or a bridge service. The
 * conference writes the attribute fields; readers take them as they are at the time of reading.
 */
public class Session {
    public static final int TYPE_INTERNET = 0;
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_SERVICE = 2;

    public static final int MEDIA_TYPE_SCREEN_SHARING_PRESENTER = 0x1;
    public static final int MEDIA_TYPE_VIDEO_PRESENTER = 0x2;

    private final long mId;
    private final int mAttendeeId;
    private final int mType;
    private final BaseAttributes mBaseAttributes = new BaseAttributes();
    private final QaAttributes mQaAttributes = new QaAttributes();

    public Session(long id, int attendeeId, int type) {
        mId = id;
        mAttendeeId = attendeeId;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public int getAttendeeId() {
        return mAttendeeId;
    }

    public int getType() {
        return mType;
    }

    public boolean isService() {
        return mType == TYPE_SERVICE;
    }

    public boolean isPhone() {
        return mType == TYPE_PHONE;
    }

    public BaseAttributes getBaseAttributes() {
        return mBaseAttributes;
    }

    public QaAttributes getQaAttributes() {
        return mQaAttributes;
    }

    /**
     * mHoldActual is mHoldSelf or mHoldModerator (an individual or group hold by a moderator).
     * mRoleType: 1 host (moderator), 2 participant.
     */
    public static class BaseAttributes {
        public String mName;
        public String mEmail;
        public String mPhoneNumber;
        public int mRoleType;
        public long mCreationTime;
        public int mSubConferenceNumber;
        public int mMediaTypes;
        public boolean mMuteActual;
        public boolean mHoldSelf;
        public boolean mHoldModerator;
        public boolean mHoldActual;
    }

    /**
     * A session picked to talk keeps its request until the talk ends.
     */
    public static class QaAttributes {
        public boolean mIsQaRequest;
        public boolean mIsQaTalk;
        public long mQaRequestTime;
    }
}
