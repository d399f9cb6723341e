package com.tencent.maxvideo.watermark;

/**
 * Constants shared by the watermark views.
 */
public interface WatermarkConstants {
}
