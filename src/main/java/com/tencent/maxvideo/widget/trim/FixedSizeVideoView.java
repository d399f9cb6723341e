/*
 * Plays a video from a set start and, after each start, checks the position on the main thread
 * every 100 ms, telling the listener once it reaches start + duration; file completion is
 * forwarded too. The view does not pause itself at the range end, so while playback goes on past
 * it the listener is told on every check.
 */
package com.tencent.maxvideo.widget.trim;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Plays [start, start + duration) of a video file: while playing it looks at the position every
 * CHECK_INTERVAL ms and tells the listener when the range end is reached, and when the file ends.
 */
public class FixedSizeVideoView extends VideoView {
    private static final int CHECK_INTERVAL = 100;

    private int mStartTime;
    /**
     * -1 means no range end, so only completion is reported.
     */
    private int mDuration = -1;
    private OnTrimVDPlayCompelteListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mCheckEnd = new Runnable() {
        @Override
        public void run() {
            // Once playback stops, checking stops until start is called again.
            if (!isPlaying()) {
                return;
            }
            // Runs on every check while past the end, not once.
            if (mDuration >= 0 && getCurrentPosition() >= mStartTime + mDuration && mListener != null) {
                mListener.onArriveTrimEnd(FixedSizeVideoView.this, mStartTime, mDuration);
            }
            if (isPlaying()) {
                postCheck();
            }
        }
    };

    public FixedSizeVideoView(Context context) {
        this(context, null);
    }

    public FixedSizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onComplete(mp);
                }
            }
        });
    }

    public void setPlayDuration(int startTime, int duration) {
        mStartTime = startTime;
        mDuration = duration;
        // Seeks to the range start as soon as the range is set.
        seekTo(startTime);
    }

    public void setOnFixVDPlayCompelteListener(OnTrimVDPlayCompelteListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        postCheck();
    }

    private void postCheck() {
        // Removing first keeps one pending check however often start is called.
        mHandler.removeCallbacks(mCheckEnd);
        mHandler.postDelayed(mCheckEnd, CHECK_INTERVAL);
    }

    public interface OnTrimVDPlayCompelteListener {
        void onComplete(MediaPlayer mp);

        void onArriveTrimEnd(FixedSizeVideoView view, int startTime, int duration);
    }
}
