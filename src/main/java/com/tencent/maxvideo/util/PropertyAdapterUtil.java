package com.tencent.maxvideo.util;

/**
 * The host's device property adapter is a bit set; each bit turns one camera feature off.
 */
public class PropertyAdapterUtil {
    public static boolean isEnabled(int property, int bit) {
        // A non-positive set counts as no bits, so bit 31 never reads as set.
        return property > 0 && (property & (1 << bit)) != 0;
    }
}
