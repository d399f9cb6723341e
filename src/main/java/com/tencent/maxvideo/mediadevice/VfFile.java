/*
 * Reads and writes the raw .vf frame file by random access. open validates the header,
 * openForWrite keeps or resets it, and frame i is found by arithmetic on frameSize, so the frame
 * count comes from the file length and is never stored. Instance methods touching the
 * RandomAccessFile are synchronized on the VfFile, so each seek stays paired with the read or
 * write after it. A static table maps long handles to open files for callers that pass numbers
 * instead of objects.
 */
package com.tencent.maxvideo.mediadevice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * A recording's raw video file (.vf): big-endian int width, int height, then I420 frames of
 * width * height * 3 / 2 bytes, frame i at offset 8 + i * frameSize.
 */
public class VfFile {
    /**
     * Two 4-byte ints, width then height.
     */
    public static final int HEADER_SIZE = 8;

    /**
     * Guarded by its own monitor in each handle method. Counting starts at 1 so that 0 can mean
     * failure.
     */
    private static final Map<Long, VfFile> sHandles = new HashMap<Long, VfFile>();
    private static long sNextHandle = 1;

    private final RandomAccessFile mFile;
    public final int width;
    public final int height;
    public final int frameSize;

    private VfFile(RandomAccessFile file, int width, int height) {
        mFile = file;
        this.width = width;
        this.height = height;
        // 640x480 gives 307200 * 3 / 2 = 460800 bytes. Integer division rounds down for odd sizes.
        this.frameSize = width * height * 3 / 2;
    }

    public static VfFile open(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            int width = file.readInt();
            int height = file.readInt();
            // A file shorter than 8 bytes fails earlier in readInt; the catch closes the file in
            // both cases.
            if (width <= 0 || height <= 0) {
                throw new IOException("bad .vf header " + width + "x" + height);
            }
            return new VfFile(file, width, height);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /** Opens for writing; an existing file of the same size is kept, anything else is started anew. */
    public static VfFile openForWrite(File path, int width, int height) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // Short-circuit order matters: readInt runs only when the header exists, and height is
        // read only if width matched.
        boolean keep = file.length() >= HEADER_SIZE && file.readInt() == width && file.readInt() == height;
        if (!keep) {
            // A mismatch truncates the file to a bare header, so the frame count becomes 0.
            file.setLength(0);
            file.seek(0);
            file.writeInt(width);
            file.writeInt(height);
        }
        return new VfFile(file, width, height);
    }

    /** The first .vf file of a recording's source dir, or null. */
    public static File find(String sourceDir) {
        String[] names = sourceDir == null ? null : new File(sourceDir).list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".vf")) {
                    // "First" follows File.list order, which is unspecified.
                    return new File(sourceDir, name);
                }
            }
        }
        return null;
    }

    public synchronized int getFrameCount() throws IOException {
        // A trailing partial frame is ignored: a header plus 2.5 frames of data counts as 2.
        return (int) ((mFile.length() - HEADER_SIZE) / frameSize);
    }

    public synchronized boolean readFrame(int index, byte[] out) throws IOException {
        if (index < 0 || index >= getFrameCount() || out.length < frameSize) {
            return false;
        }
        // The long cast keeps the offset from overflowing int: 5000 frames of 460800 bytes is
        // about 2.3e9.
        mFile.seek(HEADER_SIZE + (long) index * frameSize);
        mFile.readFully(out, 0, frameSize);
        return true;
    }

    public synchronized void writeFrame(int index, byte[] frame) throws IOException {
        mFile.seek(HEADER_SIZE + (long) index * frameSize);
        // Writing past the end grows the file; frame must hold at least frameSize bytes.
        mFile.write(frame, 0, frameSize);
    }

    public synchronized void setFrameCount(int frames) throws IOException {
        // Trims or extends the file to exactly frames whole frames after the header.
        mFile.setLength(HEADER_SIZE + (long) frames * frameSize);
    }

    public synchronized void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads frame index scaled to dstWidth x dstHeight (nearest pixel) into out, as I420. */
    public boolean readFrameScaled(int index, byte[] out, int dstWidth, int dstHeight) throws IOException {
        byte[] src = new byte[frameSize];
        if (!readFrame(index, src) || out.length < dstWidth * dstHeight * 3 / 2) {
            return false;
        }
        scale(src, width, height, out, dstWidth, dstHeight);
        return true;
    }

    /**
     * Nearest-pixel sampling: destination x maps to x * srcW / dstW, so scaling 640 to 320 reads
     * source column 6 for x = 3. The chroma planes are sampled the same way at half width and half
     * height.
     */
    static void scale(byte[] src, int srcW, int srcH, byte[] dst, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int sy = y * srcH / dstH;
            for (int x = 0; x < dstW; x++) {
                dst[y * dstW + x] = src[sy * srcW + x * srcW / dstW];
            }
        }
        int srcCw = srcW / 2, srcCh = srcH / 2, dstCw = dstW / 2, dstCh = dstH / 2;
        // I420 plane starts: U follows the Y plane, and V follows U's quarter-size plane.
        int srcU = srcW * srcH, srcV = srcU + srcCw * srcCh;
        int dstU = dstW * dstH, dstV = dstU + dstCw * dstCh;
        for (int y = 0; y < dstCh; y++) {
            int sy = y * srcCh / dstCh;
            for (int x = 0; x < dstCw; x++) {
                int s = sy * srcCw + x * srcCw / dstCw;
                dst[dstU + y * dstCw + x] = src[srcU + s];
                dst[dstV + y * dstCw + x] = src[srcV + s];
            }
        }
    }

    // Handles for the cover screen's file calls: a non-zero id per open file.

    public static long openHandle(String path) {
        try {
            VfFile file = open(path);
            synchronized (sHandles) {
                // Handles only grow and are never reused after closeHandle.
                long handle = sNextHandle++;
                sHandles.put(handle, file);
                return handle;
            }
        } catch (IOException e) {
            // 0 tells the caller that the file could not be opened.
            return 0;
        }
    }

    public static VfFile fromHandle(long handle) {
        synchronized (sHandles) {
            return sHandles.get(handle);
        }
    }

    public static void closeHandle(long handle) {
        VfFile file;
        synchronized (sHandles) {
            file = sHandles.remove(handle);
        }
        // The file is closed outside the table lock, after its handle is already gone.
        if (file != null) {
            file.close();
        }
    }
}
