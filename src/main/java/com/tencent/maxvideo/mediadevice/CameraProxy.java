package com.tencent.maxvideo.mediadevice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.maxvideo.common.Observable;
import com.tencent.maxvideo.common.Observer;
import com.tencent.maxvideo.tools.TCLog;

/**
 * The live recorder's camera: the camera calls of a preview run one after another on the camera
 * thread, their exceptions go to the CameraExceptionHandler, and the preview's camera events reach
 * the observers on the main thread as CameraPreviewObservable events: 1 created (Boolean back
 * camera) or failed (String), 2 parameters set (CustomSize) or failed (String), 7 one frame
 * handled.
 */
public class CameraProxy implements CameraControl.OnCameraListener {
    private static final String TAG = "CameraProxy";
    /**
     * Static: every proxy posts to the same thread, so camera calls never overlap.
     */
    private static Handler sCameraHandler;

    private final CameraPreviewObservable mObservable = new CameraPreviewObservable();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CameraExceptionHandler mExceptionHandler;

    public void registerNotify(Observer observer) {
        // Only events 1, 2 and 7 reach the observer.
        mObservable.add(observer, 1, 2, 7);
    }

    public void removeNotify(Observer observer) {
        mObservable.remove(observer);
    }

    public void setCameraExceptionHandler(CameraExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    /** Opens the preview's camera and starts its preview. */
    public void openCamera(final CameraPreview preview) {
        // The listener is added before the task is posted, so events raised while opening are
        // relayed.
        preview.addOnCameraListener(this);
        post(new Runnable() {
            @Override
            public void run() {
                // Order matters: open, then start, then attach the display and frame callback.
                preview.openCamera();
                preview.startCamera();
                preview.setPreviewDisplayAndCallback();
            }
        });
    }

    public void setPreviewDisplayAndCallback(final CameraPreview preview) {
        post(new Runnable() {
            @Override
            public void run() {
                preview.setPreviewDisplayAndCallback();
            }
        });
    }

    public void startCamera(final CameraPreview preview) {
        post(new Runnable() {
            @Override
            public void run() {
                preview.startCamera();
            }
        });
    }

    public void stopCamera(final CameraPreview preview) {
        post(new Runnable() {
            @Override
            public void run() {
                preview.stopCamera();
            }
        });
    }

    /** Stops and releases the preview's camera; its events are no longer relayed. */
    public void releaseCamera(final CameraPreview preview) {
        // The listener is removed at once, before the release runs, so events from stopping are
        // not relayed.
        preview.removeOnCameraListener(this);
        post(new Runnable() {
            @Override
            public void run() {
                preview.stopCamera();
                preview.releaseCamera();
            }
        });
    }

    /** The camera thread, shared by all proxies so that one camera is released before the next opens. */
    private static synchronized Handler cameraHandler(boolean renew) {
        // With renew, a new thread and handler always replace the shared ones.
        if (sCameraHandler == null || renew) {
            HandlerThread thread = new HandlerThread("maxvideo-camera");
            thread.start();
            sCameraHandler = new Handler(thread.getLooper());
        }
        return sCameraHandler;
    }

    private void post(final Runnable task) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    TCLog.e(TAG, "camera call", e);
                    // The handler is called on the camera thread, not the main thread.
                    if (mExceptionHandler != null) {
                        mExceptionHandler.onDispatchThreadException(e);
                    }
                }
            }
        };
        // A camera looper that was quit refuses the task; a new thread takes it.
        if (!cameraHandler(false).post(call)) {
            cameraHandler(true).post(call);
        }
    }

    @Override
    public void notify(Object sender, int eventId, final Object... params) {
        final int event;
        switch (eventId) {
            // CameraControl events map to 1, 2 and 7; any other event is dropped.
            case EVENT_CREATE_CAMERA:
                event = 1;
                break;
            case EVENT_SET_CAMERA_PARAM:
                event = 2;
                break;
            case EVENT_HANDLE_ONE_FRAME:
                event = 7;
                break;
            default:
                return;
        }
        // Params are handed over as they are and read later on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservable.notify(event, params);
            }
        });
    }

    public static class CameraPreviewObservable extends Observable {
    }
}
