package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.tencent.maxvideo.activity.RecordLiveVideoActivity;
import com.tencent.maxvideo.error.ErrorCenter;

import java.lang.ref.WeakReference;

/**
 * The live recorder's round preview. It feeds the codec as CameraPreview does; its camera is the
 * one CodecParam.sCurrentCamera names (1 back, 2 front), opened through the CameraProxy while the
 * view is attached and released when it is removed. It shows the circle of the middle square,
 * the part the recorder keeps.
 */
@SuppressWarnings("deprecation")
public class CircularCameraSurfaceView extends CameraPreview {
    /**
     * Static, because useCurrentCamera runs in the super() arguments, before instance fields
     * exist.
     */
    private static int sDefaultFacing;

    private final CameraProxy mProxy;
    private final Path mCircle = new Path();

    public CircularCameraSurfaceView(Context context, AVCodec codec, CameraProxy proxy,
                                     WeakReference<RecordLiveVideoActivity> activity) {
        // The activity is held weakly; get() may already be null.
        super(context, codec, useCurrentCamera(),
                new WeakReference<ErrorCenter.ErrorHandleCallback>(activity.get()));
        // Puts the default facing back, so other previews open the camera they would have opened.
        CodecParam.mDefaultCameraFacing = sDefaultFacing;
        mProxy = proxy;
        setWillNotDraw(false);
    }

    /**
     * CameraControl, made by the super constructor, opens the camera of mDefaultCameraFacing: it
     * is the live recorder's camera until the constructor puts the default back. Returns the
     * property adapter (none).
     */
    private static int useCurrentCamera() {
        sDefaultFacing = CodecParam.mDefaultCameraFacing;
        // Any value other than 2 picks the back camera.
        CodecParam.mDefaultCameraFacing = CodecParam.sCurrentCamera == 2
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mProxy.openCamera(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mProxy.releaseCamera(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface callbacks go through the proxy so they run in order on the camera thread.
        mProxy.setPreviewDisplayAndCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mProxy.startCamera(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mProxy.stopCamera(this);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mCircle.reset();
        // The radius is half the shorter side: a 480x640 view gets a circle of radius 240 centred
        // at (240, 320).
        mCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mCircle);
        super.draw(canvas);
        canvas.restore();
    }
}
