// Stand-in for the maker's native meeting-client SDK and its conference bridge: what a client is
// started with.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.MeetingSettings;

/**
 * Start parameters of a meeting client, made with {@link Builder}.
 */
public class JniMeetingParams {
    /**
     * No voice at the start; internet voice opened on joining.
     */
    public static final int AUDIO_POLICY_NONE = 0;
    public static final int AUDIO_POLICY_INTERNET = 1;

    public static final int CAMERA_POLICY_OFF = 0;

    public static final int MICROPHONE_POLICY_ON = 1;

    private String mAppName;
    private String mPhoneNumber;
    private String mMeetingId;
    private String mVoIPBaseUrl;
    private String mRemoteGateway;
    private String mCallingName;
    private String mEmail;
    private String mModeratorPin;
    private int mAudioPolicy = AUDIO_POLICY_NONE;
    private int mCameraPolicy = CAMERA_POLICY_OFF;
    private int mMicrophonePolicy = MICROPHONE_POLICY_ON;
    private boolean mWelcomePromptEnabled;
    private boolean mPhoneModeEnabled;
    private int mLeaveMeetingDelay;
    private MeetingAttributes mAttributes;
    private MeetingSettings mSettings;
    private JniEnvironmentData mEnvironmentData;

    private JniMeetingParams() {
    }

    /**
     * The meeting id (access code); it names the conference.
     */
    public String getMeetingId() {
        return mMeetingId;
    }

    public String getCallingName() {
        return mCallingName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getModeratorPin() {
        return mModeratorPin;
    }

    public int getAudioPolicy() {
        return mAudioPolicy;
    }

    public MeetingAttributes getAttributes() {
        return mAttributes;
    }

    public MeetingSettings getSettings() {
        return mSettings;
    }

    public JniEnvironmentData getEnvironmentData() {
        return mEnvironmentData;
    }

    @Override
    public String toString() {
        return "JniMeetingParams{app=" + mAppName + ", phone=" + mPhoneNumber + ", meeting=" + mMeetingId
                + ", voip=" + mVoIPBaseUrl + ", gateway=" + mRemoteGateway + ", name=" + mCallingName
                + ", audio=" + mAudioPolicy + ", camera=" + mCameraPolicy + ", microphone=" + mMicrophonePolicy
                + ", welcome=" + mWelcomePromptEnabled + ", phoneMode=" + mPhoneModeEnabled
                + ", leaveDelay=" + mLeaveMeetingDelay + ", settings=" + mSettings + "}";
    }

    public static class Builder {
        private final JniMeetingParams mParams = new JniMeetingParams();

        public Builder setAppName(String appName) {
            mParams.mAppName = appName;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            mParams.mPhoneNumber = phoneNumber;
            return this;
        }

        public Builder setMeetingId(String meetingId) {
            mParams.mMeetingId = meetingId;
            return this;
        }

        public Builder setVoIPBaseUrl(String voIPBaseUrl) {
            mParams.mVoIPBaseUrl = voIPBaseUrl;
            return this;
        }

        public Builder setRemoteGateway(String remoteGateway) {
            mParams.mRemoteGateway = remoteGateway;
            return this;
        }

        public Builder setCallingName(String callingName) {
            mParams.mCallingName = callingName;
            return this;
        }

        public Builder setEmail(String email) {
            mParams.mEmail = email;
            return this;
        }

        /**
         * A non-empty PIN makes the client a host.
         */
        public Builder setModeratorPin(String moderatorPin) {
            mParams.mModeratorPin = moderatorPin;
            return this;
        }

        public Builder setAudioPolicy(int audioPolicy) {
            mParams.mAudioPolicy = audioPolicy;
            return this;
        }

        public Builder setCameraPolicy(int cameraPolicy) {
            mParams.mCameraPolicy = cameraPolicy;
            return this;
        }

        public Builder setMicrophonePolicy(int microphonePolicy) {
            mParams.mMicrophonePolicy = microphonePolicy;
            return this;
        }

        public Builder setWelcomePromptEnabled(boolean welcomePromptEnabled) {
            mParams.mWelcomePromptEnabled = welcomePromptEnabled;
            return this;
        }

        public Builder setPhoneModeEnabled(boolean phoneModeEnabled) {
            mParams.mPhoneModeEnabled = phoneModeEnabled;
            return this;
        }

        public Builder setLeaveMeetingDelay(int leaveMeetingDelay) {
            mParams.mLeaveMeetingDelay = leaveMeetingDelay;
            return this;
        }

        public Builder setAttributes(MeetingAttributes attributes) {
            mParams.mAttributes = attributes;
            return this;
        }

        public Builder setSettings(MeetingSettings settings) {
            mParams.mSettings = settings;
            return this;
        }

        public Builder setEnvironmentData(JniEnvironmentData environmentData) {
            mParams.mEnvironmentData = environmentData;
            return this;
        }

        public JniMeetingParams build() {
            return mParams;
        }
    }
}
