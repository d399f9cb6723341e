package com.tencent.maxvideo.mediadevice;

import android.hardware.Camera;

/**
 * Parameters of the recorded clip, shared by the recorder, the players and the encoder.
 */
public class CodecParam {
    /** the clip is square */
    public static int mDstVideoWidth = 480;
    public static int mDstVideoHeight = 480;
    public static int mDstVideoFPS = 15;
    /**
     * 800 * 1024 = 819200 bits per second.
     */
    public static int mDstVideoEncBitrate = 800 * 1024;
    public static int mCodecId = 0;
    /** longest clip, ms */
    public static int mTotalTime = 15 * 1000;
    /** shortest clip that may be sent, ms */
    public static int mMixTime = 2000;
    /** version of the watermark packages in the assets */
    public static int mVersion = 1;
    /**
     * Switched for a moment while a CircularCameraSurfaceView is constructed.
     */
    public static int mDefaultCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /** camera of the live recorder: 1 back, 2 front */
    public static int sCurrentCamera = 1;
}
