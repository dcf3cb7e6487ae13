/*
 * Keeps a single, lazily made registry of the live AudioRecorder instances and passes their
 * reports on to listeners. A recorder calls add() at the start of its constructor, before its
 * AudioRecord exists, so listeners hear of it while it is still initializing. After that come its
 * state changes and exceptions, and remove() is called when terminate() runs. Notifications walk a
 * copy of the listener list, so a listener may unregister itself while being told.
 */
package com.telvovia.commonlib.media.recorder;

import java.util.ArrayList;

/**
 * Registry of the live {@link AudioRecorder}s: a recorder registers itself when made and leaves
 * when terminated. Listeners hear of each recorder's start, end, state changes and failures.
 */
public class AudioRecorders {
    public interface Listener {
        void onAudioRecorderInitializing(AudioRecorder audioRecorder);

        void onAudioRecorderTerminated(AudioRecorder audioRecorder);

        void onAudioRecorderStateChanged(AudioRecorder audioRecorder, int prevState, int currState);

        void onAudioRecorderException(AudioRecorder audioRecorder, Exception e);
    }

    /**
     * Called for each recorder; returning false ends the iteration.
     */
    public interface Visitor {
        boolean onItem(AudioRecorder audioRecorder);
    }

    /**
     * Made on first use by getInstance().
     */
    private static AudioRecorders sInstance;

    private final ArrayList<AudioRecorder> mAudioRecorders = new ArrayList<>();
    private final ArrayList<Listener> mListeners = new ArrayList<>();

    public static synchronized AudioRecorders getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecorders();
        }
        return sInstance;
    }

    private AudioRecorders() {
    }

    public void addListener(Listener listener) {
        // A listener already added is not added twice.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates over a copy, so a visitor may terminate recorders.
     */
    public void iterate(Visitor visitor) {
        for (AudioRecorder audioRecorder : new ArrayList<>(mAudioRecorders)) {
            if (!visitor.onItem(audioRecorder)) {
                return;
            }
        }
    }

    public boolean hasAudioRecorderInState(int state) {
        // Walks the live list without copying, since getState() only reads.
        for (AudioRecorder audioRecorder : mAudioRecorders) {
            if (audioRecorder.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Interrupts every starting or recording recorder.
     */
    public void interrupt() {
        // Each recorder ignores interrupt() unless it is starting or recording; the copy lets
        // listeners reacting to the state change alter the list.
        for (AudioRecorder audioRecorder : new ArrayList<>(mAudioRecorders)) {
            audioRecorder.interrupt();
        }
    }

    /**
     * Terminates every recorder.
     */
    public void reset() {
        // Walks a copy because terminate() calls remove(), which changes mAudioRecorders during
        // the loop.
        for (AudioRecorder audioRecorder : new ArrayList<>(mAudioRecorders)) {
            audioRecorder.terminate();
        }
    }

    // Reports from the recorders

    void add(AudioRecorder audioRecorder) {
        // Runs before the recorder has reached ready, so a listener sees it in the initializing
        // state; onAudioRecorderStateChanged follows once setup succeeds or fails.
        mAudioRecorders.add(audioRecorder);
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onAudioRecorderInitializing(audioRecorder);
        }
    }

    void remove(AudioRecorder audioRecorder) {
        // Listeners are told only if the recorder was registered; terminate() sets the terminated
        // state first, so that change is reported before this one.
        if (mAudioRecorders.remove(audioRecorder)) {
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onAudioRecorderTerminated(audioRecorder);
            }
        }
    }

    /**
     * States are the AudioRecorder STATE_ constants, for example ready to starting and then
     * starting to recording during start().
     */
    void notifyStateChanged(AudioRecorder audioRecorder, int prevState, int currState) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onAudioRecorderStateChanged(audioRecorder, prevState, currState);
        }
    }

    /**
     * Called when a recorder fails, before it terminates itself, and on the main thread when the
     * capture thread hits a write error.
     */
    void notifyException(AudioRecorder audioRecorder, Exception e) {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onAudioRecorderException(audioRecorder, e);
        }
    }
}
