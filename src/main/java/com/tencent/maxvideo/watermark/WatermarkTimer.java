/*
 * Runs a daemon timer that calls the callback once per frame period and passes a counter that
 * advances after each call. startTimer does nothing while a timer already runs, cancelTimer stops
 * it and allows a restart, and setCurCnt or reset choose where counting resumes.
 */
package com.tencent.maxvideo.watermark;

import com.tencent.maxvideo.mediadevice.CodecParam;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticks at the clip's frame rate and hands the running count to the shown watermark.
 */
public class WatermarkTimer {
    private volatile TimerCallback mCallback;
    private volatile int mCurCnt;
    private Timer mTimer;

    public void setTimerCallback(TimerCallback callback) {
        mCallback = callback;
    }

    public void setCurCnt(int cnt) {
        mCurCnt = cnt;
    }

    public synchronized void startTimer() {
        if (mTimer != null) {
            return;
        }
        mTimer = new Timer("watermark-timer", true);
        // The period is 1000 / fps in integer ms, e.g. 25 fps gives 40 ms; a zero frame rate
        // throws ArithmeticException.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Read once into a local so a callback cleared from another thread cannot turn
                // null between the check and the call.
                TimerCallback callback = mCallback;
                if (callback != null) {
                    // The count passed is the value before the increment, so the first tick after
                    // reset reports 0.
                    callback.timeExpire(mCurCnt++);
                }
            }
        }, 0, 1000 / CodecParam.mDstVideoFPS);
    }

    public synchronized void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void reset() {
        mCurCnt = 0;
    }

    public interface TimerCallback {
        void timeExpire(int curCnt);
    }
}
