package com.tencent.maxvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * SKELETON: recorded time against the maximum. To be written.
 */
public class TCProgressBar extends View {
    public TCProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int fps, int totalTime) {
    }

    public void setMixTime(int mixTime) {
    }

    public void setProgress(int time, boolean isOver) {
    }

    public void addDivide(int time) {
    }

    public int removeLastDivide() {
        return 0;
    }

    public boolean isWarnLastDivide() {
        return false;
    }

    public void setWarnLastDivide(boolean warn) {
    }

    public void setIsRunning(boolean running) {
    }

    public void startTimer() {
    }

    public void cancelTimer() {
    }

    public void reset() {
    }

    public void recycle() {
    }
}
