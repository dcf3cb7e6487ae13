package com.telvovia.commonlib.media;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;

/**
 * Routes the app's audio between the earpiece, the speaker, a wired headset and Bluetooth over
 * AudioManager. While active it holds MODE_IN_COMMUNICATION for the voice call stream (else
 * MODE_NORMAL) and switches the speakerphone; deactivation restores the mode and speakerphone state
 * found at activation. Listeners hear when the present routes or the active route change.
 */
public class AudioRouter {
    private static final Log.Logger LOGGER = new Log.Logger(AudioRouter.class);

    public static final int ROUTE_EARPIECE = 1;
    public static final int ROUTE_SPEAKER = 2;
    public static final int ROUTE_WIRED_HEADSET = 4;
    public static final int ROUTE_BLUETOOTH = 8;

    /**
     * Bluetooth profiles for {@link #setPrimaryBluetoothProfile}, the meeting settings' codes: 0
     * A2DP, 1 the headset profile (SCO).
     */
    public static final int BLUETOOTH_PROFILE_A2DP = 0;
    public static final int BLUETOOTH_PROFILE_HEADSET = 1;

    private static final int EXTERNAL_ROUTES = ROUTE_WIRED_HEADSET | ROUTE_BLUETOOTH;

    public interface Listener {
        void onRoutesUpdated(int routes, int route);
    }

    private static AudioRouter sInstance;

    private final Application mApplication;
    private final AudioManager mAudioManager;
    private final ArrayList<Listener> mListeners = new ArrayList<>();
    private boolean mActive = false;
    private int mAudioStreamType = AudioManager.STREAM_VOICE_CALL;
    private boolean mActivateSpeakerByDefault = false;
    /**
     * The default last applied by {@link #resetSpeakerActivationToDefault}, or null after
     * deactivation.
     */
    private Boolean mAppliedSpeakerDefault = null;
    private boolean mSpeakerActivated = false;
    private int mPrimaryBluetoothProfile = BLUETOOTH_PROFILE_A2DP;
    private boolean mBluetoothScoStarted = false;
    private int mSavedMode = AudioManager.MODE_NORMAL;
    private boolean mSavedSpeakerphoneOn = false;
    private int mRoutes;
    private int mRoute;

