/*
 * Singleton of camera and device settings from the host, where -1 in a field means unset and each
 * isConfig method tests for that. A size or an fps range counts as configured only when both of
 * its values are set. reset returns everything to unset, and back and front camera params are held
 * apart and chosen by getCameraParam's flag.
 */
package com.tencent.maxvideo.common;

/**
 * Device settings handed in by the host. Every flag and camera value is -1 when not configured.
 */
public class ServerConfig {
    private static final ServerConfig sInstance = new ServerConfig();

    public int mFrontCameraFlag = -1;
    public int mFlashLightFlag = -1;
    public int mProperty = -1;
    private CameraParam mBackCameraParam = new CameraParam();
    private CameraParam mFrontCameraParam = new CameraParam();

    public static ServerConfig get() {
        return sInstance;
    }

    public void reset() {
        mFrontCameraFlag = -1;
        mFlashLightFlag = -1;
        mProperty = -1;
        // Fresh objects are made instead of clearing the old ones, so a CameraParam already
        // returned by getCameraParam keeps its values.
        mBackCameraParam = new CameraParam();
        mFrontCameraParam = new CameraParam();
    }

    public boolean isConfigFrontCameraFlag() {
        return mFrontCameraFlag != -1;
    }

    public boolean isConfigFlashLightFlag() {
        return mFlashLightFlag != -1;
    }

    /**
     * The caller's object itself is stored, so later changes to it show here. A null is stored as
     * given, and getCameraParam then returns null.
     */
    public void setBackCameraParam(CameraParam param) {
        mBackCameraParam = param;
    }

    public void setFrontCameraParam(CameraParam param) {
        mFrontCameraParam = param;
    }

    public CameraParam getCameraParam(boolean isBackCamera) {
        return isBackCamera ? mBackCameraParam : mFrontCameraParam;
    }

    public static class CameraParam {
        public int mFormat = -1;
        public int mWidth = -1;
        public int mHeight = -1;
        public int mFpsMix = -1;
        public int mFpsMax = -1;
        public int mCaptureRotate = -1;
        public int mSaveRotate = -1;

        public boolean isConfigFormat() {
            return mFormat != -1;
        }

        public boolean isConfigSize() {
            // Width and height must both be set; one alone counts as unconfigured.
            return mWidth != -1 && mHeight != -1;
        }

        public boolean isConfigFps() {
            return mFpsMix != -1 && mFpsMax != -1;
        }

        public boolean isConfigCaptureRotate() {
            return mCaptureRotate != -1;
        }

        public boolean isConfigSaveRotate() {
            return mSaveRotate != -1;
        }
    }
}
