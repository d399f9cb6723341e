package com.tencent.maxvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * SKELETON: page dots. To be written.
 */
public class DotNumberView extends LinearLayout {
    public DotNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelected(int position, int total) {
    }

    public void setDotImageDrawable(int resId) {
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
    }

    public void addNavigationItem() {
    }

    public void deleteNavigationItem() {
    }

    public interface OnNumberChangeListener {
        void onNumberChange(int total, int selected);
    }
}
