/*
 * A title-less dialog with a horizontal row of an indeterminate spinner followed by a message,
 * padded 16 dp. setMessage replaces the text in place, even while shown.
 */
package com.tencent.maxvideo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.maxvideo.util.ScreenUtil;

/**
 * A small waiting dialog: a spinner and a message.
 */
public class LoadingDialog extends Dialog {
    private final TextView mMessage;

    public LoadingDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtil.dip2px(16);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        // Left padding only, to separate the text from the spinner.
        mMessage.setPadding(padding, 0, 0, 0);
        mMessage.setText(message);
        layout.addView(mMessage);
        setContentView(layout);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
