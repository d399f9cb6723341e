/*
 * Shows a layout in a full-screen translucent dialog at most once per key, marking the key as 1 in
 * LocalConfig before showing. A tap on the content dismisses it.
 */
package com.tencent.maxvideo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.tencent.maxvideo.common.LocalConfig;

/**
 * A guide layout shown full screen once per key; a tap dismisses it, back cancels it.
 */
public class GuideDialog {
    private static final String KEY_PREFIX = "guide_shown_";

    public static void showGuide(Context context, String key, int layoutId, DialogInterface.OnCancelListener cancelListener) {
        showGuide(context, key, layoutId, cancelListener, null);
    }

    public static void showGuide(Context context, String key, int layoutId, DialogInterface.OnCancelListener cancelListener,
                                 DialogInterface.OnDismissListener dismissListener) {
        // A null context returns without marking the key.
        if (context == null || LocalConfig.getInt(KEY_PREFIX + key, 0) != 0) {
            return;
        }
        // Marked before the dialog is built, so if building or showing fails the guide still
        // counts as shown.
        LocalConfig.putInt(KEY_PREFIX + key, 1);

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(layoutId);
        // A tap anywhere in the content frame dismisses; back cancels, which also dismisses, so
        // both listeners run then.
        dialog.findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }
}
