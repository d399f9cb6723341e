/*
 * Shows a preview of one video file with a single overlay button that toggles play and pause,
 * picking one of two players from the video type argument. Type 0 plays through a TMMSWVideoView.
 * It registers with the shared codec and error center from RecordManager to hear play-end and
 * error events. Type 1 plays through a FixedSizeVideoView, limited to a start/end window and
 * resized once prepared to fit below the title bar. Both paths share needAutoPlay, which records
 * whether the user wants playback, so the lifecycle callbacks and the completion listeners restore
 * the matching play state and button. Any invalid argument shows a toast and finishes before a
 * player is built, leaving both player fields null, so every player-guarded branch later is
 * skipped.
 */
package com.tencent.maxvideo.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.error.ErrorCenter;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.mediaplay.TMMSWVideoView;
import com.tencent.maxvideo.mediaplay.TMMVideoView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ScreenUtil;
import com.tencent.maxvideo.widget.trim.FixedSizeVideoView;

public class PreviewVideoActivity extends BaseActivity implements AVCodec.AVCodecCallback, View.OnTouchListener {
    private static final String TAG = "PreviewVideoActivity";
    /**
     * Whether playback should continue. Taps and starts set it true; pauses, completion and
     * reaching the trim end set it false. onResume and onPrepared read it, and onPause and onStop
     * leave it unchanged so the earlier wish survives.
     */
    private boolean needAutoPlay = false;

    /**
     * Trim window bounds, read only for type 1. The player receives the start and the length (end
     * minus start), and the same start is the rewind target when playback ends.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Fallback size used in onPrepared when the player reports a width or height below 1.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Set by initTitle to 50dp in pixels, and subtracted from the screen height when capping the
     * type 1 player height.
     */
    private int titleHeight = 0;

    private String mSourcePath;
    private int mVideoType;

    private ImageView mViewPlay;
    private FixedSizeVideoView mVideoView;
    private TMMSWVideoView mTmmMediaView;
    private FrameLayout mViewPreviewLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(inflater, R.layout.preview_video_activity);
        initTitle();
        //get params
        Bundle args = getArguments();

        long uin = args.getLong("maxvideo.uin");
        if (uin == -1) {
            String msg = "初始化失败code=1501";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            finish();
            return mRootView;
        }
        if (!GloableValue.init(uin)) {
            String msg = "初始化失败code=1500";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            finish();
            return mRootView;
        }
        mVideoHeight = args.getInt("video_height");
        mVideoWidth = args.getInt("video_width");

        GloableValue.getAudioResource();
        //视频类型
        mVideoType = args.getInt("PhotoConst.VIDEO_TYPE", -1);
        if (mVideoType < 0 || mVideoType > 1) {
            Toast.makeText(getActivity(), "预览视频参数错误", Toast.LENGTH_LONG).show();
            TCLog.d(TAG, "init error, mVideoType=" + mVideoType);
            finish();
            return mRootView;
        }

        //视频路径
        mSourcePath = args.getString("file_send_path");
        if (TextUtils.isEmpty(mSourcePath)) {
            Toast.makeText(getActivity(), "预览视频参数错误", Toast.LENGTH_LONG).show();
            TCLog.d(TAG, "init error, mSourcePath=" + mSourcePath);
            finish();
            return mRootView;
        }

