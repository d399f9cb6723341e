/*
 * Opens the trim screen through the plugin entry with a clip path, runs its prepared callback with
 * a 20000 duration and checks playback, the start seek bar, the title and the OK result extras. A
 * second opening checks that cancel returns RESULT_CANCELED.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.MaxVideoEntry;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.plugin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {
    @After
    public void tearDown() {
        TestHost.destroyShown();
    }

    /**
     * The path is never read from disk here; it is only compared with what the screen hands the
     * video view and returns.
     */
    private static final String PATH = "/sdcard/DCIM/clip.mp4";

    @Test
    public void playsChoosesTheStartAndReturnsTheRange() {
        TestHost.device(false);
        PluginHostActivity host = open();
        // The entry class is shown, but the fragment it hosts must be the trim screen.
        assertTrue(host.getPluginFragment() instanceof TrimVideoActivity);
        ShadowVideoView player = shadowOf((VideoView) host.findViewById(R.id.video_view));
        assertEquals(PATH, player.getVideoPath());
        // The shadow video view never prepares by itself, so the test sets the duration and calls
        // the prepared listener; START means the screen started playback from that callback.
        player.setDuration(20000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        SeekBar bar = (SeekBar) host.findViewById(R.id.video_bar);
        // The bar's maximum is the duration minus a 15000 window, so the start can range over
        // 0..5000.
        assertEquals(20000 - 15000, bar.getMax());
        // Example: progress 3000 gives a window of 3000 to 3000 + 15000 = 18000, shown in seconds
        // as 3.0 to 18.0.
        bar.setProgress(3000);
        assertEquals("3.0秒 - 18.0秒", ((TextView) host.findViewById(R.id.title)).getText().toString());
        host.findViewById(R.id.btn_ok).performClick();
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent data = shadowOf(host).getResultIntent();
        // The result carries the path, start 3000, end 18000 and the window length 15000 = end -
        // start.
        assertEquals(PATH, data.getStringExtra("file_send_path"));
        assertEquals(3000, data.getIntExtra("start_time", -1));
        assertEquals(18000, data.getIntExtra("end_time", -1));
        assertEquals(15000, data.getIntExtra("file_send_duration", -1));

        // A second, separately shown host checks the cancel path.
        PluginHostActivity again = open();
        again.findViewById(R.id.btn_cancel).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    private static PluginHostActivity open() {
        Bundle args = TestHost.args(10015);
        args.putString("file_send_path", PATH);
        return TestHost.show(MaxVideoEntry.class, args).get();
    }
}
