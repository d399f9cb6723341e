package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.os.Messenger;

/**
 * SKELETON: encodes a recording's source dir into an mp4. To be written.
 */
public class EncodeThread extends Thread {
    public EncodeThread(Context context, Messenger callback, String sourceDir) {
    }

    public static void cancelCurrentEncoder() {
    }
}
