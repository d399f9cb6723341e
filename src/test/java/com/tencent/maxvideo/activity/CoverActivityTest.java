/*
 * Drives the cover picker on a 20-frame recording whose frame i has luma 40 + 10 × i with grey
 * chroma. Shown grey levels follow the limited-range mapping: frame 0 gives (40 − 16) × 255 / 219
 * ≈ 28, and frame 19 (luma 230) gives ≈ 249. A drag to the right edge must pick the last frame,
 * and OK must return a saved cover of that grey. Cancel must return no intent, and a screen shown
 * without the file and size arguments must toast code 4003 and finish.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.util.ScreenUtil;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
    @After
    public void tearDown() {
        // Destroys every host shown during the test, so no screen outlives it.
        TestHost.destroyShown();
    }

    private PluginHostActivity host;

    @Before
    public void setUp() throws Exception {
        TestHost.device(false);
        Bundle args = TestHost.args(10000);
        // 20 frames of video and 100 bytes of silent audio.
        args.putString("maxvideo.file.vf", TestHost.recording(20, 100).getPath());
        // Sets the cover's output size, which the saved bitmap is later sampled against at its
        // centre (240, 240).
        args.putInt("maxvideo.width", 480);
        args.putInt("maxvideo.height", 480);
        host = TestHost.show(CoverActivity.class, args).get();
    }

    /**
     * Reads the low byte of the centre pixel. For these grey frames all three channels match, so
     * this byte is the grey level.
     */
    private static int grey(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xff;
    }

    @Test
    public void pickAnotherFrameAndSaveIt() {
        ImageView cover = (ImageView) host.findViewById(R.id.iv_cover);
        // The first frame is the initial cover: luma 40 shows as about 28, with a tolerance of 2.
        assertEquals(28, grey(cover), 2);
        LinearLayout strip = (LinearLayout) host.findViewById(R.id.ll_thumb_background);
        // The strip shows 10 thumbnails for 20 frames. Luma rises with the frame index, so the
        // last thumbnail must be brighter than the first.
        assertEquals(10, strip.getChildCount());
        assertTrue(grey((ImageView) strip.getChildAt(9)) > grey((ImageView) strip.getChildAt(0)));

        View thumbArea = host.findViewById(R.id.rl_thumb_area);
        long now = System.currentTimeMillis();
        // A move at x = screen width, the right edge of the thumb area, must select frame 19 (luma
        // 230, shown as about 249).
        thumbArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, ScreenUtil.SCREEN_WIDTH, 5, 0));
        assertEquals(249, grey(cover), 2);

        host.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        String path = shadowOf(host).getResultIntent().getStringExtra("maxvideo.file.cover");
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved file is decoded back and sampled at the centre of the 480×480 cover, with a
        // looser tolerance of 4.
        assertEquals(249, saved.getPixel(240, 240) & 0xff, 4);
        assertTrue(host.isFinishing());
    }

    @Test
    public void cancelReturnsNothing() {
        host.findViewById(R.id.btn_cancel).performClick();
        assertTrue(host.isFinishing());
        // Cancel finishes the screen without setting a result intent.
        assertNull(shadowOf(host).getResultIntent());
    }

    @Test
    public void missingArgumentsAbortWith4003() {
        // Only the start and uin arguments are given; the recording file and the width and height
        // are left out.
        PluginHostActivity bare = TestHost.show(CoverActivity.class, TestHost.args(10000)).get();
        assertTrue(bare.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        // The exact toast text carries code 4003.
        assertTrue(ShadowToast.showedToast("初始化失败code=4003"));
    }
}
