package com.tencent.maxvideo.common;

/**
 * One recorded segment: file lengths and frame count at its start, and the recorded time (ms)
 * before it.
 */
public class SegmentInfo {
    public int audiolen;
    /**
     * This is the byte offset in the frame file where the segment's first frame goes.
     */
    public int videolen;
    public int frameCount;
    /**
     * This is TCTimer.getTime4Cnt of the frame count at the segment's start.
     */
    public int duration;
}
