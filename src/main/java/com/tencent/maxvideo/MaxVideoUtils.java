/*
 * Static helpers for the video plugin, in three groups. Capability checks reach platform APIs
 * through reflection and fall back to false. Free-space queries cover external storage and the
 * plugin's storage directory. Intent builders open activities in the host application's package,
 * each taking that package from getPackageName, which asks the plugin manager and uses a fixed
 * default when that lookup fails.
 */
package com.tencent.maxvideo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;

import com.tencent.component.plugin.PluginManager;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.tools.TCLog;

import java.io.File;
import java.lang.reflect.Method;

public class MaxVideoUtils
{
    private static final String PROPERTY_HARDWARE_UI = "persist.sys.ui.hw";
    public static final int MB = 1024 * 1024;
    public static final int STORAGE_NONE = -1;
    public static final int STORAGE_ERROR = -2;

    /**
     * Cache written only by getStoreDirFreeSpace and returned again when a later query fails; it
     * is -1 until the first success.
     */
    private static long lastFreeSpace = -1;

    /**
     * Reads the boolean system property persist.sys.ui.hw through the hidden SystemProperties
     * class by reflection. Below API 14, or when the class lookup, method lookup or call fails,
     * the answer is false.
     */
    public static boolean isForceGpuRender()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            boolean resu = false;
            try
            {
                Class<?> clazz = MaxVideoUtils.class.getClassLoader().loadClass("android.os.SystemProperties");
                if (clazz != null)
                {
                    Method method = clazz.getMethod("getBoolean", String.class, boolean.class);

                    if (method != null)
                    {
                        resu = (Boolean) method.invoke(
                                clazz, PROPERTY_HARDWARE_UI, false);
                    }
                }
            } catch (Exception e)
            {
            }

            return resu;
        } else
        {
            return false;
        }
    }

    /**
     * Asks the view through reflection whether it is hardware accelerated. Any exception yields
     * false, including the one a null view causes in invoke, and so does any API level below 14.
     */
    public static boolean isHardwareAccelerated(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            boolean resu = false;
            try
            {
                Method method = View.class.getMethod("isHardwareAccelerated");

                if (method != null)
                {
                    resu = (Boolean) method.invoke(view);
                }
            } catch (Exception e)
            {
            }

            return resu;
        } else
        {
            return false;
        }
    }

    public static boolean isExternalStorageMoreThan(int mb)
    {
        long free_space = getExternalStorage();
        // The cast keeps the product in long: 4096 MB times MB is 4,294,967,296, past the int
        // range. The negative codes STORAGE_NONE and STORAGE_ERROR fall below any non-negative
        // threshold, so an unmounted or unreadable card counts as too small. Exact equality
        // returns true.
        if (free_space < (long) mb * MB)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static long getExternalStorage()
    {
        String sdcard = Environment.getExternalStorageState();
        boolean hasExternal = Environment.MEDIA_MOUNTED.equals(sdcard);

        if (!hasExternal)
        {
            // Returns the negative code -1 rather than zero, so callers can tell a missing card
            // from a full one.
            return STORAGE_NONE;
        }
        File sdDir = Environment.getExternalStorageDirectory();
        // A local shadows the static cache, so this method never updates the value
        // getStoreDirFreeSpace falls back on.
        long lastFreeSpace;
        try
        {
            StatFs stat = new StatFs(sdDir.getAbsolutePath());
            int blockSize = stat.getBlockSize();
            int freeBlocks = stat.getAvailableBlocks();
            // Both factors are ints, and widening before the multiply avoids overflow: 1,000,000
            // free blocks of 4096 bytes is 4,096,000,000 bytes.
            lastFreeSpace = (long) freeBlocks * blockSize;
        } catch (Exception e)
        {
            return STORAGE_ERROR;
        }

        return lastFreeSpace;
    }

    /**
     * Measures the directory in GloableValue.sdcardDirPath. On failure it logs and returns the
     * last successful result, or -1 if there is none yet.
     */
    public static long getStoreDirFreeSpace()
    {
        try
        {
            StatFs stat = new StatFs(GloableValue.sdcardDirPath);
            int blockSize = stat.getBlockSize();
            int freeBlocks = stat.getAvailableBlocks();
            lastFreeSpace = (long) freeBlocks * blockSize;
        } catch (Exception e)
        {
            TCLog.e("MaxVideoUtils", "getStoreDirFreeSpace " + e);
        }
        return lastFreeSpace;
    }

    public static String getPackageName(Context ctx)
    {
        // Fallback used when the plugin manager or its global context cannot be obtained.
        String packageName = "com.qzone";
        try
        {
            Context globalContext = PluginManager.getInstance(ctx).getGlobalContext();
            packageName = globalContext.getPackageName();
        } catch (Exception e)
        {
        }

        TCLog.d("MaxVideo.Plugin", "Package Name is \"" + packageName + "\"");

        return packageName;
    }

    public static Intent localVideoIntent(Context ctx, String report_refer)
    {
        // An explicit component in the host package, so the intent reaches that activity by class
        // name; the refer string travels as the video_refer extra.
        ComponentName name = new ComponentName(getPackageName(ctx), "com.jalnovik.module.operation.ui.video.QZoneVideoSelectActivity");

        Intent i = new Intent();
        i.putExtra("video_refer", report_refer);
        i.setComponent(name);
        return i;
    }

    public static Intent backgroundMusicIntent(Context ctx, int selected_index)
    {
        Intent intent = new Intent();
        ComponentName name = new ComponentName(
                getPackageName(ctx),
                "com.jalnovik.module.maxvideo.activity.MusicChooserActivity");
        intent.putExtra("music_index", selected_index);
        intent.setAction("com.tencent.maxvideo.backgroundmusic");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // CLEAR_TOP closes the activities above an existing instance of the chooser in the task,
        // instead of stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(name);
        return intent;
    }

    public static Intent watermarkStoreIntent(Context ctx)
    {
        Intent intent = new Intent();
        ComponentName name = new ComponentName(
                getPackageName(ctx),
                "com.jalnovik.module.maxvideo.activity.watermark.QZoneVideoWatermarkMarketActivity");
        intent.setAction("com.tencent.maxvideo.watermark");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(name);
        return intent;
    }

}
