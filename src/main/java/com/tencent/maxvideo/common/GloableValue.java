/*
 * Holds process-wide static state. setApplication, called from MaxVideoFragment.onAttach, stores
 * the application context and derives the plug-in root and its watermark, cover and trim
 * subdirectories. init then records the user id, creates those directories and copies watermarks
 * from assets; on failure it leaves a message for getLastErrorMsg. setApplication must run first,
 * or init fails with the 1500 message. The audio helpers take or abandon music focus and mute or
 * unmute the ring stream through the stored context, and do nothing while no context is set.
 */
package com.tencent.maxvideo.common;

import android.content.Context;
import android.media.AudioManager;

import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.watermark.LoadWatermark;

import java.io.File;

/**
 * Process-wide state: the application context, the user, the screen size and the plug-in's
 * directories under the app's external (else internal) files dir.
 */
public class GloableValue {
    private static final String TAG = "GloableValue";

    public static Context application;
    /**
     * -1 means no user; unInit puts it back.
     */
    public static long sUin = -1;
    public static int W;
    public static int H;

    /** root; one source dir per recording under it */
    public static String sdcardDirPath;
    public static String watermarkFileDirPath;
    public static String coverFilesDirPath;
    public static String trimVideoFilesDirPath;

    private static String sLastErrorMsg;

    /**
     * One listener object serves both request and abandon, because abandonAudioFocus releases only
     * the focus taken with that same listener.
     */
    private static final AudioManager.OnAudioFocusChangeListener sFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    TCLog.d(TAG, "onAudioFocusChange " + focusChange);
                }
            };

    public static void setApplication(Context context) {
        // If getApplicationContext returns null, the given context itself is kept.
        application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File root = application.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used instead.
        if (root == null) {
            root = application.getFilesDir();
        }
        sdcardDirPath = new File(root, "maxvideo").getAbsolutePath();
        watermarkFileDirPath = sdcardDirPath + File.separator + "watermark";
        coverFilesDirPath = sdcardDirPath + File.separator + "cover";
        trimVideoFilesDirPath = sdcardDirPath + File.separator + "trim";
    }

    public static boolean init(long uin) {
        sUin = uin;
        // The message is cleared on every call, so getLastErrorMsg reflects only the latest init.
        sLastErrorMsg = null;
        if (application == null) {
            sLastErrorMsg = "初始化失败code=1500";
            return false;
        }
        for (String dir : new String[]{sdcardDirPath, watermarkFileDirPath, coverFilesDirPath, trimVideoFilesDirPath}) {
            File file = new File(dir);
            // Existing directories pass. A path that exists as a plain file fails, because mkdirs
            // then returns false.
            if (!file.isDirectory() && !file.mkdirs()) {
                sLastErrorMsg = "创建目录失败code=1502";
                TCLog.e(TAG, "init() mkdirs failed: " + dir);
                return false;
            }
        }
        LoadWatermark.copyWatermarkFromAssetsToDir();
        return true;
    }

    public static void unInit() {
        sUin = -1;
    }

    public static String getLastErrorMsg() {
        return sLastErrorMsg;
    }

    private static AudioManager audioManager() {
        return application == null ? null : (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void getAudioResource() {
        AudioManager am = audioManager();
        if (am != null) {
            am.requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public static void releaseAudioResource() {
        AudioManager am = audioManager();
        if (am != null) {
            am.abandonAudioFocus(sFocusListener);
        }
    }

    public static void muteRingResource() {
        AudioManager am = audioManager();
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
        }
    }

    public static void demuteRingResource() {
        AudioManager am = audioManager();
        if (am != null) {
            am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
        }
    }
}
