/*
 * Lets the user pick a cover frame from a recorded video stored as a .vf file inside a source
 * directory. onCreate checks the arguments, opens the file through the static VfFile wrappers,
 * reads the frame count and allocates reusable YUV and ARGB buffers; each failed check reports an
 * error code, shows a toast and finishes. onCreateView builds a strip of evenly spaced background
 * thumbnails and shows frame 0 as the cover. Dragging the thumb along the strip maps its position
 * to a frame index and redraws the cover. The OK button writes the chosen frame as a JPEG and
 * returns its path, and onDestroy releases the handle and bitmaps.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.mediadevice.VfFile;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.report.MakeVideoReportObj;
import com.tencent.maxvideo.report.MakeVideoReporter;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ImageUtil;
import com.tencent.maxvideo.util.ScreenUtil;
import com.tencent.maxvideo.util.VidUtil;

import org.jcodec.common.io.NIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves as the click listener for the OK and cancel buttons registered in onCreateView.
 */
public class CoverActivity extends MaxVideoFragment implements View.OnClickListener {

    public static final String TAG = CoverActivity.class.getSimpleName();


    /**
     * 背景帧数量
     */

    public static final int BG_FRAME_COUNT = 10;

    /**
     * 背景区域，背景帧组成的一整排，两边都有边距，产生一边缩进
     */
    public static final int BG_AREA_MARGIN = ScreenUtil.dip2px(13);

    /**
     * 拇指与背景的边距
     */
    public static final int THUMB_AREA_MARGIN = ScreenUtil.dip2px(5);


    /**
     * 额外增加的尺寸，用于背景帧和拇指的大小
     */
    public static final int EXTRA_HEIGHT = ScreenUtil.dip2px(6);


    /**
     * 视频宽度
     */
    int mVideoWidth;

    /**
     * 视频高度
     */
    int mVideoHeight;

    /**
     * vf文件目录
     */
    String mSourceDir;
    /**
     * JPEG target built in onCreate from the cover directory and the vid of the source directory;
     * it is still null if onCreate aborted before that step, and onClick checks for that.
     */
    String mCoverFilePath;

    /**
     * -1 means no uin was found; it is read from the arguments first, then from the saved state
     * under the key mUin.
     */
    long mUin;

    /**
     * 里面的所有native方法所须的对象地址
     */
    long mFilePtr;

    /**
     * 封面图片的自定义view
     */
    ImageView mIvCover;

    /**
     * 背景自定义view
     */
    ImageView[] mIvBackgroundFrames = new ImageView[BG_FRAME_COUNT];

    /**
     * 拇指的自定义view，位于rl_thumb_area中
     */
    ImageView mIvThumb;

    /**
     * 背景图的Bitmap
     */
    Bitmap[] mBackgroundBitmaps = new Bitmap[BG_FRAME_COUNT];

    /**
     * 封面图片的Bitmap
     */
    Bitmap mSelectBitmap;

    /**
     * 当前选择的封面图片是哪一帧的
     */
    int mSelectBitmapIndex;

    /**
     * 总帧数
     */
    int mVfRealFrameCount;

    /**
     * 最大的封面帧索引值，必须是  mVfRealFrameCount - 1。
     */
    int mMaxVideoFrameIndex;

    /**
     * 分配好的yuv内存，用来重复利用
     */
    byte[] mYuvDataBuffer;

    /**
     * 分配好的argb内存，用来重复利用
     */
    int[] mArgbDataBuffer;

    /**
     * 背景帧的宽度，根据背景帧区域的宽度
     */
    int mBgWidth;

    /**
     * 拇指的宽度，根据背景帧的宽度计算得出
     */
    int mThumbWidth;

    /**
     * 用户是否对封面做了修改
     */
    boolean mChange = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TCLog.d(TAG, "onCreate()");

        Bundle args = getArguments();
        // A zero width or height, or a missing directory argument, fails with 4003 before any file
        // access.
        mVideoWidth = args.getInt("maxvideo.width", 0);
        mVideoHeight = args.getInt("maxvideo.height", 0);
        mSourceDir = args.getString("maxvideo.file.vf");

