/*
 * Runs the encoder end to end under Robolectric in three cases. A 30-frame recording with a
 * watermark and a five-second music file is shown through MaxVideoEntry, and it must give a
 * 480x480 mp4 with the band only on frames 5 to 14 and the music's AAC cut to two seconds. A
 * second recording is started with startEncode and cancelled through the DAO, and a folder with no
 * .vf, started through the DAO, must fail to open. Replies gathers the encoder's messages on the
 * main looper, and each await idles that looper until the wanted reply comes.
 */
package com.tencent.maxvideo.mediadevice;

import android.os.Bundle;
import android.os.Message;

import com.tencent.maxvideo.MaxVideoEntry;
import com.tencent.maxvideo.TestHost;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.dao.MaxVideoDAO;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.plugin.MaxVideoPlugin;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncodeThreadTest {
    @After
    public void tearDown() {
        // Takes down the screen that TestHost.show put up in the test.
        TestHost.destroyShown();
    }


    @Test
    public void encodesWithWatermarkAndSoundThenCancelsAndFails() throws Exception {
        TestHost.device(false);
        File dir = TestHost.recording(30, 44100 * 2);
        // The music runs five seconds, longer than the clip, so the check on the audio length
        // shows it is cut rather than copied whole.
        music(new File(dir, "bgmusic.m4a"), 5);
        WatermarkRecordInfo mark = new WatermarkRecordInfo();
        mark.mType = 1;
        mark.mDir = GloableValue.watermarkFileDirPath + "/news20131204"; // opaque blue band at y >= 400
        // The band covers frames 5 to 14, so frame 10 is inside it and frame 20 is past it.
        mark.mStartIndex = 5;
        mark.mEndIndex = 14;
        FileOutputStream json = new FileOutputStream(new File(dir, "watermark.json"));
        json.write(WatermarkRecordInfo.getJsons4WatermarkRecordInfo(Collections.singletonList(mark)).getBytes("UTF-8"));
        json.close();

        Replies replies = new Replies();
        Bundle args = TestHost.args(12315);
        args.putString("maxvideo.file.path", dir.getPath());
        args.putParcelable("maxvideo.callback", replies.messenger);
        TestHost.show(MaxVideoEntry.class, args);
        // Reply 1 must carry a positive arg1 before reply 2 (done) hands over the mp4 path.
        assertTrue(replies.await(1).arg1 > 0);
        String mp4 = replies.await(2).getData().getString("maxvideo.file.mp4");
        assertEquals(new File(dir, dir.getName() + ".mp4").getPath(), mp4);

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(mp4)));
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        assertEquals(30, meta.getTotalFrames());
        assertEquals(480, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(480, meta.getVideoCodecMeta().getSize().getHeight());
        // frame i is grey 40 + 10 * i; the band's blue has luma 114
        assertEquals(114, luma(grab, 10, 240, 440), 6);
        // The same frame above the band keeps its grey: 40 + 10 * 10 = 140.
        assertEquals(140, luma(grab, 10, 240, 100), 6);
        // Frame 20 is past mEndIndex 14, so there is no band: 40 + 10 * 20 = 240.
        assertEquals(240, luma(grab, 20, 240, 440), 6);
        // the music's AAC in place of the .af, cut to the clip's two seconds
        DemuxerTrackMeta sound = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(mp4))).getAudioTracks().get(0).getMeta();
        assertEquals(Codec.AAC, sound.getCodec());
        assertEquals(2.0, sound.getTotalDuration(), 0.05);

        // startEncode starts one, the DAO's sub action 23333 cancels it
        File second = TestHost.recording(30, 0);
        Replies cancelled = new Replies();
        MaxVideoEntry.startEncode(RuntimeEnvironment.getApplication(), 12315, second.getPath(), cancelled.messenger);
        // Waiting for the first reply means the cancel arrives while the encode is under way.
        cancelled.await(1);
        MaxVideoDAO dao = new MaxVideoDAO(new MaxVideoPlugin(RuntimeEnvironment.getApplication()));
        Bundle cancel = new Bundle();
        cancel.putInt("maxvideo.params", 23333);
        assertTrue(dao.set("maxvideo.dao.encode", cancel));
        assertEquals(ErrorCode.TMM_ERR_CANCEL_ENCODE, cancelled.await(4).arg1);
        // A cancelled encode leaves no mp4 behind.
        assertFalse(new File(second, second.getName() + ".mp4").exists());

        // a dir without .vf, started through the DAO
        File empty = new File(GloableValue.sdcardDirPath, "empty");
        empty.mkdirs();
        Replies failed = new Replies();
        Bundle param = new Bundle();
        param.putString("maxvideo.file.path", empty.getPath());
        param.putParcelable("maxvideo.callback", failed.messenger);
        // set accepts the request and returns true; the missing .vf only shows up later, as reply
        // 3 with TMM_ERR_FILE_OPEN.
        assertTrue(dao.set("maxvideo.dao.encode", param));
        Message failure = failed.await(3);
        assertEquals(ErrorCode.TMM_ERR_FILE_OPEN, failure.arg1);
    }

    /** An m4a of the given seconds of AAC frames (ADTS-framed for the muxer, content made up). */
    private static void music(File file, int seconds) throws Exception {
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
        MuxerTrack track = muxer.addCompressedAudioTrack(Codec.AAC, AudioFormat.MONO_44K_S16_LE);
        // One frame per 1024 samples: 5 * 44100 / 1024 = 215 frames after integer division, about
        // 4.99 s.
        for (int i = 0; i < seconds * 44100 / 1024; i++) {
            ByteBuffer frame = ByteBuffer.allocate(27);
            // Each frame is a 27-byte buffer with the ADTS header written at its start and zeros
            // after it.
            ADTSParser.write(new ADTSParser.Header(2, 1, 1, 1, 4, 27), frame);
            // Setting the position to 27 and then flipping gives position 0 and limit 27, so the
            // packet is the whole 27 bytes however far the header write moved the position.
            frame.position(27);
            frame.flip();
            // The pts is i * 1024 at timescale 44100 with a duration of 1024, so frames follow one
            // another with no gap.
            track.addFrame(Packet.createPacket(frame, i * 1024L, 44100, 1024, i, Packet.FrameType.KEY, null));
        }
        muxer.finish();
        out.close();
    }

    private static int luma(FrameGrab grab, int frame, int x, int y) throws Exception {
        // Plane 0 is luma, indexed row by row for a 480-wide frame; adding 128 turns jcodec's
        // signed samples back into 0 to 255.
        return grab.seekToFramePrecise(frame).getNativeFrame().getPlaneData(0)[y * 480 + x] + 128;
    }
}
