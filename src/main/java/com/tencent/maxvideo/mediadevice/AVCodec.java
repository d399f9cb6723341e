/*
 * Singleton recorder that holds one session at a time. init opens a source dir with a .vf frame
 * file and an .af PCM file, reusing a saved draft's dir when its .vf still exists, and announces
 * it. Frames arrive through copyBuf then handleVideo, and sound through handleAudio. startCapture
 * marks segments by file lengths and frame counts, and removeLastCapture cuts back to the last
 * mark. saveDraft keeps the dir, time, watermark list and segments in LocalConfig for the next
 * init. recordEnd closes the files and reports the frame count, and recordSubmit writes
 * watermark.json. State is guarded by the instance lock, and init, saveDraft and recordEnd send
 * their events after releasing it.
 */
package com.tencent.maxvideo.mediadevice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.tencent.maxvideo.common.AVIOStruct;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.LocalConfig;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.common.SegmentInfo;
import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.VidUtil;
import com.tencent.maxvideo.watermark.WatermarkInfo;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;

import org.jcodec.common.io.NIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The recorder: writes a recording's source dir (frames to {@code <vid>.vf}, sound to
 * {@code <vid>.af}), keeps its segments and draft, draws watermark frames, and sends the events
 * of the recorder and the players to the registered callbacks.
 */
public class AVCodec {
    private static final String TAG = "AVCodec";

    public static final int MSG_ERROR = -1;
    public static final int MSG_PROCESS_END = 5;
    public static final int PROCESS_RECORD_END = 33554434;
    public static final int MSG_RECORD_BEGIN = 33554435;
    public static final int MSG_DRAFT_FOUND = 33554436;
    public static final int PROCESS_DRAFT_SAVED = 33554440;
    public static final int MSG_PLAY_END = 67108873;
    public static final int MSG_WATERMARK_FRAME = 83886083;

    /** the watermark list a recording carries to the encoder */
    public static final String WATERMARK_FILE = "watermark.json";

    private static final String KEY_DRAFT_DIR = "maxvideo.draft.dir";
    private static final String KEY_DRAFT_TIME = "maxvideo.draft.time";
    private static final String KEY_DRAFT_WATERMARK = "maxvideo.draft.watermark";
    private static final String KEY_DRAFT_SEGMENTS = "maxvideo.draft.segments";

    private static AVCodec sInstance;

    /**
     * CopyOnWriteArrayList lets sendEvent iterate over a snapshot while callbacks add or remove
     * themselves.
     */
    private final List<AVCodecCallback> mCallbacks = new CopyOnWriteArrayList<AVCodecCallback>();

    private String mDir;
    private VfFile mVideo;
    private RandomAccessFile mAudio;
    private int mFrames;
    /**
     * I420 bytes of the last written frame, copied into skipped indexes; null while the recording
     * has no frame.
     */
    private byte[] mLastFrame;
    /**
     * Reused by copyBuf and reallocated only when the camera frame size changes.
     */
    private byte[] mCopy;
    private final List<SegmentInfo> mSegments = new ArrayList<SegmentInfo>();
    private List<WatermarkRecordInfo> mWatermarkList;

    /**
     * Decoded watermark frames per package dir. They are loaded once and never evicted, and are
     * guarded by the map's own lock rather than the codec's.
     */
    private final Map<String, List<int[]>> mWatermarkFrames = new HashMap<String, List<int[]>>();

    public static synchronized AVCodec get() {
        if (sInstance == null) {
            sInstance = new AVCodec();
        }
        return sInstance;
    }

