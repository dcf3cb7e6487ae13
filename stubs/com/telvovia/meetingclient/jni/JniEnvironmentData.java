// Stand-in for the maker's native meeting-client SDK and its conference bridge: the device facts
// a client reports when it starts.
package com.telvovia.meetingclient.jni;

import android.os.Build;

/**
 * The device the client runs on, taken from android.os.Build.
 */
public class JniEnvironmentData {
    private final String mManufacturer = Build.MANUFACTURER;
    private final String mModel = Build.MODEL;
    private final String mOsVersion = Build.VERSION.RELEASE;

    @Override
    public String toString() {
        return mManufacturer + " " + mModel + ", Android " + mOsVersion;
    }
}
