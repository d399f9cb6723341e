package com.tencent.maxvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * SKELETON: a ring that fills with the recorded time. To be written.
 */
public class CircleProgressBar extends View {
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
    }

    public void hide() {
    }
}
