package com.tencent.maxvideo.mediadevice;

public class CustomSize {
    public int width;
    public int height;

    public CustomSize() {
    }

    public CustomSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Camera width over height, which is the height over width of the portrait preview.
     */
    public double getScaleWH() {
        // A zero or negative height gives 0 instead of dividing. For example, 640x480 gives 1.333.
        return height <= 0 ? 0 : (double) width / height;
    }
}