        mViewPlay = (ImageView) findViewById(R.id.view_play);
        mViewPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one of the two players is ever created, so exactly one of these blocks
                // acts.
                if (mTmmMediaView != null) {
                    if (mTmmMediaView.isPlaying()) {
                        setPauseIcon();
                        mTmmMediaView.pause();
                        needAutoPlay = false;
                    } else {
                        setPlayIcon();
                        mTmmMediaView.start();
                        needAutoPlay = true;
                    }
                }
                if (mVideoView != null) {
                    if (mVideoView.isPlaying()) {
                        setPauseIcon();
                        mVideoView.pause();
                        needAutoPlay = false;
                    } else {
                        setPlayIcon();
                        mVideoView.start();
                        needAutoPlay = true;
                    }
                }
            }
        });

        mViewPreviewLayout = (FrameLayout) findViewById(R.id.view_preview);
        // Kept final because onPrepared reads the screen size later.
        final DisplayMetrics dm = getResources().getDisplayMetrics();

        // Starts every player as a centred square with the screen width as its side. Type 1
        // replaces this size once the video's real size is known.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(dm.widthPixels, dm.widthPixels,
                Gravity.CENTER);
        //录制视频
        if (mVideoType == 0) {

            // Registers this screen with the shared codec, which reports play-end through
            // onAVCodecEvent; onDestroy removes it again.
            RecordManager.get().getAVideoCodec().addCodecCallback(this);
            RecordManager.get().getErrorCenter().setErrorCallback(new ErrorCenter.ErrorHandleCallback() {
                @Override
                public void showToast(int errCode, String errMsg, boolean isStopCapture) {
                    // Any error from the error center shows its message and closes the screen.
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                    TCLog.d(TAG, "onError, code=" + errCode + ", msg=" + errMsg);
                    finish();
                }

                @Override
                public void showErroDialog(int errCode, String msg, boolean isExit) {
                }
            });

            mTmmMediaView = new TMMSWVideoView(getActivity());
            mTmmMediaView.setOnErrorListener(new TMMVideoView.OnErrorListener() {
                @Override
                public boolean onError(TMMVideoView mp, int err_code, String err_msg) {
                    Toast.makeText(getActivity(), "播放视频文件错误", Toast.LENGTH_LONG).show();
                    TCLog.d(TAG, "onError, code=" + err_code + ", msg=" + err_msg);
                    return false;
                }
            });
            mViewPreviewLayout.addView(mTmmMediaView, frameParams);

            mTmmMediaView.setOnTouchListener(this);
            TCLog.d(TAG, "mSourcePath:" + mSourcePath);
            mTmmMediaView.setVideoPath(mSourcePath);
            // Rewinds to the start and marks playback as wanted, so the first onResume hides the
            // overlay instead of pausing.
            mTmmMediaView.seekTo(0);
            needAutoPlay = true;

            //小视频
        } else {
            // Read as int into long fields. A missing key gives -1, which fails the check below.
            mStartTime = args.getInt("start_time", -1);
            mEndTime = args.getInt("end_time", -1);
            if (mStartTime < 0 || mEndTime < 0) {
                Toast.makeText(getActivity(), "预览视频参数错误", Toast.LENGTH_LONG).show();
                TCLog.d(TAG, "init error, mStartTime=" + mStartTime + ", mEndTime=" + mEndTime);
                finish();
                return mRootView;
            }

            mVideoView = new FixedSizeVideoView(getActivity());
            mViewPreviewLayout.addView(mVideoView, frameParams);
            mVideoView.setOnTouchListener(this);

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Any type 1 playback error closes the screen.
                    Toast.makeText(getActivity(), "预览视频参数错误", Toast.LENGTH_LONG).show();
                    TCLog.d(TAG, "init error, mStartTime=" + mStartTime + ", mEndTime=" + mEndTime);
                    finish();
                    return false;
                }
            });

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    if (videoHeight < 1 || videoWidth < 1) {
                        videoHeight = mVideoHeight;
                        videoWidth = mVideoWidth;
                    }
                    ViewGroup.LayoutParams mLayoutParams = mVideoView.getLayoutParams();
                    mLayoutParams.width = dm.widthPixels;
                    // Keeps the aspect ratio at full screen width, then caps the height. Example:
                    // width 1080, height 1920, dip2px(50)=150, dip2px(100)=300 gives remaining
                    // 1470. A 640x480 video gives 1080*480/640=810 and fits. An 480x854 video
                    // gives 1921, so the height becomes 1470 and the width 1470*480/854=826.
                    mLayoutParams.height = dm.widthPixels * videoHeight / videoWidth;
                    int gap = ScreenUtil.dip2px(100);
                    int remianheight = dm.heightPixels - titleHeight - gap;
                    TCLog.d(TAG, "remianheight:" + remianheight + ",lp.height:" + mLayoutParams.height);
                    if (mLayoutParams.height > remianheight) {
                        mLayoutParams.height = remianheight;
                        mLayoutParams.width = (mLayoutParams.height * videoWidth) / videoHeight;
                    }
                    //设置 VideoView 的大小
                    mVideoView.setLayoutParams(mLayoutParams);
                    mVideoView.setPlayDuration((int) mStartTime, (int) (mEndTime - mStartTime));
                    // Prepared again after onStop, the video plays on only if it was playing.
                    if (!stoped || needAutoPlay) {
                        // On the first prepare stoped is still false, so the video always starts
                        // once.
                        mVideoView.start();
                        setPlayIcon();
                        needAutoPlay = true;
                    }
                }
            });
            mVideoView.setOnFixVDPlayCompelteListener(new FixedSizeVideoView.OnTrimVDPlayCompelteListener() {
                @Override
                public void onComplete(MediaPlayer mp) {
                    // Natural end: rewinds to the trim start and stays paused, showing the play
                    // button for a replay.
                    mp.seekTo((int) mStartTime);
                    needAutoPlay = false;
                    setPauseIcon();
                }

                @Override
                public void onArriveTrimEnd(FixedSizeVideoView view, int startTime, int duration) {
                    // Reaching the window end pauses and rewinds to the window start, so the next
                    // tap replays only the trimmed part.
                    view.pause();
                    view.seekTo(startTime);
                    needAutoPlay = false;
                    setPauseIcon();
                }
            });

            // All listeners are set before the path, so they are in place when preparation reports
            // back.
            mVideoView.setVideoPath(mSourcePath);

        }
        return mRootView;
    }

    /**
     * Hides the left title item, sets the title text, and makes the right item close the screen.
     */
    private void initTitle(){
        titleHeight = ScreenUtil.dip2px(50);
        TCLog.d(TAG, "titleHeight:" + titleHeight);
        findViewById(R.id.title_left_text).setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title_center_text);
        title.setText("预览");

        TextView okTv = (TextView) findViewById(R.id.title_right_text);
        okTv.setText("完成");
        okTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }

    /**
     * Names describe the player state, not the icon. The pause state shows the overlay play
     * button, and setPlayIcon hides it.
     */
    private void setPauseIcon() {
        mViewPlay.setVisibility(View.VISIBLE);
    }

    private void setPlayIcon() {
        mViewPlay.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onPause() {
        // Pauses without touching needAutoPlay, so onResume can bring playback back.
        super.onPause();
        if (mVideoView != null) {
            setPauseIcon();
            mVideoView.pause();
        }
        if (mTmmMediaView != null) {
            setPauseIcon();
            mTmmMediaView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For type 0, the player is resumed first. It is then paused again unless the user last
        // wanted playback.
        if (mTmmMediaView != null) {
            mTmmMediaView.onResume();
            if (needAutoPlay) {
                setPlayIcon();
            } else {
                mTmmMediaView.pause();
                setPauseIcon();
            }
        }
        // For type 1, a paused video restarts only when playback was wanted.
        if (mVideoView != null && needAutoPlay) {
            mVideoView.start();
            setPlayIcon();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a stop, the suspended type 1 video is resumed. onPrepared is then expected to run
        // again, and it starts playback only if needAutoPlay is set.
        if (stoped && mVideoView != null) {
            mVideoView.resume();
        }
    }

    /**
     * False until the first onStop and never reset afterwards. onStart and onPrepared use it to
     * tell a return from a first start.
     */
    private boolean stoped = false;
    @Override
    public void onStop() {
        super.onStop();
        stoped = true;
        if (mVideoView != null) {
            setPauseIcon();
            // Suspends the type 1 player while hidden; onStart resumes it.
            mVideoView.suspend();
        }
        if (mTmmMediaView != null) {
            setPauseIcon();
            mTmmMediaView.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTmmMediaView != null){
            mTmmMediaView.release();
            // Mode 0 registered these with its player; the shared codec must not call a closed
            // screen.
            RecordManager.get().getAVideoCodec().removeCodecCallback(this);
            // Clears the shared error center for type 0, which set its callback in onCreateView.
            RecordManager.get().getErrorCenter().recycle();
        }

        // Matches the getAudioResource call made during creation.
        GloableValue.releaseAudioResource();
    }

  
    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback obj, MessageStruct msg) {
        // playback reached the end
        if (msg.mId == AVCodec.MSG_PLAY_END) {
            // Rewinds and clears needAutoPlay at once. The button change is posted through
            // getHandler() rather than done inside the codec callback.
            if (mTmmMediaView != null) {
                needAutoPlay = false;
                mTmmMediaView.seekTo(0);
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        setPauseIcon();
                    }
                });

            }
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch-down anywhere on the player acts as a tap on the overlay button. It consumes the
        // gesture, so later events of the same touch return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mViewPlay.performClick();
            return true;
        }
        return false;
    }


}
