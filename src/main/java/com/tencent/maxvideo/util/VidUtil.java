/*
 * A new vid is a random UUID's 32 hex digits with the dashes removed. A source dir's vid is its
 * last path element, and null or empty input gives null.
 */
package com.tencent.maxvideo.util;

import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

/**
 * A recording's vid is the name of its source directory.
 */
public class VidUtil {
    public static String generateVid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getVidFromSourceDirFile(File sourceDir) {
        return sourceDir == null ? null : sourceDir.getName();
    }

    public static String getVidFromSourceDirPath(String sourceDirPath) {
        return TextUtils.isEmpty(sourceDirPath) ? null : getVidFromSourceDirFile(new File(sourceDirPath));
    }
}
