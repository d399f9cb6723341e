/*
 * Keeps one process-wide RecordManager that hands out a shared error centre and two timers, each
 * built on first request. destory cancels whichever timers exist and drops the instance, so the
 * next get() starts over with new parts.
 */
package com.tencent.maxvideo.mediadevice;

import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.error.ErrorCenter;
import com.tencent.maxvideo.watermark.WatermarkTimer;

/**
 * Holds the recorder's shared parts. Each is made on first use, so values set by a screen before
 * that (such as the longest clip time) are taken.
 */
public class RecordManager {
    private static RecordManager sInstance;

    private ErrorCenter mErrorCenter;
    private TCTimer mTCTimer;
    private WatermarkTimer mWatermarkTimer;

    /**
     * Static synchronized locks RecordManager.class, the same monitor destory takes, so a get()
     * cannot interleave with a teardown.
     */
    public static synchronized RecordManager get() {
        if (sInstance == null) {
            sInstance = new RecordManager();
        }
        return sInstance;
    }

    public AVCodec getAVideoCodec() {
        return AVCodec.get();
    }

    public synchronized ErrorCenter getErrorCenter() {
        if (mErrorCenter == null) {
            mErrorCenter = new ErrorCenter();
        }
        return mErrorCenter;
    }

    public synchronized TCTimer getTCTimer() {
        if (mTCTimer == null) {
            // The frame rate and total time are read only here, so later CodecParam changes reach
            // a timer only after destory and a fresh instance.
            mTCTimer = new TCTimer(CodecParam.mDstVideoFPS, CodecParam.mTotalTime);
        }
        return mTCTimer;
    }

    public synchronized WatermarkTimer getWatermarkTimer() {
        if (mWatermarkTimer == null) {
            mWatermarkTimer = new WatermarkTimer();
        }
        return mWatermarkTimer;
    }

    public void destory() {
        synchronized (RecordManager.class) {
            if (mTCTimer != null) {
                mTCTimer.cancelTimer();
            }
            if (mWatermarkTimer != null) {
                mWatermarkTimer.cancelTimer();
            }
            sInstance = null;
        }
    }
}
