// Stand-in for the maker's native meeting-client SDK and its conference bridge: the media
// settings applied to the native engine.
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.MeetingSettings;

/**
 * The engine keeps the Bluetooth profile (0 A2DP, 1 SCO, SCO at first) across clients; a client
 * started with another profile changes it and reports the change.
 */
public final class JniMeetingSettings {
    private static int sBluetoothProfile = 1;

    private JniMeetingSettings() {
    }

    static void apply(MeetingSettings settings) {
        if (settings == null || settings.getBluetoothProfile() == sBluetoothProfile) {
            return;
        }
        final int before = sBluetoothProfile;
        final int after = settings.getBluetoothProfile();
        sBluetoothProfile = after;
        JniMeetingClient.Instance.fireSettings(l -> l.onBluetoothProfileUpdated(before, after));
    }

    public interface Listener {
        void onBluetoothProfileUpdated(int profileBefore, int profileAfter);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onBluetoothProfileUpdated(int profileBefore, int profileAfter) {
        }
    }
}
