package com.tencent.maxvideo.mediaplay;

import android.content.Context;

/**
 * The recording player as the preview screens use it.
 */
public class TMMSWVideoView extends TMMVideoView {
    /**
     * Adds no behaviour of its own; playback is all in TMMVideoView.
     */
    public TMMSWVideoView(Context context) {
        super(context);
    }
}
