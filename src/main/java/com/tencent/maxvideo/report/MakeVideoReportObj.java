package com.tencent.maxvideo.report;

/**
 * One report of a recording session; toString gives the line that is handed to the host.
 */
public class MakeVideoReportObj {
    public long mUin;
    public String mVid;
    public int mErrorCode;
    public String mDetail;
    public int mClipCount;
    public int mDuration;
    public int mCameraFps;

    @Override
    public String toString() {
        // key=value pairs joined by &. A null vid or detail appears as the word null.
        return "uin=" + mUin + "&vid=" + mVid + "&errcode=" + mErrorCode + "&detail=" + mDetail
                + "&clipcount=" + mClipCount + "&duration=" + mDuration + "&camerafps=" + mCameraFps;
    }
}
