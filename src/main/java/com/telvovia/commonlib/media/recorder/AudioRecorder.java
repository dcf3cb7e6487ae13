package com.telvovia.commonlib.media.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone through AudioRecord into a file of raw 16-bit mono PCM at 16 kHz, each
 * sample scaled by the volume. It registers itself in {@link AudioRecorders} when made and reports
 * its states there: 0 initializing, 1 ready, 2 interrupted (start() appends to the file), 3
 * recording, 4 terminated, 5 starting (capture requested, not yet running).
 */
public class AudioRecorder {
    private static final Log.Logger LOGGER = new Log.Logger(AudioRecorder.class);

    public static final int STATE_INITIALIZING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_INTERRUPTED = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_TERMINATED = 4;
    public static final int STATE_STARTING = 5;

    private static final int SAMPLE_RATE = 16000;

    private final File mFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AudioRecord mAudioRecord;
    private int mBufferSize;
    private Thread mThread;
    private volatile boolean mCapturing = false;
    private volatile float mVolume = 1.0f;
    private int mState = STATE_INITIALIZING;

    public AudioRecorder(File file) {
        mFile = file;
        AudioRecorders.getInstance().add(this);
        try {
            mBufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * 2);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            setState(STATE_READY);
        } catch (Exception e) {
            fail(e);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Scales the recorded samples; 1.0 keeps them as captured.
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }

    /**
     * Starts a ready recorder, or continues an interrupted one at the end of its file.
     */
    public void start() {
        if (mState != STATE_READY && mState != STATE_INTERRUPTED) {
            return;
        }
        final boolean append = (mState == STATE_INTERRUPTED);
        setState(STATE_STARTING);
        try {
            mAudioRecord.startRecording();
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord did not start");
            }
            final FileOutputStream output = new FileOutputStream(mFile, append);
            mCapturing = true;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    capture(output);
                }
            }, "AudioRecorder");
            mThread.start();
            setState(STATE_RECORDING);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Stops capturing a starting or recording recorder; the file keeps what was recorded.
     */
    public void interrupt() {
        if (mState == STATE_RECORDING || mState == STATE_STARTING) {
            stopCapture();
            setState(STATE_INTERRUPTED);
        }
    }

    /**
     * Stops and releases the recorder and takes it out of the registry.
     */
    public void terminate() {
        if (mState == STATE_TERMINATED) {
            return;
        }
        stopCapture();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        setState(STATE_TERMINATED);
        AudioRecorders.getInstance().remove(this);
    }

    // Internals

    /**
     * Runs on the capture thread until capturing stops; a write failure is reported on the main
     * thread and interrupts the recorder.
     */
    private void capture(FileOutputStream output) {
        final short[] samples = new short[mBufferSize / 2];
        final ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (mCapturing) {
                final int count = mAudioRecord.read(samples, 0, samples.length);
                if (count <= 0) {
                    continue;
                }
                final float volume = mVolume;
                bytes.clear();
                for (int i = 0; i < count; i++) {
                    final int sample = Math.round(samples[i] * volume);
                    bytes.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
                }
                output.write(bytes.array(), 0, count * 2);
            }
        } catch (final IOException e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AudioRecorders.getInstance().notifyException(AudioRecorder.this, e);
                    interrupt();
                }
            });
        } finally {
            try {
                output.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void stopCapture() {
        if (!mCapturing) {
            return;
        }
        mCapturing = false;
        mAudioRecord.stop();
        try {
            mThread.join();
        } catch (InterruptedException ignore) {
        }
        mThread = null;
    }

    private void fail(Exception e) {
        LOGGER.e("Recorder failed", e);
        AudioRecorders.getInstance().notifyException(this, e);
        terminate();
    }

    private void setState(int state) {
        if (mState == state) {
            return;
        }
        final int prevState = mState;
        mState = state;
        AudioRecorders.getInstance().notifyStateChanged(this, prevState, state);
    }
}
