/*
 * Online profile variant adding an access token, participant and host access codes, and an active
 * code type.
 */
package com.telvovia.sipphone.fcccommon.model;

public class OnlineCallProfileFCCType2 extends AbsOnlineCallProfile {
    private static final long serialVersionUID = 190187427939392898L;

    public String mAccessToken;
    public int mActiveAccessCodeType;
    public String mParticipantAccessCode;
    public String mHostAccessCode;
}
