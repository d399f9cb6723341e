package com.tencent.maxvideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The record screen's time bar: recorded time against the maximum, a mark at the minimum time,
 * dividers between segments, the last segment in a warning colour before it is deleted, and a
 * cursor at the end that blinks while recording is idle.
 */
public class TCProgressBar extends View {
    private static final int COLOR_BG = 0xFF333333;
    private static final int COLOR_PROGRESS = 0xFF3CC51F;
    private static final int COLOR_WARN = 0xFFFF3B30;
    private static final int COLOR_MARK = 0xFFFFFFFF;
    private static final long BLINK_MS = 500;

    private final Paint mPaint = new Paint();
    private final List<Integer> mDivides = new ArrayList<Integer>();
    /**
     * Starts at 1, and setMax keeps it at least 1, so x() never divides by zero.
     */
    private int mTotalTime = 1;
    private int mMixTime;
    private int mTime;
    private boolean mWarnLastDivide;
    private boolean mIsRunning = true;
    private boolean mCursorOn;

    private final Runnable mBlink = new Runnable() {
        @Override
        public void run() {
            mCursorOn = !mCursorOn;
            invalidate();
            postDelayed(this, BLINK_MS);
        }
    };

    public TCProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bar works in ms; the frame rate is not needed for drawing. */
    public void setMax(int fps, int totalTime) {
        mTotalTime = Math.max(totalTime, 1);
        invalidate();
    }

    public void setMixTime(int mixTime) {
        mMixTime = mixTime;
        invalidate();
    }

    public void setProgress(int time, boolean isOver) {
        // isOver fills the bar whatever time is given. Otherwise time is clamped to 0..total.
        mTime = isOver ? mTotalTime : Math.max(0, Math.min(time, mTotalTime));
        invalidate();
    }

    /** A divider at the start of a new segment; a new segment ends the delete warning. */
    public void addDivide(int time) {
        mDivides.add(time);
        mWarnLastDivide = false;
        invalidate();
    }

    /**
     * Removes the last divider and returns its time, which is the recorded time without the last
     * segment; 0 when there was none left.
     */
    public int removeLastDivide() {
        // The divider marks where the last segment began, so the bar is cut back to it.
        mWarnLastDivide = false;
        int time = mDivides.isEmpty() ? 0 : mDivides.remove(mDivides.size() - 1);
        mTime = time;
        invalidate();
        return time;
    }

    public boolean isWarnLastDivide() {
        return mWarnLastDivide;
    }

    public void setWarnLastDivide(boolean warn) {
        mWarnLastDivide = warn;
        invalidate();
    }

    /** True while recording is idle: the cursor blinks. */
    public void setIsRunning(boolean running) {
        mIsRunning = running;
        invalidate();
    }

    public void startTimer() {
        // Any pending blink is removed first, so repeated calls do not double the blink rate. The
        // runnable reposts itself every BLINK_MS until cancelTimer.
        removeCallbacks(mBlink);
        post(mBlink);
    }

    public void cancelTimer() {
        removeCallbacks(mBlink);
        // Set off, so the cursor stays hidden once the timer stops.
        mCursorOn = false;
        invalidate();
    }

    /**
     * Total and minimum time are kept.
     */
    public void reset() {
        mDivides.clear();
        mTime = 0;
        mWarnLastDivide = false;
        invalidate();
    }

    public void recycle() {
        cancelTimer();
    }

    private float x(int time) {
        // Converts ms to px: with width 600 and total 10000, a time of 2500 gives 150.
        return (float) getWidth() * time / mTotalTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        // Two dp, and never under 2 px.
        float line = Math.max(2, getResources().getDisplayMetrics().density * 2);
        mPaint.setColor(COLOR_BG);
        canvas.drawRect(0, 0, getWidth(), h, mPaint);

        int lastStart = mDivides.isEmpty() ? 0 : mDivides.get(mDivides.size() - 1);
        mPaint.setColor(COLOR_PROGRESS);
        canvas.drawRect(0, 0, x(mTime), h, mPaint);
        // Red covers only the last segment, and only when that segment has some length.
        if (mWarnLastDivide && mTime > lastStart) {
            mPaint.setColor(COLOR_WARN);
            canvas.drawRect(x(lastStart), 0, x(mTime), h, mPaint);
        }

        // Dividers are cut out of the bar in the background colour, so they are drawn after the
        // fills.
        mPaint.setColor(COLOR_BG);
        for (int time : mDivides) {
            canvas.drawRect(x(time), 0, x(time) + line, h, mPaint);
        }
        mPaint.setColor(COLOR_MARK);
        // The minimum mark is drawn only when it falls strictly inside the bar.
        if (mMixTime > 0 && mMixTime < mTotalTime) {
            canvas.drawRect(x(mMixTime), 0, x(mMixTime) + line, h, mPaint);
        }
        // Drawn only while running and in the "on" half of a blink, at twice the divider width.
        if (mIsRunning && mCursorOn) {
            canvas.drawRect(x(mTime), 0, x(mTime) + 2 * line, h, mPaint);
        }
    }
}
