/*
 * Moves exception reports onto the thread of the supplied Handler by posting a Runnable that calls
 * the matching Callback method, so Callback code runs on the handler's thread, not the thread that
 * caught the exception.
 */
package com.tencent.maxvideo.mediadevice;

import android.os.Handler;

public class CameraExceptionHandler {
    public Handler mMainHandler;
    public Callback mCallback;

    public CameraExceptionHandler(Handler handler, Callback cb) {
        mMainHandler = handler;
        mCallback = cb;
    }

    /**
     * The Callback is read when the Runnable runs, not when it is posted.
     */
    public void onDispatchThreadException(final RuntimeException ex) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onDispatchThreadException(ex);
            }
        });
    }

    public void onCameraException(final Exception ex) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCameraException(ex);
            }
        });
    }

    public interface Callback {
        void onDispatchThreadException(RuntimeException e);

        void onCameraException(Exception e);
    }
}
