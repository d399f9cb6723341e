/*
 * Shows a preview of the video whose cover is being chosen and returns the choice to the caller as
 * an activity result. onCreate reads paths, frame count, start and end times and size from the
 * fragment arguments, using the video type to decide where the range comes from. onCreateView
 * sizes a preview frame and fills it with one of three players: a software player for recorded
 * clips, a video view limited to the trimmed range, or a cover view built through the external API
 * and driven by reflection. The lifecycle callbacks pause, resume and release whichever player
 * exists, and VIP status decides which button is visible. Tapping set cover writes the share
 * checkbox state, and for recorded or trimmed video the duration, into the arguments and finishes
 * with RESULT_OK.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnovik.app.QzoneApi;
import com.tencent.component.media.image.ImageLoader;
import com.tencent.component.plugin.PluginManager;
import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.mediaplay.TMMSWVideoView;
import com.tencent.maxvideo.mediaplay.TMMVideoView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.widget.trim.FixedSizeVideoView;

import java.lang.reflect.Method;
import java.util.HashMap;

public class VideoCoverPreviewActivity extends MaxVideoFragment implements View.OnTouchListener, AVCodec.AVCodecCallback, View.OnClickListener {
    private static final String TAG = "COVER@videopreview";
    /**
     * Request code handed to the open-VIP flow in openYellowDiamond.
     */
    private static final int REQ_CODE_OPEN_VIP = 1;
    private static final String VIDEO_COVER_AID = "an_shipincover";
    /**
     * Key under which the share checkbox state goes back to the caller in the result bundle.
     */
    public static final String VIDEO_PREVIEW_VIDEO_SEND_FEED = "isSendFeed";

    private static final int VIDEO_TYPE_RECORD = 0;
    private static final int VIDEO_TYPE_TRIM = 1;
    private static final int VIDEO_TYPE_QZONE_ALBUM_VIDEO = 2;
    /**
     * Is -1 when the arguments lack the key; that value matches none of the three types, so
     * onCreate handles it like a trim while onCreateView adds no player.
     */
    private int mVideoType; // 视频类型（录制或剪裁或者相册视频）

    /**
     * Range of the clip to preview; for recorded video start is 0 and end is the derived duration,
     * otherwise both come from the arguments and stay -1 when absent.
     */
    private long mStartTime,mEndTime;
    private int mTotalFrame, mBackgroudMusic;
    private int mVideoWidth, mVideoHeight;
    private String mVFFilePath, mAFFilePath, mThumbnailPath, mCompressDirPath, mWatermark, mSourcePath;
    private String mVideoId;
    private String mRefer;
    private ImageView mCoverImage;
    private RelativeLayout mOpenVipButton;
    private Button mSetCoverButton;
    private TMMSWVideoView mTmmMediaView;
    private FrameLayout mViewPreviewLayout;
    private CheckBox mCheckboxShare2Friend;
    private View mButtonBack;

    private FixedSizeVideoView mVideoView;
    private boolean mIsQzoneVip = false;

    /**
     * Kept as Object because it comes from createVideoCoverView and its lifecycle methods are
     * reached only through callMethod; null when creation failed or for other video types.
     */
    private Object mCoverVideoCoverView;
    /**
     * Set in onStop and never cleared, so every later onStart resumes the trim view.
     */
    private boolean stoped = false;

    // 预览区域高度与屏幕宽度之比
    private static final double showHeightRate = 0.75;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TCLog.d(TAG, "onCreate");

        Bundle bundle = getArguments();
        mVideoType = bundle.getInt("PhotoConst.VIDEO_TYPE", -1);

        // 相册视频开启硬件加速
        if(isQzoneAlbumVideo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mThumbnailPath = bundle.getString("maxvideo.file.cover");
        mTotalFrame = bundle.getInt("maxvideo.frames");
        // Dividing by 15.0 and then truncating: 45 frames gives 3, and 50 frames also gives 3.
        long videoDuration  = (long) (mTotalFrame / 15.0);

        if (isRecodeVideo()) {
            mStartTime = 0;
            mEndTime = videoDuration;
            mVFFilePath = bundle.getString("maxvideo.file.vf");
            mAFFilePath = bundle.getString("maxvideo.file.af");
        }else if(isQzoneAlbumVideo()){

                mVideoId = bundle.getString("PhotoConst.QZONE_ALBUM_VIDEO_ID");
            // 起止时间可能以long或int存放
            mStartTime = bundle.getLong("start_time", -1);
            // Bundle.getLong returns the default when the key holds an int, so a -1 falls back to
            // getInt; if neither is present the value stays -1.
            mStartTime = mStartTime == -1 ? bundle.getInt("start_time", -1) : mStartTime;

            mEndTime = bundle.getLong("end_time", -1);
            mEndTime = mEndTime == -1 ? bundle.getInt("end_time", -1) : mEndTime;

        } else {

            // Same long-then-int fallback; video types not matched above, including -1, also take
            // this branch.
            mStartTime = bundle.getLong("start_time", -1);
            mStartTime = mStartTime == -1 ? bundle.getInt("start_time", -1) : mStartTime;

            mEndTime = bundle.getLong("end_time", -1);
            mEndTime = mEndTime == -1 ? bundle.getInt("end_time", -1) : mEndTime;

        }

        mCompressDirPath = bundle.getString("maxvideo.file.path");
        mWatermark = bundle.getString("maxvideo.watermark");
        mBackgroudMusic = bundle.getInt("maxvideo.bgmusic");
        mVideoWidth = bundle.getInt("maxvideo.width");
        mVideoHeight = bundle.getInt("maxvideo.height");
        mSourcePath = bundle.getString("file_send_path");

        // Read once here and checked again in onResume, so the buttons follow a change made while
        // the screen was away.
        mIsQzoneVip = QzoneApi.isQzoneYellowVip();
        TCLog.i(TAG, " mVFFilePath: " + mVFFilePath + " mAFFilePath: "
                + mAFFilePath + " mTotalFrame: " + mTotalFrame
                + " mThumbnailPath: " + mThumbnailPath
                + " mCompressDirPath: " + mCompressDirPath
                + " mWatermark: " + mWatermark + " mBackgroudMusic: "
                + mBackgroudMusic + " mSourcePath: " + mSourcePath
                + " mVideoWidth: " + mVideoWidth + " mVideoHeight: " + mVideoHeight
                + " mTotalFrame: " + mTotalFrame + " videoId: " + mVideoId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(inflater, R.layout.videocover_preview_activity_layout);
        TCLog.d(TAG, "onCreateView");
        mButtonBack = this.findViewById(R.id.ivTitleBtnLeft);
        if (mButtonBack != null) {
            mButtonBack.setOnClickListener(this);
        }

        mCheckboxShare2Friend = (CheckBox) findViewById(R.id.shareToFriend);
        mSetCoverButton = (Button) findViewById(R.id.set_cover_button);
        if (mSetCoverButton != null) {
            mSetCoverButton.setOnClickListener(this);
        }

        mOpenVipButton = (RelativeLayout) findViewById(R.id.qzone_open_vip_button);
        if (mOpenVipButton != null) {
            mOpenVipButton.setOnClickListener(this);
        }

        // Must run after both button fields are looked up, since the visibility setters use them
        // without null checks.
        resetButton();

        int screenWidth = getScreenWidth();
        mViewPreviewLayout = (FrameLayout) findViewById(R.id.view_preview);
        ViewGroup.LayoutParams previewParams = mViewPreviewLayout.getLayoutParams();
        previewParams.width = screenWidth;

        // The frame is full width and three quarters as tall: a 1080-pixel screen gives 1080 by
        // 810.
        previewParams.height = (int) (screenWidth * showHeightRate);
        mViewPreviewLayout.setLayoutParams(previewParams);
        if (isRecodeVideo()) {

            mTmmMediaView = new TMMSWVideoView(getActivity());
            mTmmMediaView.setOnErrorListener(new TMMVideoView.OnErrorListener() {
                @Override
                public boolean onError(TMMVideoView vv, int err_code, String err_msg) {
                    Toast.makeText(VideoCoverPreviewActivity.this.getActivity(), "播放视频文件错误", Toast.LENGTH_LONG).show();

                    TCLog.d(TAG, "onError, code=" + err_code + ", msg=" + err_msg);
                    return false;
                }
            });
            // The software player is a square as wide as the screen, centered in the shorter
            // frame: 1080 by 1080 inside 810.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(screenWidth, screenWidth, Gravity.CENTER);
            mViewPreviewLayout.addView(mTmmMediaView, p);
            mTmmMediaView.setOnTouchListener(this);

            TCLog.d(TAG, "mCompressDirPath:" + mCompressDirPath);
            mTmmMediaView.setVideoPath(mCompressDirPath);
            // Looping after the end happens in onAVCodecEvent, which only receives events once
            // onStart has registered the callback.
            mTmmMediaView.seekTo(0);
            mTmmMediaView.start();
        } else if(isTrimVideo()) {
            initVideoView();
        } else if(isQzoneAlbumVideo()){
            initQzoneVideo();
        }

            return mRootView;
    }

    /**
     * An unchecked box and a missing box both mean the feed is not shared.
     */
    private boolean getIsSendFeeds() {
        if(mCheckboxShare2Friend != null) {
            return mCheckboxShare2Friend.isChecked();
        }
        return false;
    }

    /**
     * Fallback used when the cover view cannot be built: sets the thumbnail as the frame
     * background, both from the drawable loadImage returns right away and from the one later
     * passed to onImageLoaded. Does nothing for an empty path.
     */
    private void showImageViewOnly() {
        if(!TextUtils.isEmpty(mThumbnailPath)) {
            Drawable drawable = ImageLoader.getInstance().loadImage(mThumbnailPath, new ImageLoader.ImageLoadListener() {

                @Override
                public void onImageLoaded(String url, Drawable drawable, ImageLoader.Options option) {
                    if(mViewPreviewLayout != null){
						// setBackground exists from API 16; older versions use the deprecated
						// setBackgroundDrawable.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mViewPreviewLayout.setBackground(drawable);
                        } else {
                            mViewPreviewLayout.setBackgroundDrawable(drawable);
                        }
                    }
                }

                @Override
                public void onImageProgress(String arg0, float arg1, ImageLoader.Options arg2) {
                }

                @Override
                public void onImageFailed(String arg0, ImageLoader.Options arg1) {
                }

                @Override
                public void onImageCanceled(String arg0, ImageLoader.Options arg1) {
                }
            });
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mViewPreviewLayout.setBackground(drawable);
            } else {
                mViewPreviewLayout.setBackgroundDrawable(drawable);
            }
        }
    }

    private void initQzoneVideo() {
        // Parameters for the external cover view: status flag, an id made unique per call from the
        // current time, cover picture, playback source, size, start and duration (end minus start,
        // so 2000 to 5000 gives 3000).
        HashMap<String, String> mapExtInfo = new HashMap<String, String>();
        mapExtInfo.put("iVideoCoverStatus", "2");
        mapExtInfo.put("strVideoId", "coverPreview_" + System.currentTimeMillis());
        mapExtInfo.put("strVideoCoverPic", mThumbnailPath);
        mapExtInfo.put("strVideoCoverPlayUrl", mSourcePath);
        mapExtInfo.put("iVideoWidth", String.valueOf(mVideoWidth));
        mapExtInfo.put("iVideoHeight", String.valueOf(mVideoHeight));
        mapExtInfo.put("strVideoCoverStartTime", String.valueOf(mStartTime));
        mapExtInfo.put("strVideoCoverDuration", String.valueOf(mEndTime - mStartTime));
        try {
            PluginManager pluginManager = PluginManager.getInstance(getActivity());
            Context ctx = pluginManager.getGlobalContext();
            // Any exception here, including one from the plugin context lookup, leaves no cover
            // view and falls back to the still thumbnail.
            mCoverVideoCoverView = QzoneApi.createVideoCoverView(ctx, getActivity(), mViewPreviewLayout, QzoneApi.getUin(), mapExtInfo);
        } catch (Exception ex) {
            ex.printStackTrace();

            mCoverVideoCoverView = null;
            showImageViewOnly();
        }
        // Applies only when the frame holds exactly one child; it moves that child up by half the
        // gap between screen width and preview height, 1080 × 0.25 × -0.5 = -135 pixels.
        if(mViewPreviewLayout.getChildCount() == 1) {
            View child = mViewPreviewLayout.getChildAt(0);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
            if(layoutParams != null) {
                layoutParams.topMargin = (int) (getScreenWidth() * 0.25 * -0.5);
                child.setLayoutParams(layoutParams);
            }
        }
    }

    private void initVideoView(){

        // 设置可播放区域
        int width = getScreenWidth();
        // Starts at the preview frame size; onPrepared replaces it once the real video size is
        // known.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, (int)(getScreenWidth() * showHeightRate), Gravity.CENTER);
        FragmentActivity host = getActivity();
        mVideoView = new FixedSizeVideoView(host);
        mViewPreviewLayout.addView(mVideoView, p);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what,int extra) {
                TCLog.w(TAG,"预览视频发生错误" + "init error, mStartTime=" + mStartTime + ", mEndTime=" + mEndTime + ",what=" + what +",extra="+extra, null);
                // Returning true marks the error as handled; the view is hidden and no message is
                // shown.
                mVideoView.setVisibility(View.GONE);
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 得到原始视频的宽高
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // 静音
                mp.setVolume(0, 0);

                // 初始化播放界面布局
                ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
                // 根据原始视频尺寸调整播放界面布局尺寸
                caculateWidthAndHeight(layoutParams, videoWidth, videoHeight);
                mVideoView.setLayoutParams(layoutParams);
                // Limits playback to the chosen range; both times are cast to int, so values
                // beyond int range would wrap.
                mVideoView.setPlayDuration((int)mStartTime, (int)(mEndTime - mStartTime));
                // 开始播放
                mVideoView.start();

            }
        });

        // Both callbacks loop the range: onComplete restarts from mStartTime when the file ends,
        // and onArriveTrimEnd jumps back to the start it is given when the range end is reached.
        mVideoView.setOnFixVDPlayCompelteListener(new FixedSizeVideoView.OnTrimVDPlayCompelteListener() {
            @Override
            public void onComplete(MediaPlayer mp) {
                // 片段播放完成，回到起点
                mp.seekTo((int)mStartTime);
                mp.start();
            }

            @Override
            public void onArriveTrimEnd(FixedSizeVideoView parent, int startTime, int duration) {
                   parent.pause();
                   parent.seekTo(startTime);
                   parent.start();
            }
        });

        // Setting the path starts preparation, which leads to onPrepared and then start.
        mVideoView.setVideoPath(mSourcePath);
    }

    /**
     * Scales so the shorter video side matches the screen width while keeping the aspect ratio;
     * nothing changes when the params are null or either size is not positive.
     */
    private void caculateWidthAndHeight(ViewGroup.LayoutParams layoutParams, int videoWidth, int videoHeight) {

        if(layoutParams != null && videoWidth > 0 && videoHeight > 0) {

            if(videoWidth <= videoHeight) {
                int screenWidth = getScreenWidth();
                // Portrait or square: 720x1280 on a 1080-wide screen gives a scale of 1.5, so 1080
                // by 1920.
                double sc = 1.0 * screenWidth / videoWidth;
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (videoHeight * sc);
            } else {
                // 横向视频：高度取屏幕宽度，宽度按比例放大
                int screenWidth = getScreenWidth();
                // Landscape: 1280x720 on 1080 gives a scale of 1.5, so 1920 by 1080.
                double sc = 1.0 * screenWidth / videoHeight;
                layoutParams.width = (int) (videoWidth * sc);
                layoutParams.height = screenWidth;
            }
        }
    }

    /**
     * Non-VIP users see only the open-VIP button and VIP users only the set-cover button;
     * INVISIBLE keeps each button's layout space.
     */
    private void resetButton() {
        if (!mIsQzoneVip) {
            setButtonYellowVisible();
        } else {
            setButtonDefaultVisible();
        }
    }

    private void setButtonYellowVisible() {
        mOpenVipButton.setVisibility(View.VISIBLE);
        mSetCoverButton.setVisibility(View.INVISIBLE);
    }

    private void setButtonDefaultVisible() {
        mOpenVipButton.setVisibility(View.INVISIBLE);
        mSetCoverButton.setVisibility(View.VISIBLE);
    }

    private void addLoopCallback() {
        // Registers for codec events so onAVCodecEvent can loop the recorded preview; onStop and
        // onDestroy remove it.
        RecordManager.get().getAVideoCodec().addCodecCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        TCLog.d(TAG, "onStart");

        addLoopCallback();
        // True only after an earlier onStop has suspended the trim view.
        if(stoped && mVideoView != null) {
            mVideoView.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TCLog.d(TAG, "onResume");
        boolean isvip = QzoneApi.isQzoneYellowVip();
        // Buttons are updated only when the status actually changed.
        if (isvip != mIsQzoneVip) {
            mIsQzoneVip = isvip;
            resetButton();
        }
        if (mTmmMediaView != null) {
            mTmmMediaView.onResume();
        }

        if(mVideoView != null) {
            mVideoView.start();
        }

        if(mCoverVideoCoverView != null) {
            callMethod("onResume");
        }
    }

    /**
     * Invokes a no-argument method by name on the cover view; getDeclaredMethod finds only methods
     * declared by that exact class, not inherited ones. Failures are logged and swallowed.
     */
    private void callMethod(String method) {
        if(mCoverVideoCoverView == null || TextUtils.isEmpty(method))
            return;

        try {
            Class<?> cls = mCoverVideoCoverView.getClass();
            Method m = cls.getDeclaredMethod(method);
            m.invoke(mCoverVideoCoverView);
        } catch (Exception ex) {
            ex.printStackTrace();
            TCLog.e(TAG, "callMethod fail,method name:" + method);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        TCLog.d(TAG, "onPause");
        if (mTmmMediaView != null) {
            mTmmMediaView.onPause();
        }
        if(mVideoView != null) {
            mVideoView.pause();
        }

        if(mCoverVideoCoverView != null) {
            callMethod("onPause");
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        TCLog.d(TAG, "onStop");

        // Paired with addLoopCallback in onStart, so no codec events arrive while the screen is
        // stopped.
        RecordManager.get().getAVideoCodec().removeCodecCallback(this);
        if (mTmmMediaView != null) {
            mTmmMediaView.stop();
        }

        // 标记已停止，onStart时恢复播放
        stoped = true;
        if(mVideoView != null) {
            // The matching resume happens in onStart, because stoped is now true.
            mVideoView.suspend();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also removed here, mirroring onStop.
        RecordManager.get().getAVideoCodec().removeCodecCallback(this);

        if (mTmmMediaView != null) {
            mTmmMediaView.release();
            mTmmMediaView = null;
        }

        if(mVideoView != null) {
            // Only the reference is dropped; the view was already suspended in onStop.
            mVideoView = null;
        }

        if(mCoverVideoCoverView != null) {
            callMethod("onDestroy");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the software player are not consumed.
        return false;
    }

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback caller, MessageStruct messageStruct) {
        // Ignores events with no message and events whose caller is another callback.
        if (messageStruct == null) {
            return;
        }

        if (caller != this) {
            return;
        }

        // 播放结束后从头循环播放
        if (messageStruct.mId == AVCodec.MSG_PLAY_END && mTmmMediaView != null) {
            // Skipped when the software player was never created or has been released.
            mTmmMediaView.seekTo(0);
            mTmmMediaView.start();
        }
    }

    /*
     * 是否是录制视频
     */
    private boolean isRecodeVideo(){
        return mVideoType == VIDEO_TYPE_RECORD;
    }

    /*
     * 是否是剪裁视频
     */
    private boolean isTrimVideo(){
        return VIDEO_TYPE_TRIM == mVideoType;
    }

    /*
     * 是否是相册视频
     */
    private boolean isQzoneAlbumVideo(){
        return VIDEO_TYPE_QZONE_ALBUM_VIDEO == mVideoType;
    }

    /**
     * 设置/上传视频封面
     *
     */
    private void doSetUploadVideoCover() {
        // Changes the fragment's own argument bundle in place and returns all of its entries, plus
        // the added keys, to the caller.
        Bundle bundle = getArguments();
        // Duration is end minus start; a recorded clip of 45 frames gives 3 - 0 = 3.
        bundle.putLong("maxvideo.duration", mEndTime - mStartTime);
        bundle.putBoolean(VIDEO_PREVIEW_VIDEO_SEND_FEED, getIsSendFeeds());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
    }

    private void doSetQzoneAlbumVideoCover(){
        Bundle bundle = getArguments();
        // Unlike the upload path, no duration is added; only the share flag joins the arguments.
        bundle.putBoolean(VIDEO_PREVIEW_VIDEO_SEND_FEED, getIsSendFeeds());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * 设置封面点击事件
     *
     */
    private void doOnSetCoverClicked(){
        if(isTrimVideo() || isRecodeVideo()){
            doSetUploadVideoCover();
        }else if(isQzoneAlbumVideo()){
            doSetQzoneAlbumVideoCover();
        }else{
            // An unknown type sets no result, yet the screen still finishes below.
            TCLog.d(TAG, "doOnSetCoverClicked unknown video type");
        }

        finish();
    }

    /**
     * 引导开通黄钻
     */
    private void openYellowDiamond(final int reqCode) {
        TCLog.d(TAG, "click openYellowDiamond" + " requestCode=" + reqCode);

        // Passes the fixed aid string and the request code with no extra data.
        QzoneApi.goOpenYellowVip(getActivity(), VIDEO_COVER_AID, null, reqCode);
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.ivTitleBtnLeft) {
            // Calls onPause directly so playback stops before the cancel result is set.
            onPause();
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.qzone_open_vip_button) {
            // The screen stays open; any change in VIP status is picked up by the check in
            // onResume.
            openYellowDiamond(VideoCoverPreviewActivity.REQ_CODE_OPEN_VIP);
        } else if (id == R.id.set_cover_button) {
            // Same manual pause before the cover result is set and the screen finishes.
            onPause();
            doOnSetCoverClicked();
        }
    }

}
