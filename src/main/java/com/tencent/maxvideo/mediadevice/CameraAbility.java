package com.tencent.maxvideo.mediadevice;

/**
 * What the device's cameras allow, as CameraControl found them.
 */
public class CameraAbility {
    public static boolean hasCameras() {
        return CameraControl.hasCamera();
    }

    /**
     * Name kept as spelled; it forwards to CameraControl's method.
     */
    public static boolean canSwitichCamera() {
        return CameraControl.canSwitichCamera();
    }
}