    public void addCodecCallback(AVCodecCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCodecCallback(AVCodecCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Sends the event to every callback, each as its own caller. */
    public void sendEvent(MessageStruct msg) {
        for (AVCodecCallback callback : mCallbacks) {
            // Each callback is passed itself as the caller argument, not the codec.
            callback.onAVCodecEvent(callback, msg);
        }
    }

    private void sendError(int code) {
        sendEvent(event(MSG_ERROR, code, 0, null, null));
    }

    // ---- session ----

    /**
     * Starts a recording session: the draft's dir when one is kept (offered to the screen first),
     * else a new source dir.
     */
    public void init() {
        List<MessageStruct> events = new ArrayList<MessageStruct>();
        // Events are gathered under the lock and sent after it, so callbacks never run while init
        // holds the codec's lock.
        synchronized (this) {
            // Files of an earlier session are closed first, so init can be called again without
            // recycle.
            closeFiles();
            mSegments.clear();
            String draftDir = LocalConfig.getString(KEY_DRAFT_DIR);
            // The draft counts only if VfFile.find still finds its frame file; otherwise a new dir
            // named by a fresh vid under the root is used.
            boolean draft = !TextUtils.isEmpty(draftDir) && VfFile.find(draftDir) != null;
            String dir = draft ? draftDir : GloableValue.sdcardDirPath + File.separator + VidUtil.generateVid();
            if (!new File(dir).isDirectory() && !new File(dir).mkdirs()) {
                TCLog.e(TAG, "init() cannot make " + dir);
                events.add(event(MSG_ERROR, ErrorCode.TMM_ERR_INIT_CREATE_DIR, 0, null, null));
            } else if (!openFiles(dir)) {
                events.add(event(MSG_ERROR, ErrorCode.TMM_ERR_INIT_BEGINBATCH, 0, null, null));
            } else {
                if (draft) {
                    // Segments are restored only after the files opened, so they describe the
                    // reopened files.
                    mSegments.addAll(parseSegments(LocalConfig.getString(KEY_DRAFT_SEGMENTS)));
                    // MSG_DRAFT_FOUND carries the draft time in ms as param0, the watermark JSON
                    // as obj0 and the raw segment string as obj1. It goes out before
                    // MSG_RECORD_BEGIN, whose obj0 is the dir.
                    events.add(event(MSG_DRAFT_FOUND, LocalConfig.getInt(KEY_DRAFT_TIME, 0), 0,
                            LocalConfig.getString(KEY_DRAFT_WATERMARK), LocalConfig.getString(KEY_DRAFT_SEGMENTS)));
                }
                events.add(event(MSG_RECORD_BEGIN, 0, 0, dir, null));
            }
        }
        for (MessageStruct msg : events) {
            sendEvent(msg);
        }
    }

    private static MessageStruct event(int id, int param0, int param1, Object obj0, Object obj1) {
        MessageStruct msg = new MessageStruct(id);
        msg.mParam0 = param0;
        msg.mParam1 = param1;
        msg.mObj0 = obj0;
        msg.mObj1 = obj1;
        return msg;
    }

    private boolean openFiles(String dir) {
        // Both file names come from the vid taken from the dir path, as in <dir>/<vid>.vf and
        // <dir>/<vid>.af.
        String vid = VidUtil.getVidFromSourceDirPath(dir);
        try {
            mVideo = VfFile.openForWrite(new File(dir, vid + ".vf"), CodecParam.mDstVideoWidth, CodecParam.mDstVideoHeight);
            mAudio = new RandomAccessFile(new File(dir, vid + ".af"), "rw");
            // mFrames and the fill frame follow the frame count the opened .vf reports, so a
            // reopened draft continues after its last frame.
            loadLastFrame(mVideo.getFrameCount());
            mDir = dir;
            return true;
        } catch (IOException e) {
            TCLog.e(TAG, "openFiles " + dir, e);
            // After a failure both files are null, so frame, sound and segment calls are ignored
            // until a later init succeeds.
            closeFiles();
            return false;
        }
    }

    private void closeFiles() {
        if (mVideo != null) {
            mVideo.close();
            mVideo = null;
        }
        if (mAudio != null) {
            try {
                mAudio.close();
            } catch (IOException e) {
                TCLog.w(TAG, "close audio", e);
            }
            mAudio = null;
        }
    }

    /** A new segment begins at what is recorded now. */
    public synchronized void startCapture() {
        if (mVideo == null) {
            return;
        }
        SegmentInfo segment = new SegmentInfo();
        try {
            // If reading the length fails, audiolen stays 0.
            segment.audiolen = (int) mAudio.length();
        } catch (IOException e) {
            TCLog.w(TAG, "startCapture", e);
        }
        segment.frameCount = mFrames;
        // The .vf holds a fixed header, then frames of equal size, so a segment starting after 10
        // frames begins at HEADER_SIZE + 10 * frameSize bytes.
        segment.videolen = VfFile.HEADER_SIZE + mFrames * mVideo.frameSize;
        segment.duration = TCTimer.getTime4Cnt(mFrames);
        mSegments.add(segment);
    }

    public synchronized void stopCapture() {
        TCLog.d(TAG, "stopCapture() frames=" + mFrames + " segments=" + mSegments.size());
    }

    /** Cuts the files back to where the last segment began. */
    public synchronized void removeLastCapture() {
        // With no segment or no open session there is nothing to cut back.
        if (mSegments.isEmpty() || mVideo == null) {
            return;
        }
        SegmentInfo last = mSegments.remove(mSegments.size() - 1);
        try {
            // Suppose segments began at frames 0 and 40 and 70 frames exist. Removing the last one
            // sets the count to 40, truncates the sound and moves its write position there, and
            // makes frame 39 the new fill frame.
            mVideo.setFrameCount(last.frameCount);
            mAudio.setLength(last.audiolen);
            mAudio.seek(last.audiolen);
            loadLastFrame(last.frameCount);
        } catch (IOException e) {
            TCLog.e(TAG, "removeLastCapture", e);
        }
    }

    /** The recording now ends after that many frames; the last of them repeats over gaps. */
    private void loadLastFrame(int frames) throws IOException {
        mFrames = frames;
        mLastFrame = null;
        if (frames > 0) {
            // The fill frame is read back from the file at index frames - 1.
            mLastFrame = new byte[mVideo.frameSize];
            mVideo.readFrame(frames - 1, mLastFrame);
        }
    }

    /** Empties the recording and forgets the draft; the session dir stays in use. */
    public synchronized void retake() {
        // The session's dir and open files stay; only their contents are emptied below.
        mSegments.clear();
        mWatermarkList = null;
        forgetDraft();
        if (mVideo == null) {
            return;
        }
        try {
            mVideo.setFrameCount(0);
            mAudio.setLength(0);
            mAudio.seek(0);
        } catch (IOException e) {
            TCLog.e(TAG, "retake", e);
        }
        mFrames = 0;
        mLastFrame = null;
    }

    public void saveDraft() {
        synchronized (this) {
            if (mDir != null) {
                LocalConfig.putString(KEY_DRAFT_DIR, mDir);
                // The saved time is that of the last frame's index, floored at 0, so an empty
                // recording saves the time for index 0.
                LocalConfig.putInt(KEY_DRAFT_TIME, TCTimer.getTime4Cnt(Math.max(mFrames - 1, 0)));
                LocalConfig.putString(KEY_DRAFT_WATERMARK, WatermarkRecordInfo.getJsons4WatermarkRecordInfo(mWatermarkList));
                StringBuilder segments = new StringBuilder();
                for (SegmentInfo s : mSegments) {
                    // Each segment is written as four comma-separated ints followed by '|'. For
                    // example, audiolen 0, videolen 100, frameCount 0, duration 0 gives
                    // "0,100,0,0|", the form parseSegments reads.
                    segments.append(s.audiolen).append(',').append(s.videolen).append(',')
                            .append(s.frameCount).append(',').append(s.duration).append('|');
                }
                LocalConfig.putString(KEY_DRAFT_SEGMENTS, segments.toString());
            } else {
                TCLog.w(TAG, "saveDraft() without a recording");
            }
        }
        // The draft-saved event is sent even when no recording existed.
        sendEvent(event(MSG_PROCESS_END, PROCESS_DRAFT_SAVED, 0, null, null));
    }

    /** Removes the draft and the recording's dir. */
    public void deleteDraft() {
        synchronized (this) {
            String draftDir = LocalConfig.getString(KEY_DRAFT_DIR);
            forgetDraft();
            closeFiles();
            // The current dir and the draft dir may be the same. deleteDir removes only the files
            // directly inside, so a non-empty subdirectory keeps both itself and its parent.
            deleteDir(mDir);
            deleteDir(draftDir);
            mDir = null;
            mSegments.clear();
            mFrames = 0;
            mLastFrame = null;
        }
    }

    private static void forgetDraft() {
        // Putting a null string removes the key, so init's isEmpty check sees no draft.
        LocalConfig.putString(KEY_DRAFT_DIR, null);
        LocalConfig.putString(KEY_DRAFT_SEGMENTS, null);
        LocalConfig.putString(KEY_DRAFT_WATERMARK, null);
        LocalConfig.putInt(KEY_DRAFT_TIME, 0);
    }

    private static void deleteDir(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (dir != null) {
            new File(dir).delete();
        }
    }

    /** Ends the recording; the screen gets the frame count. */
    public void recordEnd(String param) {
        int frames;
        synchronized (this) {
            TCLog.i(TAG, "recordEnd(" + param + ") frames=" + mFrames);
            // closeFiles leaves mDir and mFrames in place, so the end event can report them and
            // recordSubmit can still write into the dir.
            closeFiles();
            frames = mFrames;
        }
        // The event carries PROCESS_RECORD_END as param0, the frame count as param1, the dir as
        // obj0 and the caller's param as obj1.
        sendEvent(event(MSG_PROCESS_END, PROCESS_RECORD_END, frames, mDir, param));
    }

    /** Hands the recording on: its watermark list goes into its dir for the encoder. */
    public synchronized void recordSubmit() {
        if (mDir == null) {
            return;
        }
        // Submitting drops the draft, so the next init starts a new dir.
        forgetDraft();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(mDir, WATERMARK_FILE));
            out.write(WatermarkRecordInfo.getJsons4WatermarkRecordInfo(mWatermarkList).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            TCLog.e(TAG, "recordSubmit", e);
            sendError(ErrorCode.TMM_ERR_FILE_WRITE);
            // Reached when opening, writing or closing fails; out is still null if the open itself
            // failed.
            NIOUtils.closeQuietly(out);
        }
    }

    public synchronized void updateWatermarkList(List<WatermarkRecordInfo> list) {
        // Copied, so later changes to the caller's list do not alter what saveDraft or
        // recordSubmit writes.
        mWatermarkList = list == null ? null : new ArrayList<WatermarkRecordInfo>(list);
    }

    /** Closes what is open; the next init starts a new session. */
    public synchronized void recycle() {
        closeFiles();
        mDir = null;
        mSegments.clear();
        mWatermarkList = null;
        mFrames = 0;
        mLastFrame = null;
        // The watermark frame cache is kept across sessions.
        mCopy = null;
    }

    private static List<SegmentInfo> parseSegments(String source) {
        List<SegmentInfo> list = new ArrayList<SegmentInfo>();
        if (!TextUtils.isEmpty(source)) {
            // split drops the trailing empty piece after the last '|'. Entries with fewer than
            // four fields are skipped, and a non-numeric field throws NumberFormatException, which
            // init does not catch.
            for (String segment : source.split("\\|")) {
                String[] fields = segment.split(",");
                if (fields.length >= 4) {
                    SegmentInfo info = new SegmentInfo();
                    info.audiolen = Integer.parseInt(fields[0]);
                    info.videolen = Integer.parseInt(fields[1]);
                    info.frameCount = Integer.parseInt(fields[2]);
                    info.duration = Integer.parseInt(fields[3]);
                    list.add(info);
                }
            }
        }
        return list;
    }

    // ---- frames and sound ----

    /** Keeps a copy of the camera frame so that the next handleVideo works on stable data. */
    public synchronized void copyBuf(byte[] buf, AVIOStruct frame) {
        if (buf == null) {
            return;
        }
        if (mCopy == null || mCopy.length != buf.length) {
            mCopy = new byte[buf.length];
        }
        System.arraycopy(buf, 0, mCopy, 0, buf.length);
    }

    /**
     * Writes the camera frame at frame.pFrameIndex: centre-cropped to a square, turned by
     * frame.vOrientation and scaled to the clip size. Indexes skipped since the last write repeat
     * the last frame.
     */
    public synchronized void handleVideo(byte[] buf, AVIOStruct frame, boolean isLast) {
        // The copy is used whenever its length matches, so the frame written is whatever copyBuf
        // last stored.
        byte[] src = mCopy != null && buf != null && mCopy.length == buf.length ? mCopy : buf;
        if (mVideo == null || src == null || frame == null) {
            return;
        }
        // toI420 understands only these two layouts.
        if (frame.vFormat != ImageFormat.NV21 && frame.vFormat != ImageFormat.YV12) {
            TCLog.e(TAG, "handleVideo() unsupported format " + frame.vFormat);
            return;
        }
        // A new array is made for each frame, because it becomes the fill frame and must not be
        // overwritten.
        byte[] dst = new byte[mVideo.frameSize];
        toI420(src, frame.vWidth, frame.vHeight, frame.vFormat, frame.vOrientation, dst, mVideo.width, mVideo.height);
        int index = frame.pFrameIndex;
        try {
            // With mFrames 5 and index 8, indexes 5 to 7 get the previous frame and 8 gets the new
            // one. With no earlier frame, the new one fills the gap. An index below mFrames
            // overwrites that frame and leaves the count unchanged.
            for (int i = mFrames; i < index; i++) {
                mVideo.writeFrame(i, mLastFrame != null ? mLastFrame : dst);
            }
            mVideo.writeFrame(index, dst);
            mFrames = Math.max(mFrames, index + 1);
            mLastFrame = dst;
        } catch (IOException e) {
            TCLog.e(TAG, "handleVideo", e);
            sendError(ErrorCode.TMM_ERR_FILE_WRITE);
        }
    }

    /** Appends 16-bit mono PCM to the recording's sound. */
    public synchronized void handleAudio(byte[] data, int length) {
        if (mAudio == null || length <= 0) {
            return;
        }
        try {
            // Each write seeks to the end, because removeLastCapture and retake move the position
            // and appends must follow the current length.
            mAudio.seek(mAudio.length());
            mAudio.write(data, 0, length);
        } catch (IOException e) {
            TCLog.e(TAG, "handleAudio", e);
        }
    }

    static void toI420(byte[] src, int w, int h, int format, int orientation, byte[] dst, int dstW, int dstH) {
        // The source is centre-cropped to a square: 640x480 gives side 480, x0 80 and y0 0.
        int side = Math.min(w, h);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        int frameSize = w * h;
        int dstU = dstW * dstH;
        // The I420 output has a Y plane, then a quarter-size U plane, then V. For a 480x480 clip,
        // U starts at 230400 and V at 288000.
        int dstV = dstU + dstU / 4;
        int[] pos = new int[2];
        for (int y = 0; y < dstH; y++) {
            for (int x = 0; x < dstW; x++) {
                // Nearest-neighbour scaling maps an output pixel to square point (x*side/dstW,
                // y*side/dstH), and source() then applies the rotation.
                source(x * side / dstW, y * side / dstH, side, orientation, pos);
                int col = x0 + pos[0];
                int row = y0 + pos[1];
                dst[y * dstW + x] = src[row * w + col];
                // Chroma is sampled once per 2x2 block, at even x and y.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (dstW / 2) + x / 2;
                    if (format == ImageFormat.NV21) {
                        // NV21 follows the Y plane with interleaved V,U byte pairs, one pair per
                        // 2x2 block, in rows w bytes wide.
                        int vu = frameSize + (row / 2) * w + (col / 2) * 2;
                        dst[dstV + c] = src[vu];
                        dst[dstU + c] = src[vu + 1];
                    } else {
                        // YV12 follows the Y plane with a full V plane and then a U plane, each
                        // with rows w/2 wide.
                        int chroma = (row / 2) * (w / 2) + col / 2;
                        dst[dstV + c] = src[frameSize + chroma];
                        dst[dstU + c] = src[frameSize + frameSize / 4 + chroma];
                    }
                }
            }
        }
    }

