package com.tencent.maxvideo.mediadevice;

import android.content.Context;

import com.tencent.maxvideo.activity.RecordLiveVideoActivity;
import com.tencent.maxvideo.error.ErrorCenter;

import java.lang.ref.WeakReference;

/**
 * SKELETON: the live recorder's round preview. To be written.
 */
public class CircularCameraSurfaceView extends CameraPreview {
    public CircularCameraSurfaceView(Context context, AVCodec codec, CameraProxy proxy,
                                     WeakReference<RecordLiveVideoActivity> activity) {
        super(context, codec, 0, new WeakReference<ErrorCenter.ErrorHandleCallback>(activity.get()));
    }
}
