/*
 * Builds a title-less dialog pinned to the bottom of the window at full width, holding a vertical
 * column of buttons. Each ordinary button takes the next index from a counter, cancel buttons
 * report -1, and one listener receives the clicked view and its index. Buttons appear in the order
 * added, so a cancel button added before the others sits above them.
 */
package com.tencent.maxvideo.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.maxvideo.util.ScreenUtil;

/**
 * A bottom sheet of buttons. Buttons are numbered 0, 1, 2… in the order they are added; the cancel
 * button reports -1.
 */
public class ActionSheet extends Dialog {
    /** a button that deletes or discards, drawn red */
    public static final int RED_STYLE_BTN = 3;

    /**
     * Column that holds every button, with 8 dp padding on all sides.
     */
    private final LinearLayout mContent;
    /**
     * Only ordinary buttons advance this, so adding "Save", a cancel button, then "Delete" reports
     * 0, -1 and 1.
     */
    private int mButtonCount = 0;
    private OnButtonClickListener mListener;

    private ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(0xFFEFEFF4);
        int padding = ScreenUtil.dip2px(8);
        mContent.setPadding(padding, padding, padding, padding);
        setContentView(mContent);

        Window window = getWindow();
        // A transparent window background leaves only the grey column visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static ActionSheet create(Context context, boolean cancelable) {
        ActionSheet sheet = new ActionSheet(context);
        sheet.setCancelable(cancelable);
        // One flag drives both the back key and a touch outside the sheet.
        sheet.setCanceledOnTouchOutside(cancelable);
        return sheet;
    }

    public void addButton(String text) {
        addButton(text, 0);
    }

    public void addButton(String text, int type) {
        // Any type other than RED_STYLE_BTN draws black text.
        addButton(text, type == RED_STYLE_BTN ? Color.RED : Color.BLACK, mButtonCount++);
    }

    public void addCancelButton(String text) {
        addButton(text, Color.GRAY, -1);
    }

    private void addButton(String text, int textColor, final int which) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(textColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the buttons are added still
                // gets clicks; a click does not dismiss the sheet.
                if (mListener != null) {
                    mListener.OnClick(v, which);
                }
            }
        });
        mContent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Same as dismiss.
     */
    public void dismissImmediately() {
        dismiss();
    }

    public interface OnButtonClickListener {
        void OnClick(View sender, int which);
    }
}