    /** Where point (u, v) of the square turned clockwise by the orientation comes from. */
    private static void source(int u, int v, int side, int orientation, int[] pos) {
        // The angle is normalised into 0 to 359, so -90 becomes 270. An angle that is not a
        // multiple of 90 falls to the unrotated default.
        switch ((orientation % 360 + 360) % 360) {
            case 90:
                // With side 4, output (0,0) reads source (0,3), so the source's bottom-left corner
                // lands top-left, which is a clockwise turn.
                pos[0] = v;
                pos[1] = side - 1 - u;
                break;
            case 180:
                pos[0] = side - 1 - u;
                pos[1] = side - 1 - v;
                break;
            case 270:
                pos[0] = side - 1 - v;
                pos[1] = u;
                break;
            default:
                pos[0] = u;
                pos[1] = v;
                break;
        }
    }

    // ---- watermarks ----

    /** Sends the watermark's frame for the index, drawn over a transparent clip-sized image. */
    public void getWatermarkFrame(WatermarkInfo info, int index) {
        // Without a package dir nothing is sent, not even an error.
        if (info == null || TextUtils.isEmpty(info.mDir)) {
            return;
        }
        int[] pixels = getWatermarkPixels(info.mDir, index);
        if (pixels == null) {
            sendError(ErrorCode.TMM_ERR_MATERIAL_IMAGE_NOT_FOUND);
            return;
        }
        // param0 is the index, obj0 the ARGB pixels and obj1 the dir. The array is the cached one,
        // so changes to it show in later frames.
        sendEvent(event(MSG_WATERMARK_FRAME, index, 0, pixels, info.mDir));
    }

