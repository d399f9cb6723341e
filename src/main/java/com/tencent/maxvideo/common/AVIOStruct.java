package com.tencent.maxvideo.common;

/**
 * Header of one captured camera frame and the state of the capture block it belongs to.
 */
public class AVIOStruct implements Cloneable {
    public int pBlockIndex;
    public int pFrameIndex;
    /** 0 idle, 1 block starting, 2 capturing, 3 just stopped */
    public int pControlFlag;
    public int pCodec;
    public int vWidth;
    public int vHeight;
    public int vFormat;
    public int vOrientation;
    public int vFPS;
    public int vBitrate;

    /**
     * Frames are written only while a block starts, captures or has just stopped. Flag 0 and any
     * other value skip writing.
     */
    public boolean isWriteFrame() {
        return pControlFlag >= 1 && pControlFlag <= 3;
    }

    @Override
    public Object clone() {
        try {
            // This is a field-by-field copy. Because the class implements Cloneable, the null
            // branch is not taken.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
