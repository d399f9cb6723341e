/*
 * setUp shows the record screen with start 10086, selects watermark page 1, records one segment of
 * about 2.3 s and taps next to reach the preview. The first test toggles play with the record
 * button and picks background music through the chooser's result. It then switches the watermark
 * page and checks the playback position, and submits, checking every result extra and the files on
 * disk. The second test retakes from the preview and expects the recording controls back and the
 * recording directory deleted. The controller is kept so the lifecycle can be driven around the
 * chooser result.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.mediaplay.TMMMediaView;
import com.tencent.maxvideo.plugin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record screen's preview: play, music, watermark switch, retake and next. */
@RunWith(RobolectricTestRunner.class)
public class PreviewSubmitTest {
    private ActivityController<PluginHostActivity> controller;
    private PluginHostActivity host;
    private ShadowCamera camera;

    @Before
    public void setUp() throws Exception {
        TestHost.device(false);
        TestHost.microphone();
        controller = TestHost.show(RecordActivity.class, TestHost.args(10086));
        host = controller.get();
        ((ViewPager) host.findViewById(R.id.watermark)).setCurrentItem(1);
        camera = TestHost.camera(host.findViewById(R.id.camea_preview));
        TestHost.feed(camera, 200);
        // A single 2300 ms hold; the submitted result must report more than 30 frames.
        TestHost.hold(host, camera, 2300);
        // Next leaves recording for the preview. The following 300 ms of fed frames let it start
        // playing.
        host.findViewById(R.id.btn_title_right).performClick();
        TestHost.feed(camera, 300);
    }

    @After
    public void tearDown() {
        TestHost.destroyShown();
    }

    private TMMMediaView player() {
        // Assumes the player is the first child of layout_middle; the cast fails if another view
        // is first.
        return (TMMMediaView) ((ViewGroup) host.findViewById(R.id.layout_middle)).getChildAt(0);
    }

    @Test
    public void playMusicSwitchAndNext() throws Exception {
        assertTrue(player().isPlaying());
        // In the preview, the record button toggles playback: the first tap pauses and the second
        // resumes.
        host.findViewById(R.id.btn_record).performClick();
        assertFalse(player().isPlaying());
        host.findViewById(R.id.btn_record).performClick();
        assertTrue(player().isPlaying());

        final List<MediaPlayer> music = new ArrayList<MediaPlayer>();
        // Every MediaPlayer source reports a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Collects each MediaPlayer created from here on, so the background music player can be
        // found.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(player));
        // In the preview, this entry opens the music chooser, whose intent is checked by class
        // name only.
        host.findViewById(R.id.layout_local_video).performClick();
        Intent picker = shadowOf(host).getNextStartedActivity();
        assertTrue(picker.getComponent().getClassName().endsWith("MusicChooserActivity"));
        // The host is paused and stopped before the result arrives and resumed after, the order in
        // which a real chooser returns.
        controller.pause().stop();
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("music_res", android.R.raw.loaderror).putExtra("music_index", 1));
        controller.start().resume();
        // Exactly one player is created for the chosen music, and it must be playing.
        assertEquals(1, music.size());
        assertTrue(music.get(0).isPlaying());

        // Advances the main looper 500 ms so playback moves past position 3.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue((Integer) ReflectionHelpers.getField(player(), "mPosition") > 3);
        ((ViewPager) host.findViewById(R.id.watermark)).setCurrentItem(2);
        // Switching the watermark page must restart playback near the start, below position 2, and
        // keep it playing.
        assertTrue((Integer) ReflectionHelpers.getField(player(), "mPosition") < 2);
        assertTrue(player().isPlaying());

        // Next in the preview submits: the result is checked after the main looper has run.
        host.findViewById(R.id.btn_title_right).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        String dir = result.getStringExtra("maxvideo.file.path");
        // The music is written into the recording directory as a non-empty bgmusic.m4a.
        assertTrue(new File(dir, "bgmusic.m4a").length() > 0);
        assertTrue(new File(result.getStringExtra("maxvideo.file.cover")).length() > 0);
        // The resource id of the chosen music comes back unchanged.
        assertEquals(android.R.raw.loaderror, result.getIntExtra("maxvideo.bgmusic", 0));
        assertTrue(result.getIntExtra("maxvideo.frames", 0) > 30);
        assertTrue(result.getStringExtra("maxvideo.watermark").endsWith("news20131204"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void retakeGoesBackToRecording() {
        // Read before retaking, because the directory is expected to be gone afterwards.
        String dir = ((RecordActivity) host.getPluginFragment()).mFileDir_clark;
        host.findViewById(R.id.btn_title_left).performClick();
        ShadowLooper.idleMainLooper();
        // After retake, the left button reads cancel again, record is enabled and next is disabled
        // because no segment remains.
        assertEquals(host.getString(R.string.maxvideo_cancel), ((Button) host.findViewById(R.id.btn_title_left)).getText());
        assertTrue(host.findViewById(R.id.btn_record).isEnabled());
        assertFalse(host.findViewById(R.id.btn_title_right).isEnabled());
        assertFalse(new File(dir).exists());
        assertFalse(host.isFinishing());
    }
}
