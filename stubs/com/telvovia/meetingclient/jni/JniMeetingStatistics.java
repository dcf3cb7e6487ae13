// Stand-in for the maker's native meeting-client SDK and its conference bridge: what a client's
// meeting amounted to.
package com.telvovia.meetingclient.jni;

/**
 * A meeting is meaningful once the client was in the meeting (state 8) while someone else (not a
 * bridge service) was in the conference.
 */
public class JniMeetingStatistics {
    private boolean mMeaningfulMeeting;

    public boolean isMeaningfulMeeting() {
        return mMeaningfulMeeting;
    }

    void setMeaningfulMeeting(boolean meaningfulMeeting) {
        mMeaningfulMeeting = meaningfulMeeting;
    }
}
