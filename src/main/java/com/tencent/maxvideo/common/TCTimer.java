/*
 * Drives frame capture at a fixed rate: the constructor turns a frame rate and a maximum duration
 * into a step in milliseconds and a maximum frame count, and startTimer runs a java.util.Timer
 * task every step. On each tick, and only while Lock.CAPTURE_LOCK is true, the capture callback is
 * asked to take the current frame, and the progress callback hears the count it accepted.
 * mStepTime is static, so the static time/count converters use the step of the most recently
 * constructed TCTimer.
 */
package com.tencent.maxvideo.common;

import com.tencent.maxvideo.mediadevice.Lock;
import com.tencent.maxvideo.tools.TCLog;

import java.util.Timer;
import java.util.TimerTask;

public class TCTimer {
    private String TAG = getClass().getSimpleName();

    /**
     * Zero until a TCTimer is constructed, so getCnt4Time would divide by zero before then.
     */
    private static int mStepTime;  // 视频帧采样时间间隔(ms)
    private TCTimerCallback mCallbackCameraCapture;
    private TCTimerCallback mCallbackProgess;
    private int mMaxCnt;     // 最大采样帧数
    private int mCurtCnt;    // 当前采样帧数
    private Timer mTimer;

    public TCTimer(int speedTypeFrame, int maxTime) {
        // Integer division, e.g. 25 fps gives 40 ms; above 1000 fps it becomes 0, which
        // scheduleAtFixedRate rejects.
        mStepTime = 1000 / speedTypeFrame;
        // Seconds are truncated before multiplying: 10500 ms at 25 fps gives 10 * 25 = 250 frames.
        mMaxCnt = maxTime / 1000 * speedTypeFrame;
        mCurtCnt = 0;
    }

    public static int getStepTime() {
        return mStepTime;
    }

    public static int getTime4Cnt(int cnt) {
        return mStepTime * cnt;
    }

    public static int getCnt4Time(int time) {
        return time / mStepTime;
    }

    public void setCurCnt(int cnt) {
        mCurtCnt = cnt;
    }

    public void setCurTime(int time) {
        TCLog.d(TAG, "setCurTime(),ms:" + time);
        // Truncates to whole frames, e.g. 1000 ms at a 40 ms step gives count 25.
        mCurtCnt = time / mStepTime;
    }

    public void startTimer() {
        // A second call while the timer runs does nothing; after cancelTimer a new Timer is built,
        // since a cancelled Timer cannot be reused.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (Lock.CAPTURE_LOCK) {
                        // The timer does not stop at the limit; ticks keep reporting finished =
                        // true until cancelTimer.
                        boolean finished = (mCurtCnt >= mMaxCnt);
                        int curTime = mCurtCnt * mStepTime;

                        if (null != mCallbackCameraCapture) {
                            int result = mCallbackCameraCapture.timeExpire(mCallbackCameraCapture, finished, curTime, mCurtCnt);
                            // -1 means the capture was delayed; the count does not advance
                            if (-1 != result) {
                                if (null != mCallbackProgess) {
                                    mCallbackProgess.timeExpire(mCallbackProgess, finished, getTime4Cnt(result), result);
                                }
                                // The count advances only after an accepted capture, and the
                                // progress callback is skipped when there is no capture callback.
                                mCurtCnt++;
                            }
                        }
                    }
                }

            }, 0, mStepTime);
        }
    }

    public void cancelTimer() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void reset() {
        mCurtCnt = 0;
    }

    public void setCallbackCameraCapture(TCTimerCallback cb) {
        mCallbackCameraCapture = cb;
    }

    public void setCallbackProgress(TCTimerCallback cb) {
        mCallbackProgess = cb;
    }

    public interface TCTimerCallback {
        // return 被接受的 capturecnt(成功的 -1 - n)
        int timeExpire(TCTimerCallback sender, boolean finished, int curTime, int curCnt);
    }

}
