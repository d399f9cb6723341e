/*
 * A StateListDrawable that applies a zero-saturation colour filter while the state set lacks
 * state_enabled and removes it when enabled returns.
 */
package com.tencent.maxvideo.widget;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.StateListDrawable;

/**
 * A state list drawn grey while its state is not enabled.
 */
public class DisableGreyStatListDrawable extends StateListDrawable {
    /**
     * One filter shared by all instances.
     */
    private static final ColorMatrixColorFilter GREY;

    static {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        GREY = new ColorMatrixColorFilter(matrix);
    }

    private Boolean mGrey;

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        boolean grey = true;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                grey = false;
            }
        }
        // mGrey is null at first, so the first state change always sets the filter; reporting a
        // change makes the drawable redraw.
        if (mGrey == null || mGrey != grey) {
            mGrey = grey;
            setColorFilter(grey ? GREY : null);
            changed = true;
        }
        return changed;
    }
}