    /**
     * The package's images (PNG files of its dir, by name) are its frames, index modulo their
     * count. Returns the clip-sized ARGB frame, or null when the package has no image.
     */
    public static int[] getWatermarkPixels(String dir, int index) {
        AVCodec codec = get();
        List<int[]> frames;
        // Loading happens under the map's lock, so each dir is decoded once, but other dirs wait
        // meanwhile. A dir with no images caches an empty list and keeps returning null.
        synchronized (codec.mWatermarkFrames) {
            frames = codec.mWatermarkFrames.get(dir);
            if (frames == null) {
                frames = loadWatermarkFrames(dir);
                codec.mWatermarkFrames.put(dir, frames);
            }
        }
        // With 5 images, index 12 gives image 2 and index -3 gives image 3.
        return frames.isEmpty() ? null : frames.get(Math.abs(index) % frames.size());
    }

    private static List<int[]> loadWatermarkFrames(String dir) {
        List<int[]> frames = new ArrayList<int[]>();
        String[] names = new File(dir).list();
        if (names == null) {
            return frames;
        }
        // Lexical order fixes the frame order, so "10.png" comes before "2.png".
        Arrays.sort(names);
        int width = CodecParam.mDstVideoWidth;
        int height = CodecParam.mDstVideoHeight;
        for (String name : names) {
            // The suffix match ignores case, and files that fail to decode are skipped.
            if (!name.toLowerCase().endsWith(".png")) {
                continue;
            }
            Bitmap image = BitmapFactory.decodeFile(dir + File.separator + name);
            if (image == null) {
                continue;
            }
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Each image is stretched to fill the clip size, ignoring its aspect ratio, with
            // bitmap filtering.
            new Canvas(frame).drawBitmap(image, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            frames.add(pixels);
            image.recycle();
            frame.recycle();
        }
        return frames;
    }

    public interface AVCodecCallback {
        void onAVCodecEvent(AVCodecCallback caller, MessageStruct msg);
    }
}
