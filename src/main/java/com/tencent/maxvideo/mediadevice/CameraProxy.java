package com.tencent.maxvideo.mediadevice;

import com.tencent.maxvideo.common.Observable;
import com.tencent.maxvideo.common.Observer;

/**
 * SKELETON: the live recorder's camera. To be written.
 */
public class CameraProxy {
    private final CameraPreviewObservable mObservable = new CameraPreviewObservable();
    private CameraExceptionHandler mExceptionHandler;

    public void registerNotify(Observer observer) {
        mObservable.add(observer, 1, 2, 7);
    }

    public void removeNotify(Observer observer) {
        mObservable.remove(observer);
    }

    public void setCameraExceptionHandler(CameraExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    public static class CameraPreviewObservable extends Observable {
    }
}
