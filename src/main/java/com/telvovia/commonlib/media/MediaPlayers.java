/*
 * Keeps a single, lazily made registry of the live MediaPlayer instances and passes their reports
 * on to listeners. Each MediaPlayer calls the package-private add() from its constructor, calls
 * the notify methods as its state or metadata changes, and calls remove() from destroy(). Every
 * notification walks a copy of the listener list, so a listener may add or remove listeners while
 * being told.
 */
package com.telvovia.commonlib.media;

import java.util.ArrayList;

/**
 * Registry of the live {@link MediaPlayer}s: a player registers itself when made and leaves when
 * destroyed. Listeners hear of each player's creation, destruction, metadata, state and illegal
 * state errors.
 */
public class MediaPlayers {
    public interface Listener {
        void onMediaPlayerCreated(MediaPlayer mediaPlayer);

        void onMediaPlayerDestroyed(MediaPlayer mediaPlayer);

        void onMediaPlayerMetadataChanged(MediaPlayer mediaPlayer, String key);

        void onMediaPlayerStateChanged(MediaPlayer mediaPlayer, MediaPlayer.State state,
                MediaPlayer.State previousState);

        void onMediaPlayerIllegalStateError(MediaPlayer mediaPlayer);
    }

    /**
     * Called for each player; returning false ends the iteration.
     */
    public interface Visitor {
        boolean onItem(MediaPlayer mediaPlayer);
    }

    /**
     * Made on first use by getInstance().
     */
    private static MediaPlayers sInstance;

    /**
     * In registration order, which is also the order iterate() and destroy() visit players in.
     */
    private final ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<>();
    private final ArrayList<Listener> mListeners = new ArrayList<>();

    public static synchronized MediaPlayers getInstance() {
        if (sInstance == null) {
            sInstance = new MediaPlayers();
        }
        return sInstance;
    }

    private MediaPlayers() {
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
     * Iterates over a copy, so a visitor may destroy players.
     */
    public void iterate(Visitor visitor) {
        for (MediaPlayer mediaPlayer : new ArrayList<>(mMediaPlayers)) {
            if (!visitor.onItem(mediaPlayer)) {
                return;
            }
        }
    }

    public boolean hasMediaPlayerInState(int state) {
        // Walks the live list without copying, since getState() only reads.
        for (MediaPlayer mediaPlayer : mMediaPlayers) {
            if (mediaPlayer.getState().getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys every player.
     */
    public void destroy() {
        // Walks a copy because each destroy() calls remove(), which changes mMediaPlayers while
        // the loop is running.
        for (MediaPlayer mediaPlayer : new ArrayList<>(mMediaPlayers)) {
            mediaPlayer.destroy();
        }
    }

    // Reports from the players

    void add(MediaPlayer mediaPlayer) {
        // Not checked for duplicates; each player calls this only once, from its constructor.
        mMediaPlayers.add(mediaPlayer);
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onMediaPlayerCreated(mediaPlayer);
        }
    }

    void remove(MediaPlayer mediaPlayer) {
        // Listeners are told only when the player was actually registered.
        if (mMediaPlayers.remove(mediaPlayer)) {
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onMediaPlayerDestroyed(mediaPlayer);
            }
        }
    }

    void notifyMetadataChanged(MediaPlayer mediaPlayer, String key) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onMediaPlayerMetadataChanged(mediaPlayer, key);
        }
    }

    /**
     * previousState is the State that was replaced, so listeners can tell for example preparing to
     * playing apart from interrupted to playing.
     */
    void notifyStateChanged(MediaPlayer mediaPlayer, MediaPlayer.State state, MediaPlayer.State previousState) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onMediaPlayerStateChanged(mediaPlayer, state, previousState);
        }
    }

    void notifyIllegalStateError(MediaPlayer mediaPlayer) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onMediaPlayerIllegalStateError(mediaPlayer);
        }
    }
}
