package com.tencent.maxvideo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * SKELETON: a bottom sheet of buttons. To be written.
 */
public class ActionSheet extends Dialog {
    private ActionSheet(Context context) {
        super(context);
    }

    public static ActionSheet create(Context context, boolean cancelable) {
        return new ActionSheet(context);
    }

    public void addButton(String text) {
    }

    public void addButton(String text, int type) {
    }

    public void addCancelButton(String text) {
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
    }

    public void dismissImmediately() {
    }

    public interface OnButtonClickListener {
        void OnClick(View sender, int which);
    }
}
