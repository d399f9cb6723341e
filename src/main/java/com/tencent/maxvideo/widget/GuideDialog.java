package com.tencent.maxvideo.widget;

import android.content.Context;
import android.content.DialogInterface;

/**
 * SKELETON: a one-time guide overlay. To be written.
 */
public class GuideDialog {
    public static void showGuide(Context context, String key, int layoutId, DialogInterface.OnCancelListener cancelListener) {
        showGuide(context, key, layoutId, cancelListener, null);
    }

    public static void showGuide(Context context, String key, int layoutId, DialogInterface.OnCancelListener cancelListener,
                                 DialogInterface.OnDismissListener dismissListener) {
    }
}
