/*
 * Re-encodes one time range of an mp4 on its own thread. A FrameGrab decodes from the start
 * second, each frame inside the range is H.264-encoded into one MP4Muxer video track, then a
 * second channel on the same input feeds EncodeThread.copyAudio for the sound of that range.
 * Progress goes out as 0 to 99 while encoding, then 100 and MSG_DONE with the output path. Any
 * exception deletes the partial output and sends MSG_FAILED with the code of the last stage
 * reached.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.VidUtil;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Makes GloableValue.trimVideoFilesDirPath/<new vid>.mp4 of the frames of [startMs, endMs) of an
 * mp4 (re-encoded as H.264) and the sound of that range. Reports like EncodeThread. The compress
 * config's keys are given nowhere, so it is not read.
 */
public class TrimVideoThread extends Thread {
    private static final String TAG = "TrimVideoThread";
    /**
     * A 90 kHz clock for packet times: a frame lasting 1/30 s becomes round(0.0333 * 90000) = 3000
     * ticks.
     */
    private static final int TIMESCALE = 90000;

    private final Messenger mCallback;
    private final String mFile;
    private final int mStartMs;
    private final int mEndMs;

    public TrimVideoThread(Context context, Messenger callback, String file, int startMs, int endMs, Bundle compressConfig) {
        super("TrimVideoThread");
        mCallback = callback;
        mFile = file;
        mStartMs = startMs;
        mEndMs = endMs;
    }

    @Override
    public void run() {
        File dir = new File(GloableValue.trimVideoFilesDirPath);
        dir.mkdirs();
        File out = new File(dir, VidUtil.generateVid() + ".mp4");
        SeekableByteChannel in = null;
        SeekableByteChannel sound = null;
        SeekableByteChannel channel = null;
        // error is moved forward just before each stage, so the catch reports whichever of opening
        // the input, creating the output or encoding threw.
        int error = ErrorCode.TMM_ERR_FILE_OPEN;
        try {
            in = NIOUtils.readableChannel(new File(mFile));
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            error = ErrorCode.TMM_ERR_FILE_CREATE;
            channel = NIOUtils.writableChannel(out);
            error = ErrorCode.TMM_ERR_ENCODE;
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            double start = mStartMs / 1000.0;
            double end = mEndMs / 1000.0;
            // The loop below still drops any frame stamped before start, whatever frame the seek
            // lands on.
            grab.seekToSecondPrecise(start);
            H264Encoder encoder = H264Encoder.createH264Encoder();
            MuxerTrack track = null;
            ByteBuffer buffer = null;
            long pts = 0;
            int percent = -1;
            PictureWithMetadata frame;
            // Stops at the first frame at or past end, or at the end of the stream, so end is
            // exclusive.
            while ((frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < end) {
                // a start past the end leaves the reader where it was
                if (frame.getTimestamp() < start) {
                    continue;
                }
                Picture decoded = frame.getPicture();
                // the decoder's planes as the encoder's colour space
                Picture picture = new Picture(decoded.getWidth(), decoded.getHeight(), decoded.getData(), null,
                        ColorSpace.YUV420J, 0, decoded.getCrop());
                // The track and output buffer are made from the first kept frame, so the track
                // takes that frame's cropped size and every later frame reuses the same buffer.
                if (track == null) {
                    track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                            new Size(picture.getCroppedWidth(), picture.getCroppedHeight()), ColorSpace.YUV420J));
                    buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                }
                // Resets the reused buffer so the encoder writes from position 0.
                buffer.clear();
                VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
                long duration = Math.round(frame.getDuration() * TIMESCALE);
                // The encoded data is cloned because buffer is overwritten by the next frame. pts
                // is the running sum of durations, so the output starts at 0 whatever startMs was.
                track.addFrame(Packet.createPacket(NIOUtils.clone(encoded.getData()), pts, TIMESCALE, duration, 0,
                        encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                pts += duration;
                // With start 2 s and end 6 s, a frame at 5 s gives (5 - 2) * 100 / 4 = 75. The cap
                // at 99 keeps 100 for after finish, and only changed values are sent.
                int now = (int) Math.min(99, Math.max(0, (frame.getTimestamp() - start) * 100 / (end - start)));
                if (now != percent) {
                    percent = now;
                    EncodeThread.report(mCallback, EncodeThread.MSG_PROGRESS, percent, null);
                }
            }
            // An empty range has no track; the IOException is reported with error still
            // TMM_ERR_ENCODE.
            if (track == null) {
                throw new IOException("no frame in [" + mStartMs + ", " + mEndMs + ")");
            }
            // A separate channel has its own read position, independent of the one FrameGrab has
            // moved.
            sound = NIOUtils.readableChannel(new File(mFile));
            EncodeThread.copyAudio(MP4Demuxer.createMP4Demuxer(sound), muxer, start, end);
            // The mp4 is completed before its channel is closed. MSG_DONE is sent only after both
            // succeed.
            muxer.finish();
            channel.close();
            EncodeThread.report(mCallback, EncodeThread.MSG_PROGRESS, 100, null);
            EncodeThread.report(mCallback, EncodeThread.MSG_DONE, 0, out.getPath());
        } catch (Exception e) {
            TCLog.e(TAG, "trim " + mFile + " [" + mStartMs + ", " + mEndMs + ")", e);
            // The output is closed before it is deleted; in and sound are closed in finally on
            // both paths.
            NIOUtils.closeQuietly(channel);
            out.delete();
            EncodeThread.report(mCallback, EncodeThread.MSG_FAILED, error, null);
        } finally {
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(sound);
        }
    }
}
