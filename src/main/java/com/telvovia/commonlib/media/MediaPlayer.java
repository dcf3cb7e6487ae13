/*
 * Wraps android.media.MediaPlayer for one Uri, making a new platform player on each play() and
 * preparing it asynchronously, while the platform's prepared, completion and error callbacks move
 * the wrapper on through its states. Each change goes through setState, which swaps in a new
 * immutable State and reports it to the MediaPlayers registry along with the previous one.
 * Interceptors are asked before play() and resume() go ahead. interrupt() and resume() cooperate
 * with onPrepared through the state and mPrepared: a player interrupted while preparing is not
 * started when preparation ends, and resume() then either starts it or waits for preparation.
 */
package com.telvovia.commonlib.media;

import android.media.AudioAttributes;
import android.net.Uri;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays one Uri through android.media.MediaPlayer on the stream of its playback params. It
 * registers itself in {@link MediaPlayers} when made and reports its states there. States: 0 idle,
 * 1 preparing, 2 playing, 3 interrupted (resume() continues), 4 error (flag 0x20: failed to play),
 * 5 completed, 6 destroyed.
 */
public class MediaPlayer {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayer.class);

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_INTERRUPTED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_DESTROYED = 6;

    public static final int FLAG_FAILED_TO_PLAY = 0x20;

    /**
     * Metadata key reported when the duration becomes known.
     */
    public static final String METADATA_DURATION = "duration";

    /**
     * Shared by all instances and starting at 1, so the first player gets uuid 1, the second 2,
     * and so on; AtomicLong keeps ids distinct even when players are made on different threads.
     */
    private static final AtomicLong sNextUuid = new AtomicLong(1);

    /**
     * Asked before playback starts or resumes; returning false denies it.
     */
    public interface PlaybackInterceptor {
        boolean onPlaybackRequested(MediaPlayer mediaPlayer);
    }

    public static class PlaybackParams {
        private final boolean mInteractive;
        private final int mAudioStreamType;

        /**
         * An interactive player is one the user started; the app interrupts and resumes those.
         */
        public PlaybackParams(boolean interactive, int audioStreamType) {
            mInteractive = interactive;
            mAudioStreamType = audioStreamType;
        }

        public boolean isInteractive() {
            return mInteractive;
        }

        public int getAudioStreamType() {
            return mAudioStreamType;
        }
    }

    public static class State {
        private final int mState;
        private final int mStateFlags;

        public State(int state, int stateFlags) {
            mState = state;
            mStateFlags = stateFlags;
        }

        public int getState() {
            return mState;
        }

        public int getStateFlags() {
            return mStateFlags;
        }
    }

    private final long mUuid = sNextUuid.getAndIncrement();
    private final Uri mUri;
    private final PlaybackParams mPlaybackParams;
    private final ArrayList<PlaybackInterceptor> mPlaybackInterceptors = new ArrayList<>();
    /**
     * Null before the first play() and after releasePlayer(); each play() puts a new platform
     * player here.
     */
    private android.media.MediaPlayer mPlayer;
    /**
     * Set by onPrepared and cleared by releasePlayer(); it guards getDuration() and decides
     * whether resume() can call start().
     */
    private boolean mPrepared = false;
    /**
     * Replaced on every change, never modified, so a listener can keep a previous State and
     * compare it with the new one.
     */
    private State mState = new State(STATE_IDLE, 0);
    /**
     * Kept here so that the platform player made by the next play() gets the same volume.
     */
    private float mVolume = 1.0f;

    public MediaPlayer(Uri uri, PlaybackParams playbackParams) {
        mUri = uri;
        mPlaybackParams = playbackParams;
        // mUri and mPlaybackParams are set before this call, so registry listeners told of the new
        // player can already read them.
        MediaPlayers.getInstance().add(this);
    }

    public long getUuid() {
        return mUuid;
    }

    public PlaybackParams getPlaybackParams() {
        return mPlaybackParams;
    }

    public State getState() {
        return mState;
    }

    /**
     * The duration in ms once prepared, else -1.
     */
    public int getDuration() {
        // Stays -1 while preparation is still running, including for a player interrupted during
        // preparation.
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    public void addPlaybackInterceptor(PlaybackInterceptor interceptor) {
        if (!mPlaybackInterceptors.contains(interceptor)) {
            mPlaybackInterceptors.add(interceptor);
        }
    }

    public void removePlaybackInterceptor(PlaybackInterceptor interceptor) {
        mPlaybackInterceptors.remove(interceptor);
    }

    /**
     * Plays from the start; playing starts once prepared. Returns false when an interceptor denied
     * playback or it failed.
     */
    public boolean play() {
        // Interceptors are asked before the old player is released, so a denied play() leaves the
        // current playback as it was.
        if (mState.getState() == STATE_DESTROYED || !isPlaybackAllowed()) {
            return false;
        }
        // Calling play() while already playing restarts from the beginning on a fresh platform
        // player.
        releasePlayer();
        try {
            mPlayer = new android.media.MediaPlayer();
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(mPlaybackParams.getAudioStreamType()).build());
            mPlayer.setVolume(mVolume, mVolume);
            mPlayer.setOnPreparedListener(mOnPreparedListener);
            mPlayer.setOnCompletionListener(mOnCompletionListener);
            mPlayer.setOnErrorListener(mOnErrorListener);
            mPlayer.setDataSource(Application.getInstance(), mUri);
            // Returns at once; onPrepared later starts playback only if the state is still
            // preparing by then.
            mPlayer.prepareAsync();
            setState(STATE_PREPARING, 0);
            return true;
        } catch (IllegalStateException e) {
            LOGGER.e("Illegal state", e);
            MediaPlayers.getInstance().notifyIllegalStateError(this);
        } catch (Exception e) {
            LOGGER.e("Failed to play " + mUri, e);
            // Errors such as an unreadable Uri in setDataSource end here: the player is released
            // and the state becomes error with the failed-to-play flag.
            fail();
        }
        return false;
    }

    /**
     * Pauses a preparing or playing player in state 3.
     */
    public void interrupt() {
        final int state = mState.getState();
        if (state == STATE_PLAYING) {
            // A preparing player has not started, so only a playing one needs pausing; for a
            // preparing one, the interrupted state is enough to keep onPrepared from starting it.
            mPlayer.pause();
        }
        if (state == STATE_PLAYING || state == STATE_PREPARING) {
            setState(STATE_INTERRUPTED, 0);
        }
    }

    /**
     * Continues an interrupted player, if the interceptors allow it.
     */
    public void resume() {
        if (mState.getState() != STATE_INTERRUPTED || !isPlaybackAllowed()) {
            return;
        }
        if (mPrepared) {
            mPlayer.start();
            setState(STATE_PLAYING, 0);
        } else {
            // Still preparing: going back to the preparing state lets the pending onPrepared start
            // playback.
            setState(STATE_PREPARING, 0);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        // Before the first play() there is no platform player; the stored volume is applied when
        // play() makes one.
        if (mPlayer != null) {
            mPlayer.setVolume(volume, volume);
        }
    }

    public void destroy() {
        // A second destroy() does nothing, so listeners hear of the destruction only once.
        if (mState.getState() == STATE_DESTROYED) {
            return;
        }
        releasePlayer();
        // The destroyed state is reported while the player is still registered, and only then does
        // remove() trigger onMediaPlayerDestroyed.
        setState(STATE_DESTROYED, 0);
        MediaPlayers.getInstance().remove(this);
    }

    // Internals

    private boolean isPlaybackAllowed() {
        // Walks a copy so an interceptor may remove itself. The first false stops the walk without
        // asking the rest, and no interceptors means playback is allowed.
        for (PlaybackInterceptor interceptor : new ArrayList<>(mPlaybackInterceptors)) {
            if (!interceptor.onPlaybackRequested(this)) {
                return false;
            }
        }
        return true;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    private void fail() {
        releasePlayer();
        setState(STATE_ERROR, FLAG_FAILED_TO_PLAY);
    }

    private void setState(int state, int flags) {
        final State previousState = mState;
        // An unchanged state with unchanged flags is not reported; for example, a second fail() in
        // a row sends no second error notification.
        if (previousState.getState() == state && previousState.getStateFlags() == flags) {
            return;
        }
        mState = new State(state, flags);
        MediaPlayers.getInstance().notifyStateChanged(this, mState, previousState);
    }

    private final android.media.MediaPlayer.OnPreparedListener mOnPreparedListener =
            new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    // Set before the duration metadata is reported, so a listener that calls
                    // getDuration() gets the real value instead of -1.
                    mPrepared = true;
                    MediaPlayers.getInstance().notifyMetadataChanged(MediaPlayer.this, METADATA_DURATION);
                    // An interrupted player stays paused until resumed.
                    if (mState.getState() == STATE_PREPARING) {
                        mp.start();
                        setState(STATE_PLAYING, 0);
                    }
                }
            };

    private final android.media.MediaPlayer.OnCompletionListener mOnCompletionListener =
            new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    // The platform player and mPrepared are kept; a later play() releases them and
                    // starts over.
                    setState(STATE_COMPLETED, 0);
                }
            };

    private final android.media.MediaPlayer.OnErrorListener mOnErrorListener =
            new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    LOGGER.e("Playback error " + what + "/" + extra + " for " + mUri);
                    fail();
                    // Returning true marks the error as handled, so the platform does not also
                    // call the completion listener after it.
                    return true;
                }
            };
}
