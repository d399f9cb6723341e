/*
 * Builds a cover image for a recording directory. It takes the first .vf file found there and
 * reads one frame as YUV through the native file calls on CoverActivity, in the order open, read
 * frame, close. It converts the frame to ARGB, makes a bitmap, and writes it as a JPEG named after
 * the directory's vid under trimVideoFilesDirPath. The result is the JPEG path, or null if any
 * step before the write fails.
 */
package com.tencent.maxvideo.activity;

import android.graphics.Bitmap;

import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ImageUtil;
import com.tencent.maxvideo.util.VidUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordThumbnailUtils {

    public static final String TAG = "RecordThumbnailUtils";

    /**
     * The index selects the frame. The width and height must match the frame size in the .vf file,
     * because both buffers are sized from them.
     */
    public static String getCover(int index, String sourceDir, int width, int height) {
        // YUV 4:2:0 takes 1.5 bytes per pixel, and ARGB takes one int per pixel. For 480x480 that
        // is 345600 bytes and 230400 ints.
        byte[] mYuvDataBuffer = new byte[width * height * 3 / 2];
        int[] mArgbDataBuffer = new int[width * height];
        //源目录
        File sourceDirFile = new File(sourceDir);
        if (!sourceDirFile.exists() || !sourceDirFile.isDirectory()) {
            String errorMsg = "初始化失败code=4004";
            TCLog.e(TAG, "sourceDirFile error:" + errorMsg);
            return null;
        }

        String[] files = sourceDirFile.list();
        if (files == null) {
            String errorMsg = "初始化失败code=4005";
            TCLog.e(TAG, "sourceDirFile error:" + errorMsg);
            return null;
        }

        //获取原始vf文件
        String vfFilePath = null;
        // Takes the first name ending in .vf in listing order. File.list gives no guaranteed
        // order.
        for (String file : files) {
            if (file.endsWith(".vf")) {
                vfFilePath = sourceDir + File.separator + file;
                break;
            }
        }
        if (vfFilePath == null) {
            String errorMsg = "初始化失败code=4005";
            TCLog.e(TAG, "vfFilePath error:" + errorMsg);
            return null;
        }

        long mFilePtr;
        mFilePtr = CoverActivity.openFile(vfFilePath);
        // A handle of 0 means the native open failed, and nothing needs closing.
        if (mFilePtr == 0) {
            TCLog.e(TAG, "openFile  mFilePtr == 0l");
            return null;
        }

        long start = System.currentTimeMillis();
        boolean ret = CoverActivity.getFrameYuv(mFilePtr, null, index, mYuvDataBuffer, width, height);
        if (ret == false) {
            TCLog.e(TAG, "getFrameYuv()==null. index=" + index);
            CoverActivity.closeFile(mFilePtr);
            return null;
        }

        // The handle is closed on both the failure path and this one before conversion, since
        // later steps use only the buffers.
        CoverActivity.closeFile(mFilePtr);

        ImageUtil.yuv2argb(mArgbDataBuffer, mYuvDataBuffer, width, height);

        Bitmap mSelectBitmap = null;
        // Catches Throwable so that an OutOfMemoryError from a large bitmap also becomes a null
        // result.
        try {
            mSelectBitmap = Bitmap.createBitmap(mArgbDataBuffer, width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            String error = "读取封面失败code=4012";
            TCLog.e(TAG, "createBitmap:" + error, e);
            return null;
        }

        //压缩文件
        String mCoverFilePath = null;
        if (mSelectBitmap != null) {
            // The cover is named from the vid of the source directory plus .jpg. FileOutputStream
            // overwrites any earlier cover with the same name.
            mCoverFilePath = GloableValue.trimVideoFilesDirPath + File.separator +  VidUtil.getVidFromSourceDirFile(sourceDirFile) + ".jpg";
            //写入封面图片
            TCLog.d(TAG, "mCoverFilePath=" + mCoverFilePath);
            File myCaptureFile = new File(mCoverFilePath);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                if (mSelectBitmap != null) {
                    // JPEG at quality 100.
                    mSelectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                }

            } catch (FileNotFoundException e) {
                TCLog.e(TAG, "FileNotFoundException", e);
            } catch (IOException e) {
                TCLog.e(TAG, "IOException", e);
            } finally {
                // Closes the stream in every case, including after a failed write.
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    TCLog.e(TAG, "IOException", e);
                }
            }
        }
        // The timing covers the frame read through the file write, not the directory scan.
        long end = System.currentTimeMillis();
        TCLog.d(TAG, "updateCover() index=" + index + " milliseconds=" + (end - start));
        return mCoverFilePath;
    }
}
