/*
 * Tests MaxVideoUtils under Robolectric in three areas. It checks the external storage free-space
 * check against StatFs stats registered for the external directory, and that the store dir's
 * free-space value survives a null path. It also checks that the local video, background music and
 * watermark store intents are aimed at the host package with their extras and actions. Before each
 * test, setUp builds the plug-in manager and the test device, so GloableValue.sdcardDirPath exists
 * and has 1 GB of free space registered.
 */
package com.tencent.maxvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.tencent.component.plugin.PluginManager;
import com.tencent.maxvideo.common.GloableValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MaxVideoUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Called for its effect only; the returned manager is not kept.
        PluginManager.getInstance(context);
        // No front camera. This also clears the recorder singletons left by earlier tests and
        // registers 1 GB free on the store dir.
        TestHost.device(false);
    }

    @Test
    public void externalStorageComparesRegisteredFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stats are 1000 total blocks, 300 free and 300 available, so free bytes are 300 ×
        // ShadowStatFs.BLOCK_SIZE, as computed on the next line.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 300);
        long free = 300L * ShadowStatFs.BLOCK_SIZE;
        // The threshold at the floored whole-MB count must pass and one MB above it must fail,
        // which pins the boundary to whole megabytes.
        assertTrue(MaxVideoUtils.isExternalStorageMoreThan((int) (free / MaxVideoUtils.MB)));
        assertFalse(MaxVideoUtils.isExternalStorageMoreThan((int) (free / MaxVideoUtils.MB) + 1));
        // With the medium removed, the storage kind is STORAGE_NONE and even a zero threshold
        // fails, so missing storage never counts as enough.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(MaxVideoUtils.STORAGE_NONE, MaxVideoUtils.getExternalStorage());
        assertFalse(MaxVideoUtils.isExternalStorageMoreThan(0));
    }

    @Test
    public void storeDirFreeSpaceKeepsLastGoodValue() {
        // Registers 64 MB free on the store dir, so the first read returns exactly 64 × 1024 ×
        // 1024.
        TestHost.freeSpace(64L * 1024 * 1024);
        assertEquals(64L * 1024 * 1024, MaxVideoUtils.getStoreDirFreeSpace());
        String dir = GloableValue.sdcardDirPath;
        // With no path to query, the method must return the 64 MB it last read rather than zero or
        // an error. The finally block restores the static path, which later tests share.
        GloableValue.sdcardDirPath = null;
        try {
            assertEquals(64L * 1024 * 1024, MaxVideoUtils.getStoreDirFreeSpace());
        } finally {
            GloableValue.sdcardDirPath = dir;
        }
    }

    @Test
    public void hostIntentsCarryHostPackageAndExtras() {
        // The plug-in and the host run in one test application, so the host package is this
        // context's package.
        String host = context.getPackageName();
        Intent local = MaxVideoUtils.localVideoIntent(context, "refer");
        assertEquals(host, local.getComponent().getPackageName());
        assertEquals("refer", local.getStringExtra("video_refer"));
        // Index 3 must come back under "music_index"; the default of -1 would show the extra is
        // missing.
        Intent music = MaxVideoUtils.backgroundMusicIntent(context, 3);
        assertEquals(host, music.getComponent().getPackageName());
        assertEquals(3, music.getIntExtra("music_index", -1));
        assertEquals("com.tencent.maxvideo.backgroundmusic", music.getAction());
        Intent store = MaxVideoUtils.watermarkStoreIntent(context);
        assertEquals(host, store.getComponent().getPackageName());
        assertEquals("com.tencent.maxvideo.watermark", store.getAction());
    }
}
