package com.tencent.maxvideo.widget.trim;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * SKELETON: plays [start, start + duration) of a video file. To be written.
 */
public class FixedSizeVideoView extends VideoView {
    public FixedSizeVideoView(Context context) {
        super(context);
    }

    public FixedSizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayDuration(int startTime, int duration) {
    }

    public void setOnFixVDPlayCompelteListener(OnTrimVDPlayCompelteListener listener) {
    }

    public interface OnTrimVDPlayCompelteListener {
        void onComplete(MediaPlayer mp);

        void onArriveTrimEnd(FixedSizeVideoView view, int startTime, int duration);
    }
}
