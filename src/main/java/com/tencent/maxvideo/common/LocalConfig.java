/*
 * Reads and writes ints, booleans and strings in the private "maxvideo_config" preferences of
 * GloableValue.application. Preferences are fetched again on each call, so setApplication must
 * have run first. Writes use commit and so finish on disk before returning.
 */
package com.tencent.maxvideo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent settings of the plug-in, kept in the application's shared preferences.
 */
public class LocalConfig {
    private static SharedPreferences prefs() {
        return GloableValue.application.getSharedPreferences("maxvideo_config", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static void putBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static String getString(String key) {
        // A missing key gives null, and so does a key that was written with null.
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