        if ((mVideoWidth == 0) || (mVideoHeight == 0) || (mSourceDir == null)) {
            String errorString = "初始化失败code=4003";
            String errorMessage = errorString + " mVideoWidth=" + mVideoWidth + " mVideoHeight=" + mVideoHeight + " vfFileDir=" + mSourceDir;

            abort(4003, errorMessage, errorString);
            return;
        }
        File vfFilePathFile = new File(mSourceDir);
        if ((!vfFilePathFile.exists()) || (!vfFilePathFile.isDirectory())) {
            String errorString = "初始化失败code=4004";
            abort(4004, errorString + " mSourceDir=" + mSourceDir, errorString);
            return;
        }
        // list() gives null when the directory cannot be read; that case reports the same code
        // 4005 as a directory with no .vf file.
        String[] fileList = vfFilePathFile.list();
        if(fileList == null){
            String errorString = "初始化失败code=4005";
            abort(4005, errorString + " mSourceDir=" + mSourceDir, errorString);
            return;
        }
        String vfFilePath = null;
        // The first entry found whose name ends in .vf is taken and the rest are ignored.
        for (String fileName : fileList) {
            if (fileName.endsWith(".vf")) {
                vfFilePath = mSourceDir + File.separator + fileName;
                break;
            }
        }
        if (vfFilePath == null) {
            String errorString = "初始化失败code=4005";
            abort(4005, errorString + " mSourceDir=" + mSourceDir, errorString);
            return;
        }

        mCoverFilePath = GloableValue.coverFilesDirPath + File.separator + VidUtil.getVidFromSourceDirFile(vfFilePathFile) + ".jpg";
        mUin = args.getLong("maxvideo.uin", -1);
        // The saved state is consulted only when the arguments carry no uin.
        if (mUin == -1 && savedInstanceState != null) {
            mUin = savedInstanceState.getLong("mUin", -1);
        }
        if (mUin == -1) {
            String errorString = "初始化失败code=4002";
            abort(4002, errorString, errorString);
            return;
        }
        // GloableValue.init must succeed for this uin before the video file is opened.
        if (!GloableValue.init(mUin)) {
            String errorString = "初始化失败code=4001";
            abort(4001, errorString, errorString);
            return;
        }

