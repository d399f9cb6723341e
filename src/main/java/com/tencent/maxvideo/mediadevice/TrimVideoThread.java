package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

/**
 * SKELETON: makes an mp4 of a range of a video. To be written.
 */
public class TrimVideoThread extends Thread {
    public TrimVideoThread(Context context, Messenger callback, String file, int startMs, int endMs, Bundle compressConfig) {
    }
}
