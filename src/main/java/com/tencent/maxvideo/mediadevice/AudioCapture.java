/*
 * Captures 16-bit mono PCM at 44100 Hz from the microphone on a background thread and passes each
 * read to AVCodec.get().handleAudio, but only while the recording flag is set. The expected order
 * is init, then openMic, then startMic, with startRecord and stopRecord toggling the hand-off,
 * then stopMic and releaseMic. Two volatile flags connect the caller to the read thread: mReading
 * keeps the loop alive and mRecording decides whether a read is forwarded. The AudioRecord field
 * is guarded by the object's monitor.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.maxvideo.common.Observable;
import com.tencent.maxvideo.common.Observer;
import com.tencent.maxvideo.tools.TCLog;

/**
 * The microphone: read while started, its sound handed to the recorder only between startRecord
 * and stopRecord. Events: 1 record started, 2 record stopped, 3 mic opened (Boolean: ready),
 * 4 sound handed to the recorder.
 */
public class AudioCapture extends Observable {
    private static final String TAG = "AudioCapture";

    public static final int SAMPLE_RATE = 44100;

    public static final int EVENT_START_RECORD = 1;
    public static final int EVENT_STOP_RECORD = 2;
    public static final int EVENT_INIT = 3;
    public static final int EVENT_HANDLE_AUDIO = 4;

    private AudioRecord mAudioRecord;
    private int mBufferSize;
    private Thread mReadThread;
    private volatile boolean mReading;
    private volatile boolean mRecording;

    public AudioCapture(Context context) {
    }

    public void addOnAudioRecordListener(OnAudioRecordListener listener) {
        add(listener, EVENT_START_RECORD, EVENT_STOP_RECORD, EVENT_INIT, EVENT_HANDLE_AUDIO);
    }

    public void removeOnAudioRecordListener(OnAudioRecordListener listener) {
        remove(listener);
    }

    public void init() {
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported, so the
        // max also covers that case. Both a minimum of 3584 and an error of -2 give 4096. init
        // must run before openMic so the constructor gets this size.
        mBufferSize = Math.max(min, 4096);
    }

    public void openMic() {
        boolean ready;
        synchronized (this) {
            if (mAudioRecord == null) {
                try {
                    mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
                } catch (RuntimeException e) {
                    TCLog.e(TAG, "openMic", e);
                }
                // A constructor call can succeed yet leave the recorder uninitialized, for example
                // when the mic is unavailable. Such a recorder is freed, and the event then
                // reports false.
                if (mAudioRecord != null && mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
            ready = mAudioRecord != null;
        }
        // Observers are notified outside the lock, so their callbacks never run while the monitor
        // is held.
        notify(EVENT_INIT, ready);
    }

    public synchronized void startMic() {
        // A missing recorder or an already running read thread makes the call a no-op, which keeps
        // it to one reader.
        if (mAudioRecord == null || mReading) {
            return;
        }
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            TCLog.e(TAG, "startMic", e);
            return;
        }
        mReading = true;
        // The thread reads from this local copy, so a later releaseMic that nulls the field does
        // not affect the running loop.
        final AudioRecord record = mAudioRecord;
        mReadThread = new Thread("maxvideo-audio") {
            @Override
            public void run() {
                byte[] buffer = new byte[mBufferSize];
                while (mReading) {
                    int read = record.read(buffer, 0, buffer.length);
                    // While not recording, the mic is still read and the data is dropped, so the
                    // hand-off starts at once on startRecord.
                    if (read > 0 && mRecording) {
                        AVCodec.get().handleAudio(buffer, read);
                        AudioCapture.this.notify(EVENT_HANDLE_AUDIO);
                    } else if (read <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        mReadThread.start();
    }

    public void stopMic() {
        Thread thread;
        synchronized (this) {
            // The flag is cleared and the thread taken under the lock so a concurrent startMic
            // sees a consistent state.
            mReading = false;
            thread = mReadThread;
            mReadThread = null;
        }
        if (thread != null) {
            try {
                // The join happens outside the lock and waits at most 1 s, so the recorder is
                // stopped only after the reader has exited or the timeout has passed.
                thread.join(1000);
            } catch (InterruptedException e) {
                // The interrupt status is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (mAudioRecord != null) {
                try {
                    // stop throws IllegalStateException on a recorder that is not initialized, and
                    // that is only logged.
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                    TCLog.w(TAG, "stopMic", e);
                }
            }
        }
    }

    public synchronized void releaseMic() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    public void startRecord() {
        mRecording = true;
        notify(EVENT_START_RECORD);
    }

    public void stopRecord() {
        mRecording = false;
        notify(EVENT_STOP_RECORD);
    }

    /**
     * Clears the flag like stopRecord but sends no event.
     */
    public void reset() {
        mRecording = false;
    }

    public void destory() {
        // Stops the thread and the recorder before releasing, so nothing reads from a released
        // recorder.
        stopMic();
        releaseMic();
    }

    public interface OnAudioRecordListener extends Observer {
    }
}
