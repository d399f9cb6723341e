package com.tencent.maxvideo.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class Utils {
    /**
     * The input method manager keeps the last focused views of a window; this drops the ones that
     * belong to the given (finishing) activity so they do not keep it alive.
     */
    public static void fixInputMethodManager(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Private fields read by reflection; any that is missing on a platform version is skipped.
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object view = field.get(imm);
                // Only views of this context are cleared, so another window's focus stays.
                if (view instanceof View && ((View) view).getContext() == context) {
                    field.set(imm, null);
                }
            } catch (Throwable e) {
                // field not present on this platform
            }
        }
    }
}
