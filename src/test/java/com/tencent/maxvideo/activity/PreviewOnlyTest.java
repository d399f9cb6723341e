/*
 * One test shows the record screen with start 10010, the path of a 5-frame recording and a
 * watermark package directory. It checks that the media view under layout_middle is playing and
 * that the watermark pager's current page is built from that directory. It waits for the page's
 * image and compares it pixel for pixel with the package's first four frames as AVCodec decodes
 * them. Finally, it checks that the title's right button, the local video entry and the watermark
 * store entry are hidden and that back finishes the screen.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediaplay.TMMMediaView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.watermark.ViewPagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: start 10010 plays a recording under its watermark, with back as the only way out. */
@RunWith(RobolectricTestRunner.class)
public class PreviewOnlyTest {
    @After
    public void tearDown() {
        // Destroys the host shown by the test, so its player does not run into the next test.
        TestHost.destroyShown();
    }

    @Test
    public void previewOnlyPlaysRecordingWithItsWatermark() throws Exception {
        TestHost.device(false);
        // 5 video frames and 1000 bytes of silent audio.
        File dir = TestHost.recording(5, 1000);
        // The package directory under the watermark store, used both as an argument and as the
        // expected value on the current page.
        String watermark = GloableValue.watermarkFileDirPath + "/child20131204";
        Bundle args = TestHost.args(10010);
        args.putString("maxvideo.file.path", dir.getPath());
        args.putString("maxvideo.watermark", watermark);
        Activity host = TestHost.show(RecordActivity.class, args).get();

        ViewGroup middle = (ViewGroup) host.findViewById(R.id.layout_middle);
        // Finds the first TMMMediaView child of layout_middle; if there is none, the call on null
        // fails the test.
        assertTrue(TestHost.child(middle, TMMMediaView.class).isPlaying());
        ViewPager pager = (ViewPager) host.findViewById(R.id.watermark);
        ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
        // The current page's watermark info must point at exactly the directory passed in.
        assertEquals(watermark, adapter.getItem(pager.getCurrentItem()).getWatermarkInfo().mDir);
        // one of the package's frames is drawn over the video
        ImageView shown = (ImageView) adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.album_imgview);
        // Waits up to about 2 s (100 × 20 ms), idling the main looper each round, for the image to
        // be set. If it never is, getBitmap below is called on null and the test fails.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Bitmap frame = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Copies all pixels of the shown frame row by row, in the same layout that
        // getWatermarkPixels is compared with.
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        boolean fromPackage = false;
        // Compares with frames 0 to 3 and passes on any exact match, so the test does not depend
        // on which frame is showing at that moment.
        for (int i = 0; i < 4; i++) {
            fromPackage |= Arrays.equals(AVCodec.getWatermarkPixels(watermark, i), pixels);
        }
        assertTrue(fromPackage);

        // INVISIBLE rather than GONE: the title and bottom controls keep their space but cannot be
        // used.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.btn_title_right).getVisibility());
        assertEquals(View.INVISIBLE, host.findViewById(R.id.layout_local_video).getVisibility());
        assertEquals(View.INVISIBLE, host.findViewById(R.id.layout_watermark_store).getVisibility());
        Button back = (Button) host.findViewById(R.id.btn_title_left);
        // The left title button reads as back, not cancel.
        assertEquals(host.getString(R.string.maxvideo_back), back.getText().toString());
        back.performClick();
        assertTrue(host.isFinishing());
    }
}
