/*
 * Turns a recording's source dir into an MP4. The .vf frames are read one by one, the active
 * watermark overlays are blended onto each, and the frame is converted to a jcodec Picture,
 * encoded with H264Encoder and added to a muxer track. Audio is then taken from bgmusic.m4a, cut
 * to the video's length, or else from the raw <vid>.af PCM. The static sCurrent points at the
 * running encoder so cancelCurrentEncoder can set its volatile flag. That flag is checked before
 * each frame and at the end, and a cancelled run deletes the output. Progress and the outcome go
 * to the Messenger.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.VidUtil;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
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
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes a recording's source dir into <sourceDir>/<vid>.mp4: the .vf frames as H.264 with the
 * recorded watermark ranges drawn on, and the .af sound (or bgmusic.m4a in its place). Reports to
 * the callback: 1 progress (arg1 %), 2 done (data "maxvideo.file.mp4"), 3 failed (arg1 error
 * code), 4 cancelled.
 */
public class EncodeThread extends Thread {
    private static final String TAG = "EncodeThread";

    static final int MSG_PROGRESS = 1;
    static final int MSG_DONE = 2;
    static final int MSG_FAILED = 3;
    static final int MSG_CANCELLED = 4;
    static final String KEY_FILE = "maxvideo.file.mp4";

    /**
     * Only one encoder is tracked, so starting a second one replaces the first as the cancel
     * target.
     */
    private static volatile EncodeThread sCurrent;

    private final Messenger mCallback;
    private final String mSourceDir;
    private volatile boolean mCancelled;

    public EncodeThread(Context context, Messenger callback, String sourceDir) {
        super("EncodeThread");
        mCallback = callback;
        mSourceDir = sourceDir;
    }

    public static void cancelCurrentEncoder() {
        EncodeThread current = sCurrent;
        if (current != null) {
            current.mCancelled = true;
        }
    }

    @Override
    public void run() {
        // Without a .vf the failure is reported before sCurrent is set, so a cancel cannot reach
        // this thread.
        File vf = VfFile.find(mSourceDir);
        if (vf == null) {
            TCLog.e(TAG, "no .vf in " + mSourceDir);
            report(mCallback, MSG_FAILED, ErrorCode.TMM_ERR_FILE_OPEN, null);
            return;
        }
        sCurrent = this;
        String vid = VidUtil.getVidFromSourceDirPath(mSourceDir);
        File out = new File(mSourceDir, vid + ".mp4");
        VfFile video = null;
        SeekableByteChannel channel = null;
        // The error code moves forward as each step succeeds: open, then create, then encode. A
        // failure therefore reports the last step that was reached.
        int error = ErrorCode.TMM_ERR_FILE_OPEN;
        try {
            video = VfFile.open(vf.getPath());
            error = ErrorCode.TMM_ERR_FILE_CREATE;
            channel = NIOUtils.writableChannel(out);
            error = ErrorCode.TMM_ERR_ENCODE;
            if (!encode(video, MP4Muxer.createMP4MuxerToChannel(channel), vid)) {
                // The channel is closed before the partial file is deleted, and a cancel reports
                // MSG_CANCELLED rather than MSG_FAILED.
                channel.close();
                out.delete();
                TCLog.i(TAG, "encode cancelled: " + mSourceDir);
                report(mCallback, MSG_CANCELLED, ErrorCode.TMM_ERR_CANCEL_ENCODE, null);
                return;
            }
            channel.close();
            report(mCallback, MSG_DONE, 0, out.getPath());
        } catch (Exception e) {
            TCLog.e(TAG, "encode " + mSourceDir, e);
            // The channel is closed without throwing, so the delete and the failure report still
            // run.
            NIOUtils.closeQuietly(channel);
            out.delete();
            report(mCallback, MSG_FAILED, error, null);
        } finally {
            if (video != null) {
                video.close();
            }
            // sCurrent is cleared only if it still points here, so a newer encoder's registration
            // is kept.
            if (sCurrent == this) {
                sCurrent = null;
            }
        }
    }

