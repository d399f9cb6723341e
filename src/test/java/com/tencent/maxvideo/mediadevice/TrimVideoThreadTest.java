/*
 * Encodes a 45-frame recording by calling EncodeThread.run on the test thread, then has the DAO
 * trim it in trimMode. A start of 1000 ms and a length of 2000 ms must give a 30-frame, two-second
 * mp4 in trimVideoFilesDirPath that begins at the recording's frame 15 and has two seconds of
 * audio. A start of 6000 ms fails with TMM_ERR_ENCODE and leaves only the first trimmed file in
 * that folder, and the DAO returns false for the trim key and for a value that is not a Bundle.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.os.Bundle;

import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.dao.MaxVideoDAO;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.plugin.MaxVideoPlugin;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoThreadTest {

    @Test
    public void daoTrimsTheRangeAndRefusesOtherRequests() throws Exception {
        TestHost.device(false);
        Context context = RuntimeEnvironment.getApplication();
        // At the 15 frames a second implied by 1000 ms landing on frame 15 and 2000 ms holding 30
        // frames, 45 frames last three seconds.
        File dir = TestHost.recording(45, 44100 * 2 * 3);
        // Calling run directly encodes on this thread with a null callback, so the source mp4
        // exists before the trim begins.
        new EncodeThread(context, null, dir.getPath()).run();
        File source = new File(dir, dir.getName() + ".mp4");

        Replies replies = new Replies();
        Bundle param = new Bundle();
        param.putBoolean("trimMode", true);
        param.putString("file_send_path", source.getPath());
        param.putInt("start_time", 1000);
        param.putInt("file_send_duration", 2000);
        param.putParcelable("maxvideo.callback", replies.messenger);
        MaxVideoDAO dao = new MaxVideoDAO(new MaxVideoPlugin(context));
        assertTrue(dao.set("maxvideo.dao.encode", param));
        File trimmed = new File(replies.await(2).getData().getString("maxvideo.file.mp4"));
        assertEquals(new File(GloableValue.trimVideoFilesDirPath), trimmed.getParentFile());

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(trimmed));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        assertEquals(30, meta.getTotalFrames());
        assertEquals(2.0, meta.getTotalDuration(), 0.01);
        // the first frame is the recording's frame 15, grey 40 + 10 * 15
        assertEquals(190, grab.getNativeFrame().getPlaneData(0)[0] + 128, 6);
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(trimmed));
        assertEquals(2.0, demuxer.getAudioTracks().get(0).getMeta().getTotalDuration(), 0.01);

        // a range past the end holds no frame: failed, and no file is left behind
        Replies past = new Replies();
        // 6000 ms starts past the three-second source, so the range holds no frame.
        param.putInt("start_time", 6000);
        param.putInt("file_send_duration", 1000);
        param.putParcelable("maxvideo.callback", past.messenger);
        assertTrue(dao.set("maxvideo.dao.encode", param));
        assertEquals(ErrorCode.TMM_ERR_ENCODE, past.await(3).arg1);
        // The failed trim has removed its output, so only the first trimmed file is left.
        assertEquals(1, trimmed.getParentFile().list().length);

        // The same Bundle under any key other than maxvideo.dao.encode is refused.
        assertFalse(dao.set("maxvideo.dao.trim", param));
        assertFalse(dao.set("maxvideo.dao.encode", "not a bundle"));
    }
}
