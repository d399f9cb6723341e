/*
 * Draws an anti-aliased green stroked arc whose sweep is the progress share of a full circle,
 * starting at the top. setProgress clamps and redraws; hide makes the view invisible and clears
 * the progress.
 */
package com.tencent.maxvideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.maxvideo.util.ScreenUtil;

/**
 * A ring around the live preview that fills clockwise from the top with the recorded time, 0 to
 * 100.
 */
public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ScreenUtil.dip2px(4));
        mPaint.setColor(0xFF3CC51F);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke width so the stroke is not clipped at the view edges.
        float half = mPaint.getStrokeWidth() / 2;
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        // Starts at -90° (the top); progress 50 sweeps 180° down to the bottom.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }
}
