/*
 * Names a camera ImageFormat constant for logs; any other value comes back as UNKNOWN followed by
 * its number in brackets.
 */
package com.tencent.maxvideo.util;

import android.graphics.ImageFormat;

public class VideoCodecUtil {
    public static String formatInt2Str(int format) {
        switch (format) {
            case ImageFormat.NV21:
                return "NV21";
            case ImageFormat.YV12:
                return "YV12";
            case ImageFormat.YUY2:
                return "YUY2";
            case ImageFormat.RGB_565:
                return "RGB_565";
            case ImageFormat.JPEG:
                return "JPEG";
            case ImageFormat.NV16:
                return "NV16";
            default:
                return "UNKNOWN(" + format + ")";
        }
    }
}
