/*
 * Reads a MotionEvent's pointer count, masked action, and the distance between pointers 0 and 1,
 * which is 0 when fewer than two are down.
 */
package com.tencent.maxvideo.util;

import android.view.MotionEvent;

public class MotionEventUtil {
    public static int getPointCnt(MotionEvent event) {
        return event.getPointerCount();
    }

    public static int getAction(MotionEvent event) {
        return event.getActionMasked();
    }

    /**
     * Distance between the first two fingers.
     */
    public static float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        // Offsets of 3 and 4 give a distance of 5.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
