/*
 * Plays a .vf/.af pair as a View. setVideoPath opens the frames and sizes the YUV, ARGB and bitmap
 * buffers. start anchors a frame clock and spawns an AudioThread at the matching byte offset, and
 * mTick draws one frame per post on the main looper. pause cancels both; seekTo while playing and
 * stop go through pause, and seekTo then calls start again, so sound restarts from the new
 * position rather than being moved. Each frame is converted into one shared bitmap that onDraw
 * stretches to the view bounds.
 */
package com.tencent.maxvideo.mediaplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.AudioCapture;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.mediadevice.VfFile;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ImageUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plays a recording's source dir: the .vf frames at CodecParam.mDstVideoFPS drawn scaled to the
 * view, the .af sound through an AudioTrack started at the shown frame's sound on every start or
 * seek. Frames are timed on the main looper; at the end it stops, rewinds and sends 67108873
 * through the codec.
 */
public class TMMVideoView extends View {
    private static final String TAG = "TMMVideoView";

    /**
     * Posts go to the main looper, so each tick runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDst = new Rect();

    private OnErrorListener mErrorListener;
    private VfFile mVideo;
    private File mAudioFile;
    private AudioThread mAudioThread;
    private byte[] mYuv;
    private int[] mArgb;
    private Bitmap mBitmap;

    private int mFrameCount;
    private int mPosition;
    private boolean mPlaying;
    /**
     * mBaseFrame and mBaseTime are the frame and uptime at the last start. Each tick's due time is
     * computed from them instead of added per frame, so late ticks do not push later frames back.
     */
    private int mBaseFrame;
    private long mBaseTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                return;
            }
            // Past the last frame: stop rewinds to frame 0 before the play-end event goes out.
            if (mPosition >= mFrameCount) {
                stop();
                AVCodec.get().sendEvent(new MessageStruct(AVCodec.MSG_PLAY_END));
                return;
            }
            showFrame(mPosition);
            mPosition++;
            // At 25 fps with base frame 10, frame 13 is due at mBaseTime + 3 * 1000 / 25 = 120 ms.
            // postAtTime uses the same uptime clock as mBaseTime.
            mHandler.postAtTime(this, mBaseTime + (mPosition - mBaseFrame) * 1000L / CodecParam.mDstVideoFPS);
        }
    };

    public TMMVideoView(Context context) {
        super(context);
    }

    public TMMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setVideoPath(String sourceDir) {
        // Closes any previous file first; a failure below releases again, leaving mFrameCount 0.
        release();
        File vf = VfFile.find(sourceDir);
        try {
            if (vf == null) {
                throw new IOException("no .vf in " + sourceDir);
            }
            mVideo = VfFile.open(vf.getPath());
            mFrameCount = mVideo.getFrameCount();
        } catch (IOException e) {
            TCLog.e(TAG, "setVideoPath", e);
            release();
            if (mErrorListener != null) {
                mErrorListener.onError(this, ErrorCode.TMM_ERR_VIDEOPLAYER_PLAY, e.getMessage());
            }
            return;
        }
        // Sized once per file and reused for every frame drawn.
        mYuv = new byte[mVideo.frameSize];
        mArgb = new int[mVideo.width * mVideo.height];
        mBitmap = Bitmap.createBitmap(mVideo.width, mVideo.height, Bitmap.Config.ARGB_8888);
        // The sound file is expected beside the .vf, with the same base name and a .af suffix.
        mAudioFile = new File(vf.getPath().replaceAll("\\.vf$", ".af"));
        // Draws frame 0 so the view is not blank before start.
        showFrame(0);
    }

    public void start() {
        // mFrameCount is 0 after release or a failed setVideoPath, so start does nothing then.
        if (mPlaying || mFrameCount == 0) {
            return;
        }
        mPlaying = true;
        mBaseFrame = mPosition;
        mBaseTime = SystemClock.uptimeMillis();
        // Without a .af file the frames play silently.
        if (mAudioFile.isFile()) {
            mAudioThread = new AudioThread(mAudioFile, audioOffset(mPosition));
            mAudioThread.start();
        }
        mHandler.post(mTick);
    }

    public void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
        if (mAudioThread != null) {
            mAudioThread.quit();
            mAudioThread = null;
        }
    }

    public void stop() {
        pause();
        seekTo(0);
    }

    public void seekTo(int frameIndex) {
        // Clamped to [0, mFrameCount]. mFrameCount itself means the end: no frame is drawn, and
        // the next tick stops playback.
        mPosition = Math.max(0, Math.min(frameIndex, mFrameCount));
        if (mPosition < mFrameCount) {
            showFrame(mPosition);
        }
        // Restarting re-anchors the frame clock and starts a new AudioThread at the new position.
        if (mPlaying) {
            pause();
            start();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void onResume() {
        start();
    }

    public void onPause() {
        pause();
    }

    public void release() {
        // Stops the tick and the audio before mVideo is closed, since the tick reads frames from
        // it.
        pause();
        if (mVideo != null) {
            mVideo.close();
            mVideo = null;
        }
        mFrameCount = 0;
        mPosition = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            mDst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mBitmap, null, mDst, mPaint);
        }
    }

    private void showFrame(int index) {
        try {
            // readFrame returns false for an index out of range, and then nothing is redrawn.
            if (mVideo != null && mVideo.readFrame(index, mYuv)) {
                ImageUtil.yuv2argb(mArgb, mYuv, mVideo.width, mVideo.height);
                mBitmap.setPixels(mArgb, 0, mVideo.width, 0, 0, mVideo.width, mVideo.height);
                postInvalidate();
            }
        } catch (IOException e) {
            TCLog.e(TAG, "showFrame " + index, e);
        }
    }

    /** Byte offset in the .af where a frame's sound starts (16-bit samples). */
    private static int audioOffset(int frame) {
        // The long product avoids overflow before dividing. The int cast comes before * 2, so the
        // offset lands on a sample boundary. For example, 44100 Hz at 25 fps puts frame 10 at
        // 17640 samples, or 35280 bytes.
        return (int) ((long) frame * AudioCapture.SAMPLE_RATE / CodecParam.mDstVideoFPS) * 2;
    }

    /** Writes the .af from an offset into its own AudioTrack until the end or quit(). */
    private static class AudioThread extends Thread {
        private final File mFile;
        private final long mOffset;
        private final AudioTrack mTrack;
        private volatile boolean mRunning = true;

        AudioThread(File file, long offset) {
            super("TMMVideoView-audio");
            mFile = file;
            mOffset = offset;
            // One frame's worth of sound in bytes. The buffer is twice the larger of this and the
            // platform minimum.
            int chunk = audioOffset(1);
            int size = Math.max(AudioTrack.getMinBufferSize(AudioCapture.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), chunk) * 2;
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioCapture.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        }

        @Override
        public void run() {
            RandomAccessFile in = null;
            try {
                in = new RandomAccessFile(mFile, "r");
                in.seek(mOffset);
                // Reads one frame of sound per write, so mRunning is checked at that step.
                byte[] buf = new byte[audioOffset(1)];
                mTrack.play();
                int n;
                // In stream mode a write blocks until the track has room.
                while (mRunning && (n = in.read(buf)) > 0) {
                    mTrack.write(buf, 0, n);
                }
            } catch (Exception e) {
                TCLog.e(TAG, "audio", e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    TCLog.e(TAG, "audio close", e);
                }
                // Locks the same monitor as quit, so release cannot run in the middle of quit's
                // pause and flush.
                synchronized (this) {
                    mTrack.release();
                }
            }
        }

        /** Stops the sound now; a write blocked on the full buffer returns once it is flushed. */
        synchronized void quit() {
            mRunning = false;
            // Once released, the track is no longer STATE_INITIALIZED, so a late quit skips pause
            // and flush.
            if (mTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                mTrack.pause();
                mTrack.flush();
            }
        }
    }

    public interface OnErrorListener {
        boolean onError(TMMVideoView view, int errCode, String errMsg);
    }
}
