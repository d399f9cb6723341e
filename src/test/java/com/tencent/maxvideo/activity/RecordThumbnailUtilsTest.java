/*
 * One test checks that getCover writes a JPEG of the asked frame into the trim-video directory,
 * named after the recording directory, and returns null for index 8, a missing directory or a
 * missing .vf file.
 */
package com.tencent.maxvideo.activity;

import android.graphics.BitmapFactory;

import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RecordThumbnailUtilsTest {
    @Test
    public void coverOfTheAskedFrame() throws Exception {
        TestHost.device(false);
        File dir = TestHost.recording(8, 100);
        String path = RecordThumbnailUtils.getCover(5, dir.getPath(), 480, 480);
        assertEquals(GloableValue.trimVideoFilesDirPath + File.separator + dir.getName() + ".jpg", path);
        // The low byte of the decoded ARGB pixel is its blue channel; a tolerance of 3 allows for
        // JPEG loss.
        assertEquals(86, BitmapFactory.decodeFile(path).getPixel(100, 100) & 0xff, 3);

        assertNull(RecordThumbnailUtils.getCover(8, dir.getPath(), 480, 480));
        assertNull(RecordThumbnailUtils.getCover(0, dir.getPath() + "/missing", 480, 480));
        new File(dir, dir.getName() + ".vf").delete();
        assertNull(RecordThumbnailUtils.getCover(0, dir.getPath(), 480, 480));
    }
}
