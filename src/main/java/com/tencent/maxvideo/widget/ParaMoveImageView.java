package com.tencent.maxvideo.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * SKELETON: the cover that flies to the host's target. To be written.
 */
public class ParaMoveImageView extends ImageView {
    public static final int START_SIZE = 200;

    public ParaMoveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
    }

    public void init(int startX, int startY, int endX, int endY, int endRadius, int duration, Bitmap bitmap) {
    }

    public void start() {
    }
}
