package com.tencent.maxvideo.mediaplay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * SKELETON: plays a recording's source dir. To be written.
 */
public class TMMVideoView extends View {
    public TMMVideoView(Context context) {
        super(context);
    }

    public TMMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setVideoPath(String sourceDir) {
    }

    public void start() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seekTo(int frameIndex) {
    }

    public boolean isPlaying() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
    }

    public interface OnErrorListener {
        boolean onError(TMMVideoView view, int errCode, String errMsg);
    }
}
