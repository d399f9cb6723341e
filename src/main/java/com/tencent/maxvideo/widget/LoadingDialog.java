package com.tencent.maxvideo.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * SKELETON: a waiting dialog with a message. To be written.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message) {
        super(context);
    }

    public void setMessage(String message) {
    }
}
