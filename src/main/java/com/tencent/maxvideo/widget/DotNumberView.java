/*
 * A horizontal row of image dots rebuilt from scratch on each setSelected call; adding or deleting
 * an item calls it again with the total one higher or lower. The listener hears the total and the
 * selection after every rebuild.
 */
package com.tencent.maxvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.maxvideo.util.ScreenUtil;

/**
 * Page dots: one dot per page, the current one selected. Every change is reported to the
 * OnNumberChangeListener as (total, selected).
 */
public class DotNumberView extends LinearLayout {
    private int mDotResId;
    private int mTotal;
    private int mSelected;
    private OnNumberChangeListener mListener;

    public DotNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSelected(int position, int total) {
        // A negative total becomes 0; position is not clamped, so one outside 0..total-1 selects
        // no dot but is still stored and reported.
        mTotal = Math.max(total, 0);
        mSelected = position;
        removeAllViews();
        int margin = ScreenUtil.dip2px(3);
        for (int i = 0; i < mTotal; i++) {
            ImageView dot = new ImageView(getContext());
            // Setting the resource alone rebuilds nothing; it shows on the next setSelected.
            if (mDotResId != 0) {
                dot.setImageResource(mDotResId);
            }
            dot.setSelected(i == position);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            addView(dot, lp);
        }
        if (mListener != null) {
            mListener.onNumberChange(mTotal, mSelected);
        }
    }

    public void setDotImageDrawable(int resId) {
        mDotResId = resId;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        mListener = listener;
    }

    public void addNavigationItem() {
        // Adding keeps the current selection.
        setSelected(mSelected, mTotal + 1);
    }

    public void deleteNavigationItem() {
        int total = Math.max(mTotal - 1, 0);
        // Total 3 with selection 2 becomes total 2, selection min(2, 1) = 1; deleting the last dot
        // gives total 0 and min(sel, -1) raised to selection 0.
        setSelected(Math.max(Math.min(mSelected, total - 1), 0), total);
    }

    public interface OnNumberChangeListener {
        void onNumberChange(int total, int selected);
    }
}
