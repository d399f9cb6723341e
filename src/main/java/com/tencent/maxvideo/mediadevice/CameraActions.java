/*
 * Integer codes naming camera operations, grouped by hundreds: lifecycle steps from 1, focus modes
 * from 101 and preview steps from 201, with every value distinct.
 */
package com.tencent.maxvideo.mediadevice;

class CameraActions {
    public static final int OPEN_CAMERA = 1;
    public static final int RELEASE = 2;
    public static final int RECONNECT = 3;
    public static final int UNLOCK = 4;
    public static final int LOCK = 5;
    public static final int CHANGED = 6;

    public static final int SET_FOCUS_MODE_DEFAULT = 101;
    public static final int SET_FOCUS_MODE_AUTO = 102;

    public static final int PREVIEW_SET_SURFACE = 201;
    public static final int PREVIEW_SET_SURFACE_HOLDER = 202;
    public static final int PREVIEW_SET_CALLBACK = 203;
    public static final int PREVIEW_START = 204;
    public static final int PREVIEW_STOP = 205;

    /**
     * Throws even when called through reflection, so no instance can ever exist and the class only
     * holds constants.
     */
    private CameraActions(){
        throw new AssertionError();
    }
}