    /**
     * One instance per application object (a new application, as in a new test, gets a new one).
     */
    public static synchronized AudioRouter getInstance() {
        final Application application = Application.getInstance();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new AudioRouter(application);
        }
        return sInstance;
    }

    private AudioRouter(Application application) {
        mApplication = application;
        mAudioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        mRoutes = getRoutes();
        mRoute = getRoute();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    onDevicesChanged();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    onDevicesChanged();
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * The routes present, a bit set. The speaker is always there; the earpiece only on a device
     * with telephony or a handset (non-tablet) form factor; Bluetooth when an output device of the
     * primary Bluetooth profile is connected.
     */
    public int getRoutes() {
        int routes = ROUTE_SPEAKER;
        if (Hardware.hasTelephonyFeature(mApplication) || !Hardware.isTabletFormFactor(mApplication)) {
            routes |= ROUTE_EARPIECE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mAudioManager.isWiredHeadsetOn()
                    || findOutputDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET) != null
                    || findOutputDevice(AudioDeviceInfo.TYPE_WIRED_HEADPHONES) != null
                    || findOutputDevice(AudioDeviceInfo.TYPE_USB_HEADSET) != null) {
                routes |= ROUTE_WIRED_HEADSET;
            }
            if (findOutputDevice(getBluetoothDeviceType()) != null) {
                routes |= ROUTE_BLUETOOTH;
            }
        } else {
            if (mAudioManager.isWiredHeadsetOn()) {
                routes |= ROUTE_WIRED_HEADSET;
            }
            if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()) {
                routes |= ROUTE_BLUETOOTH;
            }
        }
        return routes;
    }

    /**
     * The route audio takes now: the speaker while the speakerphone is on, else Bluetooth, a wired
     * headset, the earpiece (only while active on the voice call stream) and the speaker, the first
     * one present.
     */
    public int getRoute() {
        final int routes = getRoutes();
        if (mAudioManager.isSpeakerphoneOn()) {
            return ROUTE_SPEAKER;
        } else if ((routes & ROUTE_BLUETOOTH) != 0) {
            return ROUTE_BLUETOOTH;
        } else if ((routes & ROUTE_WIRED_HEADSET) != 0) {
            return ROUTE_WIRED_HEADSET;
        } else if (mActive && mAudioStreamType == AudioManager.STREAM_VOICE_CALL
                && (routes & ROUTE_EARPIECE) != 0) {
            return ROUTE_EARPIECE;
        }
        return ROUTE_SPEAKER;
    }

    /**
     * Takes over the audio mode and speakerphone; repeated calls apply the current settings again.
     */
    public void activate() {
        if (!mActive) {
            mSavedMode = mAudioManager.getMode();
            mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            mActive = true;
            LOGGER.d("activate, stream " + mAudioStreamType + ", speaker " + mSpeakerActivated);
        }
        apply();
    }

    public void deactivate() {
        if (!mActive) {
            return;
        }
        mActive = false;
        mAppliedSpeakerDefault = null;
        setBluetoothScoStarted(false);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMode(mSavedMode);
        LOGGER.d("deactivate");
        notifyIfChanged();
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Turns the speaker on now when active, else at the next activation.
     */
    public void activateSpeaker() {
        setSpeakerActivated(true);
    }

    public void deactivateSpeaker() {
        setSpeakerActivated(false);
    }

    public int getAudioStreamType() {
        return mAudioStreamType;
    }

    public void setAudioStreamType(int audioStreamType) {
        if (mAudioStreamType != audioStreamType) {
            mAudioStreamType = audioStreamType;
            if (mActive) {
                apply();
            }
        }
    }

    public boolean getActivateSpeakerByDefault() {
        return mActivateSpeakerByDefault;
    }

    public void setActivateSpeakerByDefault(boolean activateSpeakerByDefault) {
        mActivateSpeakerByDefault = activateSpeakerByDefault;
    }

    /**
     * Sets the speaker to the default, but not while a headset or Bluetooth route is present.
     * While active the default is applied only when it differs from the one applied before, so a
     * speaker choice made with activateSpeaker/deactivateSpeaker lasts until the default changes
     * or the router is deactivated.
     */
    public void resetSpeakerActivationToDefault() {
        if (mActive && mAppliedSpeakerDefault != null
                && mAppliedSpeakerDefault == mActivateSpeakerByDefault) {
            return;
        }
        mAppliedSpeakerDefault = mActivateSpeakerByDefault;
        setSpeakerActivated(mActivateSpeakerByDefault && (getRoutes() & EXTERNAL_ROUTES) == 0);
    }

    public int getPrimaryBluetoothProfile() {
        return mPrimaryBluetoothProfile;
    }

    public void setPrimaryBluetoothProfile(int primaryBluetoothProfile) {
        if (mPrimaryBluetoothProfile != primaryBluetoothProfile) {
            mPrimaryBluetoothProfile = primaryBluetoothProfile;
            if (mActive) {
                apply();
            } else {
                notifyIfChanged();
            }
        }
    }

    // Internals

    private void setSpeakerActivated(boolean activated) {
        mSpeakerActivated = activated;
        if (mActive) {
            apply();
        }
    }

    private void apply() {
        final boolean voice = (mAudioStreamType == AudioManager.STREAM_VOICE_CALL);
        final int mode = voice ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        if (mAudioManager.getMode() != mode) {
            mAudioManager.setMode(mode);
        }
        if (mAudioManager.isSpeakerphoneOn() != mSpeakerActivated) {
            mAudioManager.setSpeakerphoneOn(mSpeakerActivated);
        }
        setBluetoothScoStarted(voice && !mSpeakerActivated
                && getBluetoothDeviceType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                && (getRoutes() & ROUTE_BLUETOOTH) != 0);
        notifyIfChanged();
    }

    /**
     * A headset or Bluetooth device that appears takes the audio from the speaker.
     */
    private void onDevicesChanged() {
        final int addedRoutes = getRoutes() & ~mRoutes;
        if (mActive && mSpeakerActivated && (addedRoutes & EXTERNAL_ROUTES) != 0) {
            setSpeakerActivated(false);
        } else if (mActive) {
            apply();
        } else {
            notifyIfChanged();
        }
    }

    private void setBluetoothScoStarted(boolean started) {
        if (mBluetoothScoStarted == started) {
            return;
        }
        mBluetoothScoStarted = started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final AudioDeviceInfo device = findOutputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            if (started && device != null) {
                mAudioManager.setCommunicationDevice(device);
            } else if (!started) {
                mAudioManager.clearCommunicationDevice();
            }
        } else if (started) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
    }

    private int getBluetoothDeviceType() {
        return (mPrimaryBluetoothProfile == BLUETOOTH_PROFILE_HEADSET)
                ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }

    private AudioDeviceInfo findOutputDevice(int type) {
        final AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices != null) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == type) {
                    return device;
                }
            }
        }
        return null;
    }

    private void notifyIfChanged() {
        final int routes = getRoutes();
        final int route = getRoute();
        if (routes == mRoutes && route == mRoute) {
            return;
        }
        mRoutes = routes;
        mRoute = route;
        LOGGER.d("routes " + routes + ", route " + route);
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onRoutesUpdated(routes, route);
        }
    }
}
