/*
 * Robolectric tests for the long-press recorder, opened with a 1000 minimum and a 2000 maximum
 * record time. setUp feeds camera frames until the screen's private isReady returns true, so no
 * test presses before the screen can record. Tests press the round button with long clicks and
 * synthetic touch events and then read the tip text, the progress ring, the broadcasts the
 * application received and the host's result. feedUntil advances the main looper and real time
 * together, because recording depends on both.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.mediadevice.Lock;
import com.tencent.maxvideo.plugin.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the round long-press recorder, with a 1 s minimum and a 2 s maximum. */
@RunWith(RobolectricTestRunner.class)
public class RecordLiveVideoActivityTest {
    @After
    public void tearDown() {
        TestHost.destroyShown();
    }

    /**
     * Built once and passed to every preview callback.
     */
    private static final byte[] NV21 = TestHost.nv21();

    private PluginHostActivity mHost;
    private RecordLiveVideoActivity mScreen;
    private View mButton;

    @Before
    public void open() throws Exception {
        TestHost.device(false);
        TestHost.microphone();
        Bundle args = TestHost.args(0);
        args.putInt("MinRecordTime", 1000);
        args.putInt("MaxRecordTime", 2000);
        mHost = TestHost.show(RecordLiveVideoActivity.class, args).get();
        mScreen = (RecordLiveVideoActivity) mHost.getPluginFragment();
        mButton = mHost.findViewById(R.id.live_video_btn_record);
        // isReady is private and called by name through reflection, so renaming it fails only when
        // the test runs.
        feedUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.callInstanceMethod(mScreen, "isReady");
            }
        });
    }

    @Test
    public void cancelTooShortAndSend() throws Exception {
        // The slide-to-cancel tip appears as soon as the press takes effect; waiting for a ring
        // above 0 ensures frames are being recorded before the finger moves.
        longPress();
        assertEquals(tip(R.string.live_video_tips_slide_cancel), text());
        feedUntil(ringAbove(0));

        // The move first to y 0 and then 10 px beyond the cancel distance above the button
        // switches the tip to release-to-cancel; releasing there drops the take, clears the tip
        // and leaves the .vf file at 8 bytes.
        int slide = mHost.getResources().getDimensionPixelSize(R.dimen.maxvideo_record_cancel_slide_distance);
        touch(MotionEvent.ACTION_MOVE, 0);
        touch(MotionEvent.ACTION_MOVE, -slide - 10);
        assertEquals(tip(R.string.live_video_tips_release_cancel), text());
        touch(MotionEvent.ACTION_UP, -slide - 10);
        idle(300);
        assertEquals("", text());
        String dir = ReflectionHelpers.getField(mScreen, "mFileDir_clark");
        assertEquals(8, new File(dir, new File(dir).getName() + ".vf").length());

        // Releasing immediately stays under the 1000 minimum, so the time tip is shown instead of
        // sending.
        longPress();
        touch(MotionEvent.ACTION_UP, 0);
        idle(300);
        assertEquals(tip(R.string.live_video_tips_time), text());

        // Releasing past half the ring sends the take: the start broadcast sits just before the
        // end broadcast, both name the same cover, and at least 15 frames are reported.
        longPress();
        feedUntil(ringAbove(50));
        touch(MotionEvent.ACTION_UP, 0);
        Intent end = sent();
        Intent start = broadcasts().get(broadcasts().size() - 2);
        assertEquals(RecordLiveVideoActivity.ACTION_QZONE_LIVE_RECORD_ANI_START, start.getAction());
        assertEquals(end.getStringExtra("maxvideo.file.cover"), start.getStringExtra("maxvideo.file.cover"));
        assertTrue(end.getIntExtra("maxvideo.frames", 0) >= 15);

        // The close broadcast is handled on the main looper, so idle(0) runs the due tasks before
        // the host is checked for finishing with RESULT_OK and the sent path.
        mHost.sendBroadcast(new Intent(RecordLiveVideoActivity.ACTION_QZONE_LIVE_RECORD_CLOSE));
        idle(0);
        assertTrue(mHost.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mHost).getResultCode());
        assertEquals(end.getStringExtra("maxvideo.file.path"),
                shadowOf(mHost).getResultIntent().getStringExtra("maxvideo.file.path"));
    }

    @Test
    public void maxTimeSendsByItself() throws Exception {
        // Without a release the 2000 maximum ends the take by itself with at least 30 frames, and
        // the host keeps running because no close broadcast is sent.
        longPress();
        Intent end = sent();
        assertTrue(end.getIntExtra("maxvideo.frames", 0) >= 30);
        assertFalse(mHost.isFinishing());
    }

    @Test
    public void backWhileIdleClosesWithOneTeardown() {
        // Logs are cleared first so messages from setUp are not counted; the activity's simple
        // name is the tag, and exactly one doOnDestroy() line must follow a back press.
        ShadowLog.clear();
        mHost.onBackPressed();
        idle(1000);
        assertTrue(mHost.isFinishing());
        int teardowns = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RecordLiveVideoActivity.class.getSimpleName())) {
            if ("doOnDestroy()".equals(item.msg)) {
                teardowns++;
            }
        }
        assertEquals(1, teardowns);
    }

    /** Feeds frames until the fly animation ends; returns its end broadcast, cover written. */
    private Intent sent() throws Exception {
        // Only the newest broadcast is checked, so the start broadcast that comes earlier never
        // ends the wait.
        feedUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<Intent> sent = broadcasts();
                return !sent.isEmpty() && RecordLiveVideoActivity.ACTION_QZONE_LIVE_RECORD_ANI_END
                        .equals(sent.get(sent.size() - 1).getAction());
            }
        });
        // The cover named in the end broadcast must already exist with content when the broadcast
        // is seen.
        Intent end = broadcasts().get(broadcasts().size() - 1);
        assertTrue(new File(end.getStringExtra("maxvideo.file.cover")).length() > 0);
        return end;
    }

    private List<Intent> broadcasts() {
        // The shadow application keeps broadcasts in send order, so the last index is the newest.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /** Recording starts once the long press's animation has run. */
    private void longPress() {
        // The long click must be handled, yet the capture lock is still false until 300 ms of
        // looper time let the press animation finish.
        assertTrue(mButton.performLongClick());
        assertFalse(Lock.CAPTURE_LOCK);
        idle(300);
        assertTrue(Lock.CAPTURE_LOCK);
    }

    private void touch(int action, float y) {
        // The event is at x 10 and the given y with zero times; a negative y lies above the
        // button.
        mButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    private String text() {
        return ((TextView) mHost.findViewById(R.id.live_video_tips)).getText().toString();
    }

    private String tip(int id) {
        return mHost.getString(id);
    }

    private Callable<Boolean> ringAbove(final int percent) {
        return new Callable<Boolean>() {
            public Boolean call() {
                View ring = mHost.findViewById(R.id.live_video_progress);
                // The ring must be visible and its private mProgress strictly above the given
                // percent, so ringAbove(0) waits for the first progress.
                return ring.getVisibility() == View.VISIBLE
                        && (Integer) ReflectionHelpers.getField(ring, "mProgress") > percent;
            }
        };
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The camera in real time: a 640x480 NV21 frame every 20 ms until the condition holds. */
    private void feedUntil(Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is in real time; every round feeds one frame only if the preview
        // camera exists and is previewing, then moves looper time and real time 20 ms each.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowCamera camera = TestHost.camera(mHost.findViewById(R.id.camea_preview));
            if (camera != null && camera.isPreviewing()) {
                camera.invokePreviewCallback(NV21);
            }
            idle(20);
            Thread.sleep(20);
        }
    }
}
