/*
 * Screen sizes are read once at class load and treated as portrait, whatever the orientation at
 * that moment.
 */
package com.tencent.maxvideo.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtil {
    private static final DisplayMetrics sMetrics = Resources.getSystem().getDisplayMetrics();

    public static final int SCREEN_WIDTH = Math.min(sMetrics.widthPixels, sMetrics.heightPixels);
    public static final int SCREEN_HIGHT = Math.max(sMetrics.widthPixels, sMetrics.heightPixels);

    public static int dip2px(float dip) {
        // + 0.5 rounds: 10 dip at density 2.625 gives 26.75, which becomes 27.
        return (int) (dip * sMetrics.density + 0.5f);
    }
}
