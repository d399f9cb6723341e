/*
 * Draws its bitmap into a square that a ValueAnimator moves in a straight line from the start
 * point to the end point while its side goes from START_SIZE to twice the end radius. init stores
 * the geometry and resets the fraction to 0; start runs the fraction from 0 to 1 over the
 * duration, and each frame onDraw recomputes the square. Listeners added before a start are
 * attached to that animator; later ones only to later runs.
 */
package com.tencent.maxvideo.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tencent.maxvideo.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The round cover that flies from the record button to the host's target: it starts as a
 * START_SIZE square at the start point and moves to the end point, shrinking to a circle of the
 * end radius. Points are the top-left corners, in this view's coordinates.
 */
public class ParaMoveImageView extends ImageView {
    /**
     * 60 dp converted to pixels once, when the class loads.
     */
    public static final int START_SIZE = ScreenUtil.dip2px(60);

    private final List<Animator.AnimatorListener> mListeners = new ArrayList<Animator.AnimatorListener>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();
    private int mStartX, mStartY, mEndX, mEndY, mEndRadius, mDuration;
    private Bitmap mBitmap;
    private float mFraction;

    public ParaMoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        mListeners.add(listener);
    }

    public void init(int startX, int startY, int endX, int endY, int endRadius, int duration, Bitmap bitmap) {
        mStartX = startX;
        mStartY = startY;
        mEndX = endX;
        mEndY = endY;
        mEndRadius = endRadius;
        mDuration = duration;
        mBitmap = bitmap;
        // Resetting the fraction makes a new init draw at the start point before the run begins.
        mFraction = 0;
        invalidate();
    }

    public void start() {
        // Each call creates a new animator from 0 to 1 with the stored duration.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(mDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        for (Animator.AnimatorListener listener : mListeners) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a bitmap, or with a recycled one, nothing is drawn.
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        // With START_SIZE 180 px and end radius 30, the side ends at 60; at fraction 0.5 it is 180
        // + (60 - 180) × 0.5 = 120, and x from 0 to 200 is at 100.
        float size = START_SIZE + (2 * mEndRadius - START_SIZE) * mFraction;
        float x = mStartX + (mEndX - mStartX) * mFraction;
        float y = mStartY + (mEndY - mStartY) * mFraction;
        mRect.set(x, y, x + size, y + size);
        // A null source rectangle scales the whole bitmap into the square.
        canvas.drawBitmap(mBitmap, null, mRect, mPaint);
    }
}
