package com.telvovia.commonlib.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;

/**
 * The app's audio focus over AudioManager: one request at a time, for one stream type. The voice
 * call stream asks for transient focus with USAGE_VOICE_COMMUNICATION, other streams for lasting
 * focus with their legacy stream attributes. Listeners hear every state change.
 */
public class AudioFocus {
    private static final Log.Logger LOGGER = new Log.Logger(AudioFocus.class);

    public static final int STATE_FOCUSED = 0;
    public static final int STATE_MAY_DUCK = 1;
    public static final int STATE_LOST_TRANSIENT = 2;
    /**
     * Lost for good, or the request was refused.
     */
    public static final int STATE_LOST = 3;
    public static final int STATE_NOT_HELD = 4;

    public interface Listener {
        void onStateChanged(int state);
    }

    private static AudioFocus sInstance;

    private final Application mApplication;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Listener> mListeners = new ArrayList<>();
    private int mState = STATE_NOT_HELD;
    /**
     * The stream type of the request in place, or -1 when none is.
     */
    private int mStreamType = -1;
    private AudioFocusRequest mRequest;

    /**
     * One instance per application object (a new application, as in a new test, gets a new one).
     */
    public static synchronized AudioFocus getInstance() {
        final Application application = Application.getInstance();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new AudioFocus(application);
        }
        return sInstance;
    }

    private AudioFocus(Application application) {
        mApplication = application;
        mAudioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public int getState() {
        return mState;
    }

    /**
     * Requests focus for the stream type. A request already in place for the same stream type is
     * kept (its state follows the system's changes); one for another stream type is abandoned first.
     * A refused request or a lasting loss leaves no request in place, so the next call asks again.
     */
    public void acquire(int streamType) {
        if (mStreamType == streamType) {
            return;
        }
        if (mStreamType != -1) {
            abandon();
        }
        final boolean voice = (streamType == AudioManager.STREAM_VOICE_CALL);
        final int durationHint = voice ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN;
        final int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes.Builder attributes = new AudioAttributes.Builder();
            if (voice) {
                attributes.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            } else {
                attributes.setLegacyStreamType(streamType);
            }
            mRequest = new AudioFocusRequest.Builder(durationHint)
                    .setAudioAttributes(attributes.build())
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener, mHandler)
                    .build();
            result = mAudioManager.requestAudioFocus(mRequest);
        } else {
            result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, streamType, durationHint);
        }
        LOGGER.d("acquire, stream " + streamType + ", result " + result);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mStreamType = streamType;
            setState(STATE_FOCUSED);
        } else {
            mRequest = null;
            setState(STATE_LOST);
        }
    }

    /**
     * Abandons the request in place. The state becomes STATE_NOT_HELD; listeners are told unless
     * silent is true.
     */
    public void release(boolean silent) {
        if (mStreamType == -1) {
            return;
        }
        abandon();
        LOGGER.d("release");
        if (silent) {
            mState = STATE_NOT_HELD;
        } else {
            setState(STATE_NOT_HELD);
        }
    }

    private void abandon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mRequest);
            mRequest = null;
        } else {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
        mStreamType = -1;
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        mState = state;
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onStateChanged(state);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Changes for a request already abandoned are dropped.
                    if (mStreamType == -1) {
                        return;
                    }
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                            setState(STATE_FOCUSED);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            setState(STATE_MAY_DUCK);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            setState(STATE_LOST_TRANSIENT);
                            break;
                        default:
                            abandon();
                            setState(STATE_LOST);
                            break;
                    }
                }
            };
}