    /** @return false when cancelled */
    private boolean encode(VfFile video, MP4Muxer muxer, String vid) throws IOException {
        int w = video.width;
        int h = video.height;
        int fps = CodecParam.mDstVideoFPS;
        // Frames are numbered from 0, and every index up to getFrameCount is read and encoded.
        int frames = video.getFrameCount();
        List<WatermarkRecordInfo> marks = readWatermarks();
        MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
        // One buffer sized by the encoder's estimate for a single picture is reused, and clear
        // resets it before each frame.
        ByteBuffer buffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        byte[] frame = new byte[video.frameSize];
        int percent = -1;
        for (int i = 0; i < frames; i++) {
            if (mCancelled) {
                return false;
            }
            video.readFrame(i, frame);
            if (marks != null) {
                for (WatermarkRecordInfo mark : marks) {
                    // A mark of type 0 is skipped. The range is inclusive, and the overlay frame
                    // index counts from mStartIndex: a mark spanning 30..44 draws overlay frame 2
                    // on clip frame 32.
                    if (mark.mType != 0 && i >= mark.mStartIndex && i <= mark.mEndIndex) {
                        int[] pixels = AVCodec.getWatermarkPixels(mark.mDir, i - mark.mStartIndex);
                        // An overlay is used only when it has exactly one ARGB value per clip
                        // pixel; anything else is ignored.
                        if (pixels != null && pixels.length == w * h) {
                            blend(pixels, frame, w, h);
                        }
                    }
                }
            }
            toPicture(frame, picture);
            buffer.clear();
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
            // The pts is the frame index in a timescale of fps with a duration of 1. At 15 fps,
            // frame 30 sits at 2.0 s.
            track.addFrame(Packet.createPacket(NIOUtils.clone(encoded.getData()), i, fps, 1, i,
                    encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            // Progress is sent only when the integer percent changes, and percent starts at -1 so
            // 0 is sent first. With 225 frames, i=0 gives 0 and i=2 gives 300/225=1, so there are
            // at most 101 messages.
            if ((i + 1) * 100 / frames != percent) {
                percent = (i + 1) * 100 / frames;
                report(mCallback, MSG_PROGRESS, percent, null);
            }
        }
        File music = new File(mSourceDir, "bgmusic.m4a");
        File sound = new File(mSourceDir, vid + ".af");
        // Background music takes precedence over the recorded sound. It is copied over [0,
        // frames/fps), so 225 frames at 15 fps keep its first 15.0 s.
        if (music.isFile()) {
            SeekableByteChannel in = NIOUtils.readableChannel(music);
            try {
                copyAudio(MP4Demuxer.createMP4Demuxer(in), muxer, 0, frames / (double) fps);
            } finally {
                in.close();
            }
        } else if (sound.length() > 0) {
            // The raw .af bytes become a PCM track at AudioCapture's capture rate. An empty or
            // missing file adds no audio.
            muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(AudioCapture.SAMPLE_RATE)).addSamples(NIOUtils.fetchFromFile(sound));
        }
        muxer.finish();
        // A cancel that arrives during the audio step also counts, even though the muxer has
        // finished.
        return !mCancelled;
    }

    private List<WatermarkRecordInfo> readWatermarks() throws IOException {
        File file = new File(mSourceDir, AVCodec.WATERMARK_FILE);
        // Without the watermark file, null is returned and no overlay is drawn.
        if (!file.isFile()) {
            return null;
        }
        return WatermarkRecordInfo.getWatermarkRecordInfo4Jsons(new String(NIOUtils.toArray(NIOUtils.fetchFromFile(file)), "UTF-8"));
    }

    /** Alpha-blends an ARGB frame of the clip size over an I420 frame (full-range BT.601). */
    static void blend(int[] argb, byte[] frame, int w, int h) {
        // These are the I420 plane offsets. For 480x480, U starts at 230400 and V at
        // 230400+57600=288000.
        int u = w * h;
        int v = u + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                // The unsigned shift gives an alpha of 0..255, and fully transparent pixels leave
                // the frame untouched.
                int a = c >>> 24;
                if (a == 0) {
                    continue;
                }
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // The luma weights sum to 256, so white (255,255,255) gives 256*255>>8=255.
                mix(frame, y * w + x, (77 * r + 150 * g + 29 * b) >> 8, a);
                // Chroma is taken only from the top-left pixel of each 2x2 block, since I420 holds
                // one U and one V value per block.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int ci = (y / 2) * (w / 2) + x / 2;
                    mix(frame, u + ci, ((-43 * r - 85 * g + 128 * b) >> 8) + 128, a);
                    mix(frame, v + ci, ((128 * r - 107 * g - 21 * b) >> 8) + 128, a);
                }
            }
        }
    }

    private static void mix(byte[] frame, int index, int value, int alpha) {
        // This is a linear blend weighted by alpha. A value of 200 over 100 at alpha 128 gives
        // (25600+12700)/255=150.
        frame[index] = (byte) ((value * alpha + (frame[index] & 0xff) * (255 - alpha)) / 255);
    }

    /** jcodec keeps 8-bit samples shifted down by 128. */
    private static void toPicture(byte[] i420, Picture picture) {
        // The Y, U and V planes lie back to back in the frame, and each plane's length in the
        // Picture sets how far the offset advances. Subtracting 128 maps 0..255 to -128..127.
        int offset = 0;
        for (int plane = 0; plane < 3; plane++) {
            byte[] data = picture.getPlaneData(plane);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i420[offset + i] - 128);
            }
            offset += data.length;
        }
    }

    /**
     * Copies the first audio track's packets of [start, end) seconds, shifted to start at 0; PCM
     * is cut to the sample.
     */
    static void copyAudio(MP4Demuxer demuxer, MP4Muxer muxer, double start, double end) throws IOException {
        List<DemuxerTrack> tracks = demuxer.getAudioTracks();
        // A file without an audio track adds no track to the muxer.
        if (tracks.isEmpty()) {
            return;
        }
        DemuxerTrack track = tracks.get(0);
        boolean pcm = track instanceof PCMMP4DemuxerTrack;
        AudioFormat format = track.getMeta().getAudioCodecMeta().getFormat();
        MuxerTrack out = null;
        Packet packet;
        // Reading stops at the first packet that starts at or after end.
        while ((packet = track.nextFrame()) != null && packet.getPtsD() < end) {
            double pts = packet.getPtsD();
            ByteBuffer data = packet.getData();
            if (pcm) {
                // For PCM, from is the number of bytes before start and to is the number of bytes
                // up to end, capped at the packet size. For mono 16-bit at 44100 Hz, a packet at
                // 14.9 s with end 15 keeps 4410 samples, which is 8820 bytes.
                int from = format.framesToBytes((int) (Math.max(0, start - pts) * format.getSampleRate()));
                int to = Math.min(data.remaining(), format.framesToBytes((int) ((end - pts) * format.getSampleRate())));
                if (to <= from) {
                    continue;
                }
                // The limit is set first because both offsets are relative to the original
                // position.
                data.limit(data.position() + to);
                data.position(data.position() + from);
            } else if (pts < start) {
                continue;
            }
            if (out == null) {
                // The output track is created at the first packet that is kept, so a range with no
                // packets adds no track.
                out = pcm ? muxer.addPCMAudioTrack(format) : muxer.addCompressedAudioTrack(track.getMeta().getCodec(), format);
            }
            // The shift is start expressed in the packet's timescale, so the kept audio begins at
            // 0.
            long shift = Math.round(start * packet.getTimescale());
            out.addFrame(Packet.createPacket(data, packet.getPts() - shift, packet.getTimescale(), packet.getDuration(),
                    packet.getFrameNo(), packet.getFrameType(), null));
        }
    }

    static void report(Messenger callback, int what, int arg1, String file) {
        // With no callback, nothing is reported.
        if (callback == null) {
            return;
        }
        Message msg = Message.obtain(null, what, arg1, 0);
        if (file != null) {
            Bundle data = new Bundle();
            data.putString(KEY_FILE, file);
            msg.setData(data);
        }
        try {
            callback.send(msg);
        } catch (RemoteException e) {
            TCLog.e(TAG, "report " + what, e);
        }
    }
}
