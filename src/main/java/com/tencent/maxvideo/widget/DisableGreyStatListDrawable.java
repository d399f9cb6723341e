package com.tencent.maxvideo.widget;

import android.graphics.drawable.StateListDrawable;

/**
 * SKELETON: a state list drawn grey while disabled. To be written.
 */
public class DisableGreyStatListDrawable extends StateListDrawable {
}
