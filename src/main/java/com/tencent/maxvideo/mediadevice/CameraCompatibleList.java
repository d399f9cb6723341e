package com.tencent.maxvideo.mediadevice;

import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device models that need special camera handling, by key. No model is listed yet.
 */
public class CameraCompatibleList {
    public static final String KEY_PREVIEW_ORIENTATION_270_OF_FRONT_MODEL = "preview_orientation_270_of_front_model";
    public static final String KEY_PREVIEW_ORIENTATION_270_OF_FRONT_MODEL_2 = "preview_orientation_270_of_front_model_2";
    public static final String KEY_PREVIEW_ORIENTATION_270_OF_BACK_MODEL = "preview_orientation_270_of_back_model";

    /**
     * Nothing is put in the map here, so every key gives the empty list and both checks return
     * false.
     */
    private static final Map<String, List<String>> sLists = new HashMap<String, List<String>>();

    private static List<String> list(String key) {
        List<String> list = sLists.get(key);
        return list == null ? Collections.<String>emptyList() : list;
    }

    /** true when this device's model is listed under the key */
    public static boolean isFoundProduct(String key) {
        return list(key).contains(Build.MODEL);
    }

    /** true when this device's model and ROM (display id) are listed under the key */
    public static boolean isFoundProductFeatureRom(String key) {
        // The model and the display id must both appear in the same key's list, in any order.
        return list(key).containsAll(Arrays.asList(Build.MODEL, Build.DISPLAY));
    }
}