        // A zero handle means the open failed; updateCover, initBackgoundFrame and onDestroy all
        // check mFilePtr against zero before using it.
        mFilePtr = openFile(vfFilePath);
        if (mFilePtr == 0l) {
            String errorString = "打开文件失败code=4006";
            abort(4006, errorString + " vfFilePath=" + vfFilePath, errorString);
            return;
        }
        mVfRealFrameCount = getVfFrameCount(mFilePtr);
        if (mVfRealFrameCount <= 0) {
            String errorString = "vf文件出错code=4007";
            abort(4007, errorString + " getVfFrameCount()=" + mVfRealFrameCount, errorString);
            return;
        }
        // Frame indices run from 0 to mVfRealFrameCount - 1, so a file with 91 frames gives a
        // maximum index of 90.
        mMaxVideoFrameIndex = mVfRealFrameCount - 1;
        // A YUV 4:2:0 frame needs width * height * 3 / 2 bytes, e.g. 640x480 gives 460800 bytes;
        // the ARGB buffer holds one int per pixel. Both are sized for full resolution and reused
        // for every read, including the smaller background frames.
        mYuvDataBuffer = new byte[mVideoWidth * mVideoHeight * 3 / 2];
        mArgbDataBuffer = new int[mVideoWidth * mVideoHeight];
    }

    /**
     * Builds and sends an error report, logs the detail, toasts the short text and finishes. A vid
     * is generated when none can be derived from mSourceDir. Aborts raised before the uin is read
     * report mUin as its default 0. Callers return right after calling this, because finish() does
     * not stop the current method.
     */
    private void abort(int reportErrorCode, String reportMsg, String toastMsg) {
        MakeVideoReportObj makeVideoReportObj = new MakeVideoReportObj();
        makeVideoReportObj.mErrorCode = reportErrorCode;
        makeVideoReportObj.mDetail = reportMsg;
        makeVideoReportObj.mUin = mUin;
        makeVideoReportObj.mVid = VidUtil.getVidFromSourceDirPath(mSourceDir);
        if (TextUtils.isEmpty(makeVideoReportObj.mVid)) {
            makeVideoReportObj.mVid = VidUtil.generateVid();
        }
        MakeVideoReporter.report(makeVideoReportObj.toString());

        TCLog.e(TAG, reportMsg);
        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
        finish();
    }

    /* View中所有对象的初始化*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(inflater, R.layout.maxvideo_activity_cover);
        LinearLayout nav = (LinearLayout) findViewById(R.id.ll_nav);
        nav.findViewById(R.id.btn_ok).setOnClickListener(this);
        nav.findViewById(R.id.btn_cancel).setOnClickListener(this);

        mIvCover = (ImageView) findViewById(R.id.iv_cover);
        FrameLayout fl_thumb_area = (FrameLayout) findViewById(R.id.fl_thumb_area);
        RelativeLayout rl_thumb_area = (RelativeLayout) fl_thumb_area.findViewById(R.id.rl_thumb_area);
        rl_thumb_area.setOnTouchListener(mThumbAreaOnTouchListener);

        mIvThumb = (ImageView) rl_thumb_area.findViewById(R.id.iv_thumb);
        LinearLayout ll_thumb_background = (LinearLayout) fl_thumb_area.findViewById(R.id.ll_thumb_background);

        // Each background frame gets an equal share of the screen width after the two side margins
        // are removed.
        mBgWidth = (ScreenUtil.SCREEN_WIDTH - BG_AREA_MARGIN * 2) / BG_FRAME_COUNT;
        // 整除剩下的像素分摊到部分背景帧上，每隔inter个帧加宽1像素
        int off = ScreenUtil.SCREEN_WIDTH - BG_AREA_MARGIN * 2 - mBgWidth * BG_FRAME_COUNT;
        // Example: a 1080 px screen with a 39 px margin gives mBgWidth = (1080 - 78) / 10 = 100
        // and off = 2, so inter = 5 and frames 0 and 5 each get one extra pixel. off is a
        // remainder of division by BG_FRAME_COUNT, so it stays below 10 and inter is at least 1.
        int inter = 0;
        if (off != 0) {
            inter = BG_FRAME_COUNT / off;
        }
        for (int j = 0; j < BG_FRAME_COUNT; j++) {
            mIvBackgroundFrames[j] = new ImageView(getActivity());
            // inter stays 0 when the width divides evenly, and then no frame is widened. The guard
            // also keeps j % inter from dividing by zero, and only off frames are widened.
            if ((inter != 0) && (j % inter == 0) && (j / inter < off)) {
                mIvBackgroundFrames[j].setLayoutParams(new LinearLayout.LayoutParams(mBgWidth + 1, mBgWidth + 1 + EXTRA_HEIGHT));
            } else {
                mIvBackgroundFrames[j].setLayoutParams(new LinearLayout.LayoutParams(mBgWidth, mBgWidth + EXTRA_HEIGHT));
            }
            mIvBackgroundFrames[j].setScaleType(ImageView.ScaleType.FIT_XY);
            ll_thumb_background.addView(mIvBackgroundFrames[j]);
        }
        // The thumb is wider than one background frame by twice the difference of the two margins,
        // e.g. 100 + (39 - 15) * 2 = 148 px. Its view adds EXTRA_HEIGHT to both sides, while
        // background frames add it only to their height.
        mThumbWidth = mBgWidth + (BG_AREA_MARGIN - THUMB_AREA_MARGIN) * 2;
        mIvThumb.setLayoutParams(new RelativeLayout.LayoutParams(mThumbWidth + EXTRA_HEIGHT, mThumbWidth + EXTRA_HEIGHT));

        // Frame 0 is shown first. A failed read aborts with 4008, but the root view is still
        // returned because onCreateView must return a view.
        boolean ret = updateCover(0);
        if (!ret) {
            String errorString = "读取封面失败code=4008";
            abort(4008, errorString, errorString);
            return mRootView;
        }
        initBackgoundFrame();
        return mRootView;

    }


    /**
     * 等间距抽取背景帧
     */
    private void initBackgoundFrame() {
        if (mFilePtr == 0l) {
            TCLog.e(TAG, "initBackgoundFrame() mFilePtr == 0l");
            return;
        }
        long s = System.currentTimeMillis();

        // Spreads BG_FRAME_COUNT indices from 0 to the last frame. With a maximum index of 90 the
        // interval is 10, giving 0, 10, ..., 90. With a maximum index of 4 the interval is 0.444
        // and truncation gives 0, 0, 0, 1, 1, 2, 2, 3, 3, 4.
        double dmaxFrameIndex = mMaxVideoFrameIndex * 1.0;
        double interval = dmaxFrameIndex / (BG_FRAME_COUNT - 1);
        int frameIndex;

        // Thumbnails are decoded at one tenth of the video size in each direction, e.g. 640x480
        // becomes 64x48. They reuse the full-size YUV buffer, which is large enough, with a local
        // ARGB array of matching size.
        int bitmapWidth = mVideoWidth / BG_FRAME_COUNT;
        int bitmapHeight = mVideoHeight / BG_FRAME_COUNT;

        int[] argb = new int[bitmapWidth * bitmapHeight];

        for (int j = 0; j < BG_FRAME_COUNT; j++) {
            frameIndex = (int) (j * interval);

            boolean ret;
            ret = getFrameYuv(mFilePtr, mSourceDir, frameIndex, mYuvDataBuffer, bitmapWidth, bitmapHeight);
            // A frame that fails to read leaves its slot empty, and the loop goes on with the next
            // one.
            if (!ret) {
                TCLog.e(TAG, "getFrameYuv()==null");
                continue;
            } else {
                ImageUtil.yuv2argb(argb, mYuvDataBuffer, bitmapWidth, bitmapHeight);
                try {
                    mBackgroundBitmaps[j] = Bitmap.createBitmap(argb, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                } catch (Throwable exception) {
                    String errorString = "读取封面失败code=4012";
                    abort(4012, errorString + " initBackgoundFrame() exception=" + exception.getMessage(), errorString);
                    return;
                }

                mIvBackgroundFrames[j].setImageBitmap(mBackgroundBitmaps[j]);
            }
        }
        long e = System.currentTimeMillis();
        TCLog.i(TAG, "initBackgoundFrame() milliseconds=" + (e - s));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handle is closed only if onCreate opened one. Bitmaps are recycled and nulled so the
        // native pixel memory is freed right away.
        if (mFilePtr != 0l) {
            closeFile(mFilePtr);
        }
        if (mSelectBitmap != null) {
            mSelectBitmap.recycle();
            mSelectBitmap = null;
        }
        for (int j = 0; j < BG_FRAME_COUNT; j++) {
            if (mBackgroundBitmaps[j] != null) {
                mBackgroundBitmaps[j].recycle();
                mBackgroundBitmaps[j] = null;
            }
        }
    }

    /**
     * 读取frameIndex帧的YUV数据，然后转换成RGB显示到界面上
     *
     * @param frameIndex 封面帧位置
     * @return 读取并显示成功返回true
     */
    boolean updateCover(int frameIndex) {
        if (mFilePtr == 0l) {
            TCLog.e(TAG, "updateCover() mFilePtr == 0l");
            return false;
        }
        long s = System.currentTimeMillis();

        // Reads the frame at full video size into the shared buffers, so a call overwrites
        // whatever the previous read left there.
        boolean ret = getFrameYuv(mFilePtr, mSourceDir, frameIndex, mYuvDataBuffer, mVideoWidth, mVideoHeight);
        if (!ret) {
            TCLog.e(TAG, "getFrameYuv()==null. index=" + frameIndex);
            return false;
        }
        ImageUtil.yuv2argb(mArgbDataBuffer, mYuvDataBuffer, mVideoWidth, mVideoHeight);
        // The previous cover bitmap is recycled before the new one is created, so only one
        // full-size cover bitmap is held at a time.
        if (mSelectBitmap != null) {
            mSelectBitmap.recycle();
            mSelectBitmap = null;
        }
        try {
            mSelectBitmap = Bitmap.createBitmap(mArgbDataBuffer, mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable exception) {
            String errorString = "读取封面失败code=4012";
            abort(4012, errorString + " updateCover() index=" + frameIndex + " exception=" + exception.getMessage(), errorString);
            return false;
        }

        // The cover view and the thumb view share the same bitmap.
        mIvCover.setImageBitmap(mSelectBitmap);
        mIvThumb.setImageBitmap(mSelectBitmap);

        // The index is updated only after success; after a failed read the touch listener still
        // sees a different index and tries again on the next event.
        mSelectBitmapIndex = frameIndex;
        long e = System.currentTimeMillis();
        TCLog.d(TAG, "updateCover() index=" + frameIndex + " milliseconds=" + (e - s));
        return true;
    }

    View.OnTouchListener mThumbAreaOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int event_type = event.getAction();
            // x is clamped so the thumb's centre stays between half a thumb from each edge of the
            // area. panel_x, the thumb's left margin, therefore ranges from 0 to thumb_area_width
            // - mThumbWidth.
            int x = (int) event.getX();
            int thumb_area_width = ScreenUtil.SCREEN_WIDTH - THUMB_AREA_MARGIN * 2;
            if (x < mThumbWidth / 2) {
                x = mThumbWidth / 2;
            }
            if (x > thumb_area_width - mThumbWidth / 2) {
                x = thumb_area_width - mThumbWidth / 2;
            }
            int panel_x = x - mThumbWidth / 2;
            // DOWN and MOVE reposition the thumb; MOVE and UP choose the frame, so a tap without
            // movement selects only when it is released.
            if (event_type == MotionEvent.ACTION_MOVE || event_type == MotionEvent.ACTION_DOWN) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mIvThumb.getLayoutParams();
                p.leftMargin = panel_x;
                mIvThumb.setLayoutParams(p);
            }

            if (event_type == MotionEvent.ACTION_UP || event_type == MotionEvent.ACTION_MOVE) {
                // Maps the thumb's left edge linearly onto the frame range. Example: a 1050 px
                // area with a 148 px thumb gives a range of 902, so panel_x = 451 with a maximum
                // index of 90 selects frame 90 * 451 / 902 = 45. Multiplying before dividing keeps
                // integer precision.
                int frame_index = mMaxVideoFrameIndex * panel_x / (thumb_area_width - mThumbWidth);
                if (frame_index != mSelectBitmapIndex) {
                    boolean ret = updateCover(frame_index);
                    if (ret) {
                        mChange = true;
                    }
                }
            }
            // Returning true consumes the DOWN event, so the later MOVE and UP events of the
            // gesture reach this listener.
            return true;
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                // With no successful change, OK closes the screen without setting a result.
                if (!mChange) {
                    TCLog.i(TAG, "finish without save");
                    finish();
                    break;
                }
                if (mCoverFilePath == null) {
                    String errorString = "文件路径出错code=4009";
                    abort(4009, errorString + "mCoverFilePath==null getVfFrameCount()=" + mVfRealFrameCount, errorString);
                    break;
                }
                BufferedOutputStream bos = null;
                try {
                    File myCaptureFile = new File(mCoverFilePath);
                    // The result intent with the cover path under maxvideo.file.cover is set only
                    // after the JPEG, at quality 100, has been flushed and closed. Any exception
                    // reports 4010 and closes the stream quietly instead.
                    bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                    if (mSelectBitmap != null) {
                        mSelectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    }
                    bos.flush();
                    bos.close();
                    Intent intent = new Intent();
                    intent.putExtra("maxvideo.file.cover", mCoverFilePath);
                    setResult(Activity.RESULT_OK, intent);
                    TCLog.i(TAG, "save cover to " + mCoverFilePath);
                } catch (Exception e) {
                    String errorMessage = "io错误 " + e.getMessage() + " mCoverFilePath=" + mCoverFilePath;
                    String errorString = "io错误code=4010";

                    abort(4010,
                            errorMessage,
                            errorString);
                    NIOUtils.closeQuietly(bos);
                }
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    /**
     * These static helpers carry the VfFile object as a long handle; zero from openHandle means
     * the open failed.
     */
    static long openFile(String vfFilePath) {
        return VfFile.openHandle(vfFilePath);
    }

    static void closeFile(long filePtr) {
        VfFile.closeHandle(filePtr);
    }

    /**
     * Returns false when the handle resolves to no file or the read throws IOException; otherwise
     * returns what readFrameScaled reports after it is asked to put frame frameIndex into out at
     * width by height.
     */
    static boolean getFrameYuv(long filePtr, String sourceDir, int frameIndex, byte[] out, int width, int height) {
        VfFile file = VfFile.fromHandle(filePtr);
        try {
            return file != null && file.readFrameScaled(frameIndex, out, width, height);
        } catch (IOException e) {
            return false;
        }
    }

    static native int[] testTran();

    /**
     * Returns 0 when the handle resolves to no file or reading the count throws IOException, which
     * onCreate treats as failure 4007 through its <= 0 check.
     */
    static int getVfFrameCount(long filePtr) {
        VfFile file = VfFile.fromHandle(filePtr);
        try {
            return file == null ? 0 : file.getFrameCount();
        } catch (IOException e) {
            return 0;
        }
    }
}
