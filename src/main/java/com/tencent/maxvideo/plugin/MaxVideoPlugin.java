package com.tencent.maxvideo.plugin;

import android.content.Context;

import com.tencent.maxvideo.common.GloableValue;

/**
 * The plug-in object the host creates; it carries the context the plug-in runs in.
 */
public class MaxVideoPlugin {
    private final Context mContext;

    public MaxVideoPlugin(Context context) {
        // Each new plug-in object also hands its context to GloableValue on construction.
        mContext = context;
        GloableValue.setApplication(context);
    }

    public Context getContext() {
        return mContext;
    }
}
