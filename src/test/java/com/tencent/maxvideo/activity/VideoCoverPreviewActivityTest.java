/*
 * Tests open the cover preview screen with video type 0, 1 or 2: 0 carries a recording made by
 * TestHost, 1 a clip path with a start and end, and 2 nothing else. With the membership flag off,
 * only the open-membership button shows and the left title button cancels; with it on, set-cover
 * returns the path, a duration and a feed flag. tearDown sets the flag back to false, so a member
 * test cannot leak into the next one.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnovik.app.QzoneApi;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.mediaplay.TMMSWVideoView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.widget.trim.FixedSizeVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the cover preview plays the clip; setting the cover is for members only. */
@RunWith(RobolectricTestRunner.class)
public class VideoCoverPreviewActivityTest {
    @After
    public void tearDown() {
        TestHost.destroyShown();
        QzoneApi.setQzoneYellowVipForTest(false);
    }

    private static Bundle args(int type) {
        Bundle args = TestHost.args(0);
        // The key is the literal string with its dotted prefix, not a constant.
        args.putInt("PhotoConst.VIDEO_TYPE", type);
        return args;
    }

    private static Bundle recordArgs() throws Exception {
        Bundle args = args(0);
        // The frames extra of 45 matches the first argument handed to TestHost.recording.
        args.putString("maxvideo.file.path", TestHost.recording(45, 1000).getPath());
        args.putInt("maxvideo.frames", 45);
        return args;
    }

    @Test
    public void recordingPlaysAndNonMemberCanOnlyGoBack() throws Exception {
        TestHost.device(false);
        Activity host = TestHost.show(VideoCoverPreviewActivity.class, recordArgs()).get();
        // The recording must be playing inside the preview container as soon as the screen opens.
        assertTrue(TestHost.child((ViewGroup) host.findViewById(R.id.view_preview), TMMSWVideoView.class).isPlaying());
        assertEquals(View.VISIBLE, host.findViewById(R.id.qzone_open_vip_button).getVisibility());
        // Set-cover is INVISIBLE for a non-member, which in Android still keeps its layout space.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.set_cover_button).getVisibility());

        host.findViewById(R.id.ivTitleBtnLeft).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        assertTrue(host.isFinishing());
    }

    @Test
    public void memberSetsCoverWithDurationAndFeedFlag() throws Exception {
        TestHost.device(false);
        QzoneApi.setQzoneYellowVipForTest(true);
        Bundle args = recordArgs();
        Activity host = TestHost.show(VideoCoverPreviewActivity.class, args).get();
        assertEquals(View.VISIBLE, host.findViewById(R.id.set_cover_button).getVisibility());

        // The result gives a duration of 3 as a long; hasExtra is checked so an absent feed flag
        // fails there rather than through the true default of getBooleanExtra.
        host.findViewById(R.id.set_cover_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals(args.getString("maxvideo.file.path"), result.getStringExtra("maxvideo.file.path"));
        assertEquals(3L, result.getLongExtra("maxvideo.duration", -1));
        assertTrue(result.hasExtra("isSendFeed"));
        assertFalse(result.getBooleanExtra("isSendFeed", true));
        assertTrue(host.isFinishing());
    }

    @Test
    public void trimShowsItsVideoAndAlbumItsCover() throws Exception {
        TestHost.device(false);
        Bundle trim = args(1);
        // The clip does not exist; only the path handed to the FixedSizeVideoView is checked.
        trim.putString("file_send_path", "/nowhere/clip.mp4");
        trim.putInt("start_time", 0);
        trim.putInt("end_time", 2000);
        Activity host = TestHost.show(VideoCoverPreviewActivity.class, trim).get();
        FixedSizeVideoView video = TestHost.child((ViewGroup) host.findViewById(R.id.view_preview), FixedSizeVideoView.class);
        assertEquals("/nowhere/clip.mp4", shadowOf(video).getVideoPath());

        // Type 2 without file extras shows an ImageView in the preview container.
        host = TestHost.show(VideoCoverPreviewActivity.class, args(2)).get();
        assertNotNull(TestHost.child((ViewGroup) host.findViewById(R.id.view_preview), ImageView.class));
    }
}
