// Stand-in for the maker's native meeting-client SDK and its conference bridge: the client's
// media settings for one meeting.
package com.telvovia.meetingclient.jni.model;

/**
 * Media settings of the client. Bluetooth profile: 0 A2DP, 1 SCO (the default). Echo
 * cancellation: 0 off, 1 normal, 2 aggressive.
 */
public class MeetingSettings {
    private String mAttendeeName;
    private int mEnabledProducts;
    private int mEnabledMedia;
    private boolean mVoiceNs;
    private int mBluetoothProfile = 1;
    private int mVoiceEc;
    private boolean mVoiceAgc;

    public void setAttendeeName(String attendeeName) {
        mAttendeeName = attendeeName;
    }

    public void setEnabledProducts(int enabledProducts) {
        mEnabledProducts = enabledProducts;
    }

    public void setEnabledMedia(int enabledMedia) {
        mEnabledMedia = enabledMedia;
    }

    public void setVoiceNs(boolean voiceNs) {
        mVoiceNs = voiceNs;
    }

    public void setBluetoothProfile(int bluetoothProfile) {
        mBluetoothProfile = bluetoothProfile;
    }

    public int getBluetoothProfile() {
        return mBluetoothProfile;
    }

    public void setVoiceEc(int voiceEc) {
        mVoiceEc = voiceEc;
    }

    public void setVoiceAgc(boolean voiceAgc) {
        mVoiceAgc = voiceAgc;
    }

    @Override
    public String toString() {
        return "MeetingSettings{name=" + mAttendeeName + ", products=" + mEnabledProducts
                + ", media=" + mEnabledMedia + ", ns=" + mVoiceNs + ", bluetooth=" + mBluetoothProfile
                + ", ec=" + mVoiceEc + ", agc=" + mVoiceAgc + "}";
    }
}
