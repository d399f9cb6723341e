package com.tencent.maxvideo.watermark;

/**
 * One watermark package shown on a pager page: its type (0 none, 1 static, 2 dynamic) and dir.
 */
public class WatermarkInfo {
    public int mType;
    public String mDir;
    public int mYellowFlag;
    public String mBgMusicPath;

    public WatermarkInfo(int type) {
        mType = type;
    }

    /** Packages flagged yellow are for yellow-diamond members and show the yellow mark. */
    public boolean isYellow() {
        // Any non-zero flag counts as yellow.
        return mYellowFlag != 0;
    }

    @Override
    public String toString() {
        // Type and dir joined by a colon.
        return mType + ":" + mDir;
    }
}
