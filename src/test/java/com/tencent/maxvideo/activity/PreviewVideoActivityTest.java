/*
 * Shows PreviewVideoActivity through the plug-in host with a type and a path. Type 0 plays a
 * recording directory in a TMMSWVideoView that a touch pauses and resumes. After the screen is
 * destroyed, its fragment must be gone from the codec's callback list and the error center must
 * not handle an error. Type 1 plays the start_time to end_time range of a file in a
 * FixedSizeVideoView, pausing and rewinding at the end and staying paused across a stop and start.
 * A missing type or a null path makes the screen toast and finish.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.mediaplay.TMMSWVideoView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.widget.trim.FixedSizeVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the preview screen plays a recording (type 0) or a range of a file (type 1). */
@RunWith(RobolectricTestRunner.class)
public class PreviewVideoActivityTest {
    @After
    public void tearDown() {
        // Destroys every host still shown; the first test also calls this itself before its
        // checks.
        TestHost.destroyShown();
    }

    /**
     * Start value 0 plus the type and path keys; the path may be null to test the missing case.
     */
    private static Bundle args(int type, String path) {
        Bundle args = TestHost.args(0);
        args.putInt("PhotoConst.VIDEO_TYPE", type);
        args.putString("file_send_path", path);
        return args;
    }

    @Test
    public void recordingPlaysAndTapPausesAndResumes() throws Exception {
        TestHost.device(false);
        // 5 video frames and 1000 bytes of silent audio.
        Activity host = TestHost.show(PreviewVideoActivity.class, args(0, TestHost.recording(5, 1000).getPath())).get();
        TMMSWVideoView player = TestHost.child((ViewGroup) host.findViewById(R.id.view_preview), TMMSWVideoView.class);
        assertTrue(player.isPlaying());

        // A lone ACTION_DOWN toggles playback: the first touch pauses and shows the view_play
        // overlay, and the second resumes.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, host.findViewById(R.id.view_play).getVisibility());
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(player.isPlaying());

        // closed, the screen takes no more codec events or errors
        TestHost.destroyShown();
        // The codec's callback list is read by reflection; the destroyed screen's fragment must no
        // longer be in it.
        List<?> callbacks = ReflectionHelpers.getField(RecordManager.get().getAVideoCodec(), "mCallbacks");
        assertFalse(callbacks.contains(((PluginHostActivity) host).getPluginFragment()));
        // With the screen gone, the error center returns false for this error.
        assertFalse(RecordManager.get().getErrorCenter().handleError(this, 1, "error"));
    }

    @Test
    public void trimmedRangePlaysAndRewindsAtItsEnd() throws Exception {
        TestHost.device(false);
        File file = new File(GloableValue.sdcardDirPath, "clip.mp4");
        // An empty file is enough, because preparation is driven by hand through the shadow's
        // listener below.
        new FileOutputStream(file).close();
        Bundle args = args(1, file.getPath());
        // Plays the range from 1000 ms to 3000 ms of a 640×480 video.
        args.putInt("start_time", 1000);
        args.putInt("end_time", 3000);
        args.putInt("video_width", 640);
        args.putInt("video_height", 480);
        ActivityController<PluginHostActivity> controller = TestHost.show(PreviewVideoActivity.class, args);
        Activity host = controller.get();
        FixedSizeVideoView video = TestHost.child((ViewGroup) host.findViewById(R.id.view_preview), FixedSizeVideoView.class);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(file.getPath(), shadow.getVideoPath());

        // Fakes preparation: playback must start at start_time, 1000 ms.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        assertEquals(1000, video.getCurrentPosition());
        // Seeking to end_time and running 200 ms of main-looper time must make the screen pause,
        // rewind to 1000 and show the play overlay.
        video.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(video.isPlaying());
        assertEquals(1000, video.getCurrentPosition());
        assertEquals(View.VISIBLE, host.findViewById(R.id.view_play).getVisibility());

        // paused, the screen is left and shown again: the video is prepared again and stays paused
        controller.pause().stop().start().resume();
        // A second fake preparation after resume must not start playback, because the video was
        // paused when the screen was left.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(video.isPlaying());
    }

    @Test
    public void missingTypeOrPathToastsAndFinishes() throws Exception {
        TestHost.device(false);
        Bundle noType = args(0, TestHost.recording(1, 0).getPath());
        // Only the type is removed; the path points at a real 1-frame recording, so the type alone
        // causes the error.
        noType.remove("PhotoConst.VIDEO_TYPE");
        Activity host = TestHost.show(PreviewVideoActivity.class, noType).get();
        assertEquals("预览视频参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());

        // Clears earlier toasts so the next check sees only the second screen's toast.
        ShadowToast.reset();
        // The type is present but the path is null.
        host = TestHost.show(PreviewVideoActivity.class, args(0, null)).get();
        assertEquals("预览视频参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
    }
}
