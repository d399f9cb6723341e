package com.tencent.maxvideo.mediaplay;

import android.content.Context;

/**
 * The recording player as the record screen's preview uses it.
 */
public class TMMMediaView extends TMMVideoView {
    /**
     * Adds no behaviour of its own; playback is all in TMMVideoView.
     */
    public TMMMediaView(Context context) {
        super(context);
    }
}
