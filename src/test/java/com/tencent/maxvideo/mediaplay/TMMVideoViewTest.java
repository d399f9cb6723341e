/*
 * Checks TMMVideoView with Robolectric's paused main looper. A five-frame recording must play at
 * its frame rate, then stop, show frame 0 again and raise exactly one AVCodec event. A folder
 * whose .vf is deleted must make start report TMM_ERR_VIDEOPLAYER_PLAY to the error listener and
 * leave the view not playing. The test class registers itself as an AVCodec callback, collecting
 * event ids in mEvents, and unregister removes it after each test.
 */
package com.tencent.maxvideo.mediaplay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.util.ImageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The player's rules the preview screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TMMVideoViewTest implements AVCodec.AVCodecCallback {
    private final List<Integer> mEvents = new ArrayList<Integer>();

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback caller, MessageStruct msg) {
        mEvents.add(msg.mId);
    }

    @After
    public void unregister() {
        AVCodec.get().removeCodecCallback(this);
    }

    /** The colour a frame of TestHost.recording draws: luma 40 + 10 * index, grey chroma. */
    private static int grey(int index) {
        int[] argb = new int[4];
        // A 2x2 image is four luma bytes followed by one U and one V byte; U and V at 128 make it
        // grey, and argb[0] is the top-left pixel, whose luma is the one set.
        ImageUtil.yuv2argb(argb, new byte[]{(byte) (40 + 10 * index), 0, 0, 0, (byte) 128, (byte) 128}, 2, 2);
        return argb[0];
    }

    private static int drawn(TMMVideoView view) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The view draws into an 8x8 bitmap, and the pixel at (4, 4) is read from it.
        return bitmap.getPixel(4, 4);
    }

    @Test
    public void playsFramesAtFrameRateThenStopsAndSignalsEndOnce() throws Exception {
        TestHost.device(false);
        File dir = TestHost.recording(5, 20000);
        AVCodec.get().addCodecCallback(this);
        TMMVideoView view = new TMMVideoView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 8, 8);
        view.setVideoPath(dir.getPath());
        view.start();
        // At 15 frames a second a frame lasts about 67 ms, so 140 ms falls in frame 2 (133 to 200
        // ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
        assertEquals(grey(2), drawn(view));

        // Two more seconds runs far past the five frames of about 333 ms, so any repeated end
        // signal would have arrived by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(view.isPlaying());
        assertEquals(grey(0), drawn(view));
        // A single id in the list shows the end was signalled only once.
        assertEquals(Arrays.asList(67108873), mEvents);
    }

    @Test
    public void dirWithoutVfReportsPlayError() throws Exception {
        TestHost.device(false);
        File dir = TestHost.recording(1, 0);
        new File(dir, dir.getName() + ".vf").delete();
        final int[] code = {0};
        TMMVideoView view = new TMMVideoView(RuntimeEnvironment.getApplication());
        view.setOnErrorListener(new TMMVideoView.OnErrorListener() {
            @Override
            public boolean onError(TMMVideoView v, int errCode, String errMsg) {
                code[0] = errCode;
                return false;
            }
        });
        view.setVideoPath(dir.getPath());
        view.start();
        // start reports the error before it returns, so no idling of the looper is needed before
        // checking.
        assertEquals(ErrorCode.TMM_ERR_VIDEOPLAYER_PLAY, code[0]);
        assertFalse(view.isPlaying());
    }
}
