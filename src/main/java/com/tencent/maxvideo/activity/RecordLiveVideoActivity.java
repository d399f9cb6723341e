/*
 * Runs a press-and-hold short video recording screen inside a host activity: it opens a circular
 * camera preview, the microphone and a codec, records while the record button is held, and returns
 * the result through an activity result and broadcasts. Three readiness flags, set by codec,
 * camera and audio callbacks, gate starting, stopping, switching and confirming, and a 20-second
 * timeout handles the case where they never all arrive. Releasing on the button after the minimum
 * time confirms, sliding up cancels, and the timer confirms by itself at the maximum. Confirming
 * ends the codec's record; its end event submits it, saves the first frame as a JPEG cover and
 * flies that cover to a point the caller supplies. Every exit goes through finishAndUnInit, which
 * runs the teardown once and makes the lifecycle callbacks skip it.
 */
package com.tencent.maxvideo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.tencent.maxvideo.MaxVideoUtils;
import com.tencent.maxvideo.common.CommonThread;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.common.Observer;
import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.error.ErrorCenter;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.AudioCapture;
import com.tencent.maxvideo.mediadevice.CameraAbility;
import com.tencent.maxvideo.mediadevice.CameraExceptionHandler;
import com.tencent.maxvideo.mediadevice.CameraProxy;
import com.tencent.maxvideo.mediadevice.CircularCameraSurfaceView;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.mediadevice.CustomSize;
import com.tencent.maxvideo.mediadevice.Lock;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.report.MakeVideoReportObj;
import com.tencent.maxvideo.report.MakeVideoReporter;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ImageUtil;
import com.tencent.maxvideo.util.ScreenUtil;
import com.tencent.maxvideo.util.VidUtil;
import com.tencent.maxvideo.widget.CircleProgressBar;
import com.tencent.maxvideo.widget.ParaMoveImageView;

import org.jcodec.common.io.NIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listens to several sources at once: long clicks on the record button, camera and audio
 * notifications through Observer, audio record events, timer ticks from the shared TCTimer, and
 * codec and error-center callbacks. All of them feed the same readiness, OK and timing fields.
 */
public class RecordLiveVideoActivity extends BaseActivity implements View.OnLongClickListener,

        Observer, AudioCapture.OnAudioRecordListener, TCTimer.TCTimerCallback, ErrorCenter.ErrorHandleCallback {

    /**
     * Log tag for recording events, separate from TIME_TAG, which the lifecycle methods use to log
     * how many milliseconds each step took.
     */
    public static final String TAG = "RecordLiveVideoActivity";

    public static final String TIME_TAG = "time_tag";


    /** broadcast sent when the cover fly animation starts */
    public static final String ACTION_QZONE_LIVE_RECORD_ANI_START = "com.qzone.live.RECORD_ANI_START";

    /** broadcast sent when the cover fly animation ends */
    public static final String ACTION_QZONE_LIVE_RECORD_ANI_END = "com.qzone.live.RECORD_ANI_END";

    /** close */
    public static final String ACTION_QZONE_LIVE_RECORD_CLOSE = "com.qzone.live.RECORD_CLOSE";

    /**
     * Created lazily and registered in onCreate; set back to null on unregister, so a second
     * unregister call does nothing.
     */
    private BroadcastReceiver mRecordReceiver;

    /**
     * True between onStop and the next onResume; the init timeout reads it to choose a silent
     * teardown over an error toast while the screen is not visible.
     */
    private boolean hasStop;

    public static final int VIDEO_SURFACE_SIZE = ScreenUtil.dip2px(100);

    /**
     * Height-to-width ratio used when the camera has not yet reported a size, or reports a ratio
     * of zero or less; a 300-pixel-wide preview becomes 400 pixels tall.
     */
    private static final double DEFAULT_SCALE_WH = 4/3d;

    /**
     * Milliseconds the screen waits for codec, camera and audio to all report ready before the
     * init timeout acts.
     */
    private static final int MSG_INIT_MAX_TIME = 20000;

    /**
     * Handler message that rechecks free storage once a second while capture is running.
     */
    public static final int MSG_CHECK_FREESPACE = 10004;

    private FrameLayout mCameraPreviewLayout;

    private TextView mVideoTextTips;

    private CircleProgressBar mProgressBar;

    private ImageView mRecordBtn;

    private CircularCameraSurfaceView mCameraPreview;

    private Animation transAnimation;

    private ParaMoveImageView mParaMoveImageView;

    private RelativeLayout mVideoRootView;


    /**
     * Used as the preview's width in getParams and as the base for the tip text's top margin in
     * resetTextTips.
     */
    private int mCameraPreviewRadius;

    /**
     * Set only after the cover JPEG is written; setResultAndFinish returns RESULT_OK with the
     * success extras only when it is true.
     */
    private boolean isRecordDone = false;

    /**
     * Guards onComplete so the record is submitted and the cover saved at most once, even if the
     * codec reports the record end again.
     */
    private boolean isComplete = false;

    /**
     * Target x of the cover fly animation, read from the "maxvideo.aniendx" argument; mAniEndY and
     * mAniEndW follow the same pattern, and half of mAniEndW is passed as the end size.
     */
    private int mAniEndX = 0;

    private int mAniEndY = 0;

    private int mAniEndW = 0;

    //  ready & OK----------------
    private boolean mIsReadAVCodec = false;

    private boolean mIsReadCamera = false;

    private boolean mIsReadAudio = false;

    /**
     * OK flags: mIsOK is set by onConfirm, mIsOKVideo by a handled camera frame, mIsOKAudio by
     * handled audio; checkOK clears all three once all are set.
     */
    private boolean mIsOK = false;

    private boolean mIsOKVideo = false;

    private boolean mIsOKAudio = false;


    /**
     * How far above the record button, in pixels, the finger must move before the gesture counts
     * as cancel.
     */
    private int mSlideDistance;
    /**
     * Bottom padding the preview layout is animated to when entering record mode, and animated
     * back from when leaving it.
     */
    private int mAnimatorHeight;

    //codec and capture
    private AVCodec mAVCodec;
    private CameraProxy mCamera;
    private AudioCapture mAudioCapture;
    /**
     * Set as the last step of finishAndUnInit; onPause, onStop and onDestroy check it so the
     * teardown that method already ran is not repeated.
     */
    private boolean mFinishAndUnInit = false;
    /**
     * Latest value the timer passed to timeExpire; progress, the minimum-length check on release
     * and the space estimate in startCapture are all computed from it.
     */
    private double mTotalTime;


    public static final int CUR_COVER_MARGIN_RIGHT_SIZE = ScreenUtil.dip2px(25);

    public static final int LAYOUT_MARGIN_BUTTON_SIZE = ScreenUtil.dip2px(70);

    /**
     * Tracks whether the finger is currently over the record button during record mode; the
     * release branch of onTouchRecordBtn reads this field, not its argument.
     */
    private boolean mOnRecordBtn = false;

    @Override
    public void onAttach(Activity activity) {
        long start = System.currentTimeMillis();
        super.onAttach(activity);
        // Record limits come from host configuration, defaulting to 2000 and 6000, and are stored
        // in static CodecParam fields that the progress, release and free-space checks compare
        // against mTotalTime.
        CodecParam.mMixTime = getConfigInt("MinRecordTime", 2000);
        CodecParam.mTotalTime = getConfigInt("MaxRecordTime", 6000);
        TCLog.d(TIME_TAG, "--onAttach--"+(System.currentTimeMillis() - start));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Screen size is copied into global fields before any other setup, since later global init
        // and layout may read them.
        mDM = getResources().getDisplayMetrics();
        GloableValue.W = mDM.widthPixels;
        GloableValue.H = mDM.heightPixels;

        Bundle extras = this.getArguments();
        setData(extras);
        // A missing uin falls back to the value saved in the instance state; if both are absent
        // the screen reports code 1501 and closes before any device is opened.
        long uin = extras.getLong("maxvideo.uin", -1);

        if (uin == -1 && savedInstanceState != null) {
            uin = savedInstanceState.getLong("mUin", -1);
        }
        if (uin == -1) {
            String err = "初始化失败" + "code=" + 1501;
            abort(1501, err, err);
            finish();
            return;
        }
        // A failed global init schedules killing the whole process two seconds later, giving the
        // abort toast time to show before the process dies. The main looper's own handler keeps
        // the kill when doOnDestroy empties the screen's handler.
        if (!GloableValue.init(uin)) {
            String toastMsg = GloableValue.getLastErrorMsg();
            if (TextUtils.isEmpty(toastMsg)) {
                toastMsg = "初始化失败" + "code=" + 1500;
            }
            abort(1500, toastMsg, toastMsg);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 2000);
            finish();
            return;
        }

        // Runs only after global init succeeded; it opens codec, camera and audio, whose readiness
        // callbacks later complete startup.
        initData();

        TCLog.d(TIME_TAG, "--onCreate--"+(System.currentTimeMillis() - start));
        //注册广播
        registerBroadcastReceiver();
    }

    @Override
    protected void setData(Bundle extras) {
        // Besides the base class data, reads the end position and width of the cover fly
        // animation; each defaults to 0 when the caller omits it.
        super.setData(extras);
        mAniEndX = extras.getInt("maxvideo.aniendx", 0);
        mAniEndY = extras.getInt("maxvideo.aniendy", 0);
        mAniEndW = extras.getInt("maxvideo.aniendw", 0);
    }

    /**
     * Wraps the close broadcast so it takes the same path as a normal exit, including the result
     * with any report entries collected so far.
     */
    public void registerBroadcastReceiver(){
        if(mRecordReceiver == null) {
            mRecordReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(ACTION_QZONE_LIVE_RECORD_CLOSE.equals(intent.getAction())){
                        setResultAndFinish();
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_QZONE_LIVE_RECORD_CLOSE);
        getActivity().registerReceiver(mRecordReceiver, intentFilter);
    }

    public void unRegisterBroadcastReceiver(){
        if(mRecordReceiver != null){
            getActivity().unregisterReceiver(mRecordReceiver);
            mRecordReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        // Full-screen mode is set on the host window before the content view is created.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(inflater, R.layout.maxvideo_record_live);
        // These dimensions must be read before initUI, because setupCameraUI and resetTextTips
        // size the preview and place the tips from mCameraPreviewRadius.
        mCameraPreviewRadius = (int) getResources().getDimension(R.dimen.maxvideo_record_camera_preview_radius);
        mSlideDistance = (int) getResources().getDimension(R.dimen.maxvideo_record_cancel_slide_distance);
        mAnimatorHeight = (int) getResources().getDimension(R.dimen.maxvideo_record_animator_height);
        initUI();
        TCLog.d(TIME_TAG, "--onCreateView--"+(System.currentTimeMillis() - start));
        // Adds a report entry for opening the screen; the collected entries are returned to the
        // caller in setResultAndFinish.
        reportToDC(2, "8", "81", "");

        return mRootView;
    }

    private void initData(){
        long start = System.currentTimeMillis();
        // Registers this screen with the shared codec and error center; doOnDestroy removes the
        // codec callback and recycles both, so the two steps stay paired.
        mAVCodec = RecordManager.get().getAVideoCodec();
        RecordManager.get().getAVideoCodec().addCodecCallback(this);
        RecordManager.get().getErrorCenter().setErrorCallback(this);

        mReport = new MakeVideoReportObj();
        this.mCamera = new CameraProxy();
        this.mCamera.registerNotify(this);
        // Camera exceptions are only logged here; failures that need user feedback arrive as
        // string payloads in notify instead.
        this.mCamera.setCameraExceptionHandler(new CameraExceptionHandler(getHandler(),
                new CameraExceptionHandler.Callback() {

            @Override
            public void onDispatchThreadException(RuntimeException ex) {
                TCLog.e(TAG, "[onDispatchThreadException]", ex);
            }

            @Override
            public void onCameraException(Exception ex) {
                TCLog.e(TAG, "[onCameraException]", ex);
            }
        }));

        mAudioCapture = new AudioCapture(getActivity().getApplicationContext());
        mAudioCapture.addOnAudioRecordListener(RecordLiveVideoActivity.this);
        mAudioCapture.init();
        // Opening and starting the microphone runs on the shared background thread so it does not
        // block the UI; the audio EVENT_INIT notification later reports whether it worked.
        CommonThread.post(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                mAudioCapture.openMic();
                mAudioCapture.startMic();
                TCLog.d(TIME_TAG, "--initData post--"+(System.currentTimeMillis() - start));
            }
        });
        TCLog.d(TIME_TAG, "--initData--"+(System.currentTimeMillis() - start));
    }

    private void initUI(){
        long start = System.currentTimeMillis();
        mVideoRootView = (RelativeLayout) findViewById(R.id.live_video_root);
        mCameraPreviewLayout = (FrameLayout) findViewById(R.id.live_video_layout_preview);
        mVideoTextTips = (TextView) findViewById(R.id.live_video_tips);
        mParaMoveImageView = (ParaMoveImageView) findViewById(R.id.live_video_vmsg_animation);
        mProgressBar = (CircleProgressBar) findViewById(R.id.live_video_progress);
        mRecordBtn = (ImageView) findViewById(R.id.live_video_btn_record);
        mRecordBtn.setOnLongClickListener(this);
        // Builds the preview before delayInit, which posts the tips to run after the current
        // layout pass.
        setupCameraUI();
        delayInit();

        // Starts the 20-second init timeout; checkReady removes it once all three sources are
        // ready, and doOnDestroy clears it with every other handler callback.
        getHandler().postDelayed(mInitTimeoutRunnable, MSG_INIT_MAX_TIME);//20s
        // Sets the progress bar from mTotalTime, which is 0 at this point, and resets the shared
        // timer's count.
        onRest();
        TCLog.d(TIME_TAG, "--initUI--"+(System.currentTimeMillis() - start));
    }

    private void setupCameraUI() {

        // When the camera is switched this method runs again, so the old preview view is removed
        // before a new one is built for the newly chosen camera.
        if (mCameraPreview != null) {
            mCameraPreviewLayout.removeView(mCameraPreview);
        }
        mCameraPreview = new CircularCameraSurfaceView(getActivity(), mAVCodec, mCamera,
                new WeakReference<RecordLiveVideoActivity>(this));
        mCameraPreview.setId(R.id.camea_preview);
        // A ratio of 0 makes getParams use the 4:3 default until the camera reports its real size
        // in notify event 2.
        FrameLayout.LayoutParams params = getParams(0);
        mCameraPreviewLayout.addView(mCameraPreview, 0, params);
        // Scrolls by width minus height, which is negative when the preview is taller than wide; a
        // 300x400 preview gives -100.
        mCameraPreviewLayout.scrollTo(0, params.width - params.height);
        TCLog.i(TAG, "setupCameraUI setLayoutParams mCameraPreview w=" + params.width
                + " h=" + params.height);
        if (CameraAbility.canSwitichCamera()) {
            // Double tap detection: the first press stores a time and the second switches cameras
            // if it came within 1000 ms. The count resets after every second press, so a slow pair
            // is discarded and the next press starts over. Returning false leaves the event for
            // other handlers.
            mCameraPreview.setOnTouchListener(new View.OnTouchListener() {
                int count;
                long firClick;
                long secClick;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            count++;
                            if (count == 1) {
                                firClick = System.currentTimeMillis();
                            } else if (count == 2) {
                                secClick = System.currentTimeMillis();
                                if (secClick - firClick < 1000) {
                                    switchCamera();
                                }
                                count = 0;
                                firClick = 0;
                                secClick = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    private void delayInit() {
        this.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // tips
                int tips;
                // Without a switchable camera the id is -1, which resetTextTips treats as clearing
                // the tip and hideTextTips ignores.
                if (CameraAbility.canSwitichCamera()) {
                    tips = R.string.live_video_tips_double_click;
                } else {
                    tips = -1;
                }
                resetTextTips(tips);
                // hide tips
                hideTextTips(tips, 2000);

            }
        });
    }

    /**
     * Clears the tip after the delay only if the same text is still shown, so a tip set later in
     * between is kept; ids of zero or less do nothing.
     */
    private void hideTextTips(final int stringId, long delay) {
        if (stringId > 0) {
            this.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may have finished by the time this delayed runnable runs, so it
                    // checks the activity first.
                    if (getActivity() != null && !getActivity().isFinishing()
                            && getResources().getText(stringId).equals(mVideoTextTips.getText())) {
                        resetTextTips(0);
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onStart() {
        long start = System.currentTimeMillis();
        super.onStart();

        // Starts the shared timer and registers this screen for its ticks; doOnStop cancels it and
        // unregisters, so ticks arrive only while the screen is started.
        RecordManager.get().getTCTimer().startTimer();
        RecordManager.get().getTCTimer().setCallbackProgress(this);

        TCLog.d(TIME_TAG, "--onStart--"+(System.currentTimeMillis() - start));
    }

    @Override
    public void onResume() {
        long start = System.currentTimeMillis();
        hasStop = false;
        super.onResume();

        // Mutes the ring resource while the screen is visible; doOnPause undoes it.
        GloableValue.muteRingResource();
        mCameraPreview.setFirstFrame();
        TCLog.d(TIME_TAG, "--onResume--"+(System.currentTimeMillis() - start));
    }

    @Override
    public void onPause() {
        long start = System.currentTimeMillis();
        super.onPause();

        // Pause handling runs on the background thread, so the unmute and the stop of capture
        // happen after onPause returns.
        if (!this.mFinishAndUnInit) {
            CommonThread.post(new Runnable() {
                @Override
                public void run() {
                    doOnPause();
                }
            });
        }
        TCLog.d(TIME_TAG, "--onPause--"+(System.currentTimeMillis() - start));
    }

    @Override
    public void onStop() {
        long start = System.currentTimeMillis();
        hasStop = true;
        super.onStop();
        if (!this.mFinishAndUnInit) {
            doOnStop();
        }
        TCLog.d(TIME_TAG, "--onStop--"+(System.currentTimeMillis() - start));
    }

    @Override
    public void onDestroy() {
        long start = System.currentTimeMillis();
        super.onDestroy();

        if (!this.mFinishAndUnInit) {
            doOnDestroy();
        }
        TCLog.d(TIME_TAG, "--onDestroy--"+(System.currentTimeMillis() - start));
        // The receiver is unregistered on every destroy, including after finishAndUnInit, which
        // skips only doOnDestroy here.
        unRegisterBroadcastReceiver();
    }

    protected void doOnPause() {
        GloableValue.demuteRingResource();
        // Stops recording when the screen is paused; stopCapture itself does nothing unless all
        // three sources are ready and capture is running.
        stopCapture();
    }

    protected void doOnStop() {
        RecordManager.get().getTCTimer().cancelTimer();
        RecordManager.get().getTCTimer().setCallbackProgress(null);
    }

    private void doOnDestroy() {
        TCLog.i(TAG, "doOnDestroy()");

        // Releases this screen's hold on the shared codec, timer, camera, microphone and handler,
        // then tears down the recording manager. Clearing the handler also drops the init timeout
        // and any pending free-space checks.
        RecordManager.get().getAVideoCodec().removeCodecCallback(this);
        RecordManager.get().getTCTimer().reset();

        if (this.mCamera != null) {
            this.mCamera.removeNotify(this);
        }
        if (mAudioCapture != null) {
            mAudioCapture.removeOnAudioRecordListener(RecordLiveVideoActivity.this);
            mAudioCapture.destory();
        }

        this.getHandler().removeCallbacksAndMessages(null);
        RecordManager.get().getAVideoCodec().recycle();
        RecordManager.get().getErrorCenter().recycle();
        RecordManager.get().destory();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A press outside the progress bar's window rectangle is treated as back, so tapping
        // around the recording widget closes the screen.
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (mProgressBar == null) {
                break;
            }

            int[] loc = new int[2];
            mProgressBar.getLocationInWindow(loc);
            float left = loc[0];
            float right = left + mProgressBar.getWidth();
            float top = loc[1];
            float bottom = top + mProgressBar.getHeight();
            Rect cameraRect = new Rect(
                    (int) left,
                    (int) top,
                    (int) right,
                    (int) bottom);
            if (cameraRect != null && !cameraRect.contains((int) event.getX(), (int) event.getY())) {
                onBackPressed();
            }

            break;
        default:
            break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected boolean onBackPressed() {
        TCLog.i(TAG, "onBackPressed() Lock:" + Lock.CAPTURE_LOCK
                +",mTotalTime" + mTotalTime);
        // While capture is running the back key is consumed and nothing happens, so recording
        // cannot be left midway by back.
        if (Lock.CAPTURE_LOCK) {
            return true;
        }

        doFinishTransAnimation();

        return true;
    }

    /**
     * Shared teardown for every exit path: it runs the pause, stop and destroy steps directly and
     * then sets the flag that makes the real lifecycle callbacks, and any later call, skip them.
     */
    protected void finishAndUnInit() {
        TCLog.i(TAG, "finishAndUnInit()");
        // Returns at once on repeat calls; the flag is set only after finish, so a re-entrant call
        // during the teardown would pass this check.
        if (this.mFinishAndUnInit) {
            return;
        }
        // Releases global state first, then runs pause, stop and destroy steps in lifecycle order,
        // as the system would.
        GloableValue.unInit();
        doOnPause();
        doOnStop();
        doOnDestroy();

        finish();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
        this.mFinishAndUnInit = true;
    }

    @Override
    protected boolean onHandleMessage(Message msg) {

        // Messages the base class rejects stop here and are reported as unhandled.
        if (!super.onHandleMessage(msg)) {
            return false;
        }

        switch (msg.what) {
        case MSG_CHECK_FREESPACE:
            // The free-space check runs only while capture is running; once capture stops, a
            // pending message is dropped and the loop ends.
            if (Lock.CAPTURE_LOCK) {
                checkFreeSpace();
            }
            break;
        }
        return true;
    }

    @Override
    public int timeExpire(TCTimer.TCTimerCallback timerCallback, boolean isOver,
            int stepTime, int cntTotal) {
        TCLog.d(TAG,
                " timeExpire, isOver:" + isOver + " curCnt:" + cntTotal
                        + " time:" + stepTime + " isOver:" + isOver
        );

        // Ticks meant for another callback are ignored and answered with -1.
        if (timerCallback != this) {
            return -1;
        }

        mCurtCnt = cntTotal;
        // The timer's stepTime argument becomes the recorded time, and its count is kept for the
        // "maxvideo.video.index" result extra.
        mTotalTime = stepTime;

        // Ticks arrive off the UI thread, so progress is updated by a runnable posted to the front
        // of the handler queue; with isOver the bar shows 100.
        checkCanNext(true, isOver);
        TCLog.d(
                TAG,
                String.format("mCurCnt:%d mTotalTime:%f stepTime:%d", mCurtCnt,
                        mTotalTime, TCTimer.getStepTime()));

        // Reaching the maximum time stops capture and confirms the recording as if the user had
        // released on the button.
        if (isOver) {
            stopCapture();
            onConfirm();
        }
        return 0;
    }

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {
        switch (msg.mId) {
        case AVCodec.MSG_ERROR:
            // error
            switch (msg.mParam0) {
            // These three init errors are only logged here; other error codes are not handled in
            // this switch.
            case ErrorCode.TMM_ERR_INIT_INVALID_PARAM:
            case ErrorCode.TMM_ERR_INIT_CREATE_DIR:
            case ErrorCode.TMM_ERR_INIT_BEGINBATCH:
                TCLog.d(TAG, "onAVCodecEvent() MSG_ERROR. ErrorCode" + msg.mParam0);
                break;
            }
            break;

        case AVCodec.MSG_PROCESS_END:
            // process end
            TCLog.d(TAG, "onAVCodecEvent() MSG_PROCESS_END, msg.mParam0:" + msg.mParam0);
            switch (msg.mParam0) {
            case AVCodec.PROCESS_RECORD_END:
                // record end
                mTotalFrame_clark = msg.mParam1;
                mReport.mDuration = TCTimer.getTime4Cnt(mTotalFrame_clark);
                TCLog.d(TAG, "onAVCodecEvent(), MSG_RECORD_END mReport.mDuration:"
                        + mReport.mDuration);
                onComplete();
                break;
            }
            break;

        case AVCodec.MSG_RECORD_BEGIN:
            // record began successfully
            mFileDir_clark = (String) msg.mObj0;
            mIsReadAVCodec = true;
            // Passing true makes any GPU-render toast post to the UI handler, since this event may
            // arrive on a codec thread.
            checkReady(true);
            mReport.mVid = VidUtil.getVidFromSourceDirPath(mFileDir_clark);
            TCLog.d(TAG, "onAVCodecEvent() MSG_RECORD_BEGIN_SUCCESS_CALLBACK."
                    + " mIsReadAVCodec = true mReport.mVid=" + mReport.mVid);
            break;
        }
    }

    @Override
    public void notify(Object sender, int event, Object... objs) {
        if (sender instanceof CameraProxy.CameraPreviewObservable) {
            switch (event) {
            case 1:
                // camera created
                if (objs == null) {
                    break;
                }
                // The payload type signals the result: a Boolean means the camera opened, a String
                // carries an error message shown as a toast and reported.
                if (objs[0] instanceof Boolean) {
                    mIsReadCamera = true;
                    checkReady();
                    TCLog.d(TAG, "onCameraEvent() mIsReadCamera = true");
                } else if (objs[0] instanceof String) {
                    resetTextTips(R.string.live_video_tips_setup_camera_fail);
                    String toastMsg = (String) objs[0];
                    TCLog.e(TAG, "onCameraEvent(),EVENT_CREATE_CAMERA " + toastMsg);
                    showErroDialog(event, toastMsg, true);
                }
                break;
            case 7:
                // one frame handled
                TCLog.d(TAG, "onCameraEvent(),EVENT_HANDLE_ONE_FRAME ");
                // A handled frame marks the video side OK, and checkOK clears all OK flags once
                // audio and confirmation are also set.
                mIsOKVideo = true;
                checkOK();
                break;
            case 2:
                // camera parameters set
                if (objs == null) {
                    break;
                }
                // When the camera reports its real frame ratio, the preview is resized only if its
                // current height differs from the one computed for that ratio, and the scroll
                // offset is corrected with it. With a 300-pixel width and a ratio of 16/9, the
                // height becomes 533.
                if (objs[0] instanceof CustomSize) {
                    CustomSize customSize = ((CustomSize) objs[0]);
                    if (mCameraPreviewLayout.getChildCount() > 0) {
                        View child = mCameraPreviewLayout.getChildAt(0);
                        TCLog.d(TAG, "onCameraEvent(), EVENT_SET_CAMERA_PARAM, ("
                                + child.getWidth()
                                + "," + child.getHeight() + ")");

                        if (child.getHeight() != getHeight(mCameraPreviewRadius,
                                customSize.getScaleWH())) {
                            FrameLayout.LayoutParams params = getParams(customSize.getScaleWH());
                            child.setLayoutParams(params);
                            if (mCameraPreviewLayout.getScrollY() != (params.width - params.height)) {
                                mCameraPreviewLayout.scrollTo(0, params.width - params.height);
                            }
                            TCLog.i(TAG, "onCameraEvent(),EVENT_SET_CAMERA_PARAM setLayoutParams mCameraPreview w=" + params.width
                                    + " h=" + params.height);
                        }

                    }
                } else if (objs[0] instanceof String) {
                    resetTextTips(R.string.live_video_tips_setup_camera_fail);
                    String toastMsg = (String) objs[0];
                    TCLog.e(TAG, "onCameraEvent(),EVENT_SET_CAMERA_PARAM " + toastMsg);
                    showErroDialog(event, toastMsg, true);
                }

                break;

            default:
                break;
            }
        } else if (sender instanceof AudioCapture) {
            switch (event) {
            case AudioCapture.EVENT_START_RECORD:
                TCLog.d(TAG, "onAudioRecordEvent(),EVENT_START_RECORD");
                break;

            case AudioCapture.EVENT_STOP_RECORD:
                TCLog.d(TAG, "onAudioRecordEvent(),EVENT_STOP_RECORD");
                break;

            case AudioCapture.EVENT_HANDLE_AUDIO:
                TCLog.d(TAG, "onAudioRecordEvent(),EVENT_HANDLE_AUDIO ");
                mIsOKAudio = true;
                checkOK();
                break;

            case AudioCapture.EVENT_INIT:
                TCLog.d(TAG, "onAudioRecordEvent(), init");
                // The microphone counts as ready only when the first payload is Boolean true; any
                // other payload leaves the audio flag unset, so the init timeout may fire later.
                if (objs != null && objs[0] instanceof Boolean && (Boolean) objs[0]) {
                    mIsReadAudio = true;
                    checkReady();
                    TCLog.d(TAG, "onAudioRecordEvent(),mIsReadAudio = true");
                } else {
                    TCLog.e(TAG, "onAudioRecordEvent(), init failed");
                }
                break;

            default:
                break;
            }
        }
    }

    private final Runnable mInitTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if all three sources became ready. Otherwise a stopped screen is torn
            // down without a message, and a visible one shows code 1102.
            if (!isReady()) {
                TCLog.w(TAG, "mInitTimeoutRunnable timeout. mHasStop=" + hasStop);
                try {
                    if (hasStop) {
                        finishAndUnInit();
                    } else {
                        showErroDialog(1102, "初始化失败,code=1102", true);
                    }
                } catch (Exception ex) {
                    TCLog.w(TAG, "mInitTimeoutRunnable run() " + ex.getMessage());
                }

            }
        }
    };

    @Override
    public final void showToast(final int errCode, final String msg, boolean isReport) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getActivity(), msg + ",code(" + errCode
                        + ")",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    @Override
    public final void showErroDialog(final int errCode, final String msg, boolean isReport) {
        TCLog.i(TAG, "showErroDialog()  errCode:" + errCode + " msg:" + msg);

        if (isReport) {
            mReport.mErrorCode = errCode;
            mReport.mDetail = msg;
            report();
        }
        showToast(errCode, msg, isReport);
    }

    /**
     * Multiplies the width by the height-to-width ratio and truncates; 300 with 4/3 gives 400.
     */
    private static int getHeight(int width, double scaleWH) {
        return (int) (width * scaleWH);
    }

    /**
     * Builds horizontally centred layout parameters whose width is mCameraPreviewRadius and whose
     * height follows the given ratio, or the 4:3 default when the ratio is zero or less.
     */
    private FrameLayout.LayoutParams getParams(double scaleWH) {
        if (scaleWH <= 0) {
            scaleWH = DEFAULT_SCALE_WH;
        }
        int h = getHeight(mCameraPreviewRadius, scaleWH);
        TCLog.d(TAG, String.format("getParams scale:%f w:%d h:%d", scaleWH,
                mCameraPreviewRadius, h));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                mCameraPreviewRadius, h);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    private void startCapture() {
        if (!isReady()) {
            return;
        }

        // The free-space check compares free bytes per remaining time unit with a budget of about
        // 100 MB over the full maximum time. With 6000 as maximum and nothing recorded, the limit
        // is 104857600/6000 = 17476 per unit, so 50 MB free (8738 per unit) only warns, while 10
        // MB or less refuses to start.
        int leftTime = CodecParam.mTotalTime - (int) this.mTotalTime;
        if (leftTime > 0) {
            long filesize = MaxVideoUtils.getStoreDirFreeSpace();
            TCLog.d("RecordLiveVideoActivity",
                    String.format("startCapture freespace:%d leftTime:%d",
                            filesize, leftTime));
            if (filesize <= 10 * 1024 * 1024) {
                String filetip = getResources().getString(
                        R.string.freespace_nospace_recordtip);
                showToast(0, filetip, false);
                return;
            } else if (filesize / leftTime <= 100 * 1024
                    * 1024 / CodecParam.mTotalTime) {
                String filetip = getResources().getString(
                        R.string.freespace_smallspace_tip);
                showToast(0, filetip, false);
                // After a low-space warning, capture still starts, and free space is rechecked
                // every second through MSG_CHECK_FREESPACE.
                getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE,
                        1000);
            }
        }

        // The static capture lock prevents a second start while recording; it also blocks back and
        // drives the free-space loop until stopCapture clears it.
        if (!Lock.CAPTURE_LOCK) {
            Lock.CAPTURE_LOCK = true;
            Lock.CAPTURE_START_TIMESTAMP = System.currentTimeMillis();
            TCLog.d(TAG, "enter onStartCapture");

            // Starts the codec first, then the preview frames, then audio recording.
            AVCodec.get().startCapture();
            mCameraPreview.startCapture();
            mAudioCapture.startRecord();
            if (mCameraPreview != null) {
                TCLog.i(TAG, "onStartCapture() get mCameraPreview w=" + mCameraPreview.getWidth()
                        + " h=" + mCameraPreview.getHeight());
            }
        }
    }

    private void stopCapture() {
        if (!isReady()) {
            return;
        }

        // Returns early when capture is not running, so stop is safe to call from pause, release
        // and timeout paths in any order.
        if (!Lock.CAPTURE_LOCK) {
            return;
        }
        Lock.CAPTURE_LOCK = false;

        // Audio is stopped before the codec so that the codec stops last.
        mAudioCapture.stopRecord();
        AVCodec.get().stopCapture();
    }

    private void checkFreeSpace() {
        long filesize = MaxVideoUtils.getStoreDirFreeSpace();
        TCLog.d(TAG, String.format("checkFreeSpace freespace:%d", filesize));
        // A negative free-space value is treated as a failed query and retried in one second
        // without any toast.
        if (filesize < 0) {
            getHandler().removeMessages(MSG_CHECK_FREESPACE);
            getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE, 1000);
            return;
        }
        // At 10 MB or less capture stops and the loop ends, because no further check is scheduled;
        // up to 30 MB only warns.
        if (filesize <= 10 * 1024 * 1024) {

            stopCapture();
            String filetip = getResources().getString(
                    R.string.freespace_nospace_recordtip);
            showToast(0, filetip, false);
            return;
        } else if (filesize <= 30 * 1024 * 1024) {
            String filetip = getResources().getString(
                    R.string.freespace_smallspace_tip);
            showToast(0, filetip, false);
        }
        // Removing pending messages first keeps at most one check queued.
        getHandler().removeMessages(MSG_CHECK_FREESPACE);
        getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE, 1000);
    }

    private void checkCanNext() {
        checkCanNext(false, false);
    }

    private void checkCanNext(boolean needUithread, boolean isOver) {
        // Progress is a percentage of the maximum time: 3000 of 6000 gives 50, and the timer's
        // last tick forces 100.
        final int progress = isOver ? 100 : (int) ((this.mTotalTime * 100) / ((double) CodecParam.mTotalTime));
        if (needUithread) {
            this.getHandler().postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress(progress);
                }
            });
        } else {
            this.mProgressBar.setProgress(progress);
        }
    }

    private void switchCamera() {
        if (!isReady()) {
            return;
        }
        // Camera readiness is cleared before the switch; a new camera creation event must set it
        // again before capture or another switch can run. The stored camera index flips between 1
        // and 2 before the ability checks run.
        this.mIsReadCamera = false;
        if (CodecParam.sCurrentCamera == 1) {
            CodecParam.sCurrentCamera = 2;
        } else {
            CodecParam.sCurrentCamera = 1;
        }

        if (!CameraAbility.hasCameras()) {
            return;
         }

        if (!CameraAbility.canSwitichCamera()) {
            return;
        }

        // Clears the double-tap tip at once and rebuilds the preview for the newly chosen camera.
        hideTextTips(R.string.live_video_tips_double_click, 0);
        setupCameraUI();

        reportToDC(2, "8", "67", "");
    }

    private void onCancel() {
        if (!isReady()) {
            return;
        }
        // Resets recorded time and progress to zero; used when the screen closes with partial
        // progress.
        this.mTotalTime = 0;
        checkCanNext();
    }

    private void onConfirm() {
        if (!isReady()) {
            return;
        }

        // Marks the confirm side OK; the OK flags clear once audio and video have also reported.
        this.mIsOK = true;
        checkOK();

        // Recorded seconds come from frames seen divided by the target frame rate, and the ratio
        // is written frames over frames seen; 150 frames at 25 fps with 140 written gives 6 and
        // about 0.93.
        int totalFrame = mCameraPreview.getFrameIndex();
        int writeFrame = mCameraPreview.getWriteFrameCount();
        int totalTime = (totalFrame / CodecParam.mDstVideoFPS);

        float ratio = ((float) writeFrame / (float) totalFrame);
        String parm = "1," + totalTime + "," + mReport.mCameraFps + "," + ratio;
        // The parameter string starts with 1 and holds time, camera frame rate and write ratio;
        // the codec answers with PROCESS_RECORD_END, which leads to onComplete.
        RecordManager.get().getAVideoCodec().recordEnd(parm);

    }

    private void onComplete() {
        if (isComplete) {
            return;
        }
        isComplete = true;
        // Submits the finished record before extracting the cover from the record directory.
        RecordManager.get().getAVideoCodec().recordSubmit();
        saveCoverFile();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void saveCoverFile() {

        String sourceDir = mFileDir_clark;
        // Each failure step reports its own code through abort and leaves isRecordDone false, so
        // the screen would later return RESULT_CANCELED.
        if (TextUtils.isEmpty(sourceDir)) {
            String err = "保存默认封面失败code=4004";
            abort(4004, err + " sourceDir=" + sourceDir, err);
            return;
        }
        File sourceDirFile = new File(sourceDir);
        if (!sourceDirFile.isDirectory()) {
            String err = "保存默认封面失败code=4011";
            abort(4011, err + " sourceDir=" + sourceDir, err);
            return;
        }

        String[] list = sourceDirFile.list();
        if (list == null) {
            String err = "保存默认封面失败code=4005";
            abort(4005, err + " sourceDir=" + sourceDir, err);
            return;
        }
        String vfFilePath = null;
        // Uses the first file whose name ends in ".vf" in the record directory as the frame
        // source.
        for (int i = 0, length = list.length; i < length; ++i) {
            if (list[i].endsWith(".vf")) {
                vfFilePath = sourceDir + File.separator + list[i];
                break;
            }
        }

        if (vfFilePath == null) {
            String err = "保存默认封面失败code=4005";
            abort(4005, err + " sourceDir=" + sourceDir, err);
            return;
        }

        long mFilePtr = CoverActivity.openFile(vfFilePath);
        if (mFilePtr == 0) {
            String err = "保存默认封面失败code=4006";
            abort(4006, err + " vfFilePath=" + vfFilePath, err);
            return;
        }

        // first frame is used as the cover
        int selFrameIndex = 0;
        int width = CodecParam.mDstVideoWidth;
        int height = CodecParam.mDstVideoHeight;
        // The YUV buffer holds a 4:2:0 frame, one and a half bytes per pixel: 640x480 needs 460800
        // bytes.
        byte[] mYuvDataBuffer = new byte[width * height * 3 /2];
        boolean res = CoverActivity.getFrameYuv(mFilePtr, sourceDir, selFrameIndex,
                mYuvDataBuffer,
                width, height );

        // The frame file is closed before the result is checked, so it is closed on both paths.
        CoverActivity.closeFile(mFilePtr);
        if (!res) {
            String err = "保存默认封面失败code=4008";
            abort(4008, err + " getFrameYuv() fail. vfFilePath=" + vfFilePath, err);
            return;
        }
        // One int per pixel is filled by the YUV to ARGB conversion and becomes the ARGB_8888
        // bitmap.
        int[] mArgbDataBuffer = new int[width * height];
        //  YUV  ---> ARGB
        ImageUtil.yuv2argb(mArgbDataBuffer, mYuvDataBuffer, width, height);
        Bitmap mSelectBitmap = null;
        try {
            mSelectBitmap = Bitmap.createBitmap(mArgbDataBuffer, width,
                    height, Bitmap.Config.ARGB_8888);
        } catch (Throwable t) {
            String err = "保存默认封面失败code=4012";
            abort(4012, err + " createBitmap exception. " + t.getMessage(), err);
            return;
        }
        if (mSelectBitmap == null) {
            String err = "保存默认封面失败code=4010";
            abort(4010, err + " createBitmap==null. vfFilePath="
                    + vfFilePath, err);
            return;
        }

        int screenWidth = ScreenUtil.SCREEN_WIDTH;
        int screenHight = ScreenUtil.SCREEN_HIGHT;
        // The fly animation starts centred horizontally, 85 dp plus its start size above the
        // bottom of the screen, and ends at the point and half width given by the caller.
        final int startX = screenWidth/2 - ParaMoveImageView.START_SIZE/2;
        final int startY = screenHight - ScreenUtil.dip2px(85) - ParaMoveImageView.START_SIZE;
        final Bitmap circleBmp = ImageUtil.getCircleBitMap(mSelectBitmap);
        // When the fly starts, the preview and record button are hidden and a start broadcast with
        // the success extras is sent; its end sends another broadcast with the same extras.
        mParaMoveImageView.addAnimatorListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animator) {
                mCameraPreview.setVisibility(View.GONE);
                mCameraPreviewLayout.setVisibility(View.GONE);
                mRecordBtn.setVisibility(View.GONE);
                mParaMoveImageView.setVisibility(View.VISIBLE);

                Intent data = getSuccResult(new Intent());
                data.setAction(ACTION_QZONE_LIVE_RECORD_ANI_START);
                getActivity().sendBroadcast(data);
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animator) {
                Intent data = getSuccResult(new Intent());
                data.setAction(ACTION_QZONE_LIVE_RECORD_ANI_END);
                getActivity().sendBroadcast(data);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animator) {
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animator) {
            }
        });
        // Sets up the fly on the UI thread now, but starts it only after the JPEG has been
        // written.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                mParaMoveImageView.init(startX, startY, mAniEndX,
                        mAniEndY, mAniEndW / 2, 300, circleBmp);
            }
        });
        File coverDirFile = new File(GloableValue.coverFilesDirPath);
        // mkdirs returns false for a directory that already exists, so only a path that is still
        // not a directory counts as failure.
        if (!coverDirFile.mkdirs() && !coverDirFile.isDirectory()) {
            String err = "保存默认封面失败code=4010";
            abort(4010, err + " coverDirFile=" + GloableValue.coverFilesDirPath, err);
            if (mSelectBitmap != null) {
                mSelectBitmap.recycle();
            }
            return;
        }

        // The cover is named after the video id taken from the record directory, with a ".jpg"
        // suffix.
        String coverFilePath = GloableValue.coverFilesDirPath + File.separator
                + VidUtil.getVidFromSourceDirFile(sourceDirFile) + ".jpg";

        File myCaptureFile = new File(coverFilePath);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(
                    new FileOutputStream(myCaptureFile));
            // Writes the first frame as a JPEG at quality 100; only after the stream is closed are
            // the cover path and isRecordDone set.
            mSelectBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    bos);
            bos.flush();
            bos.close();
            mCoverFilePath_clark = coverFilePath;
            isRecordDone = true;

            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    mParaMoveImageView.start();
                }
            });
            TCLog.d(TAG, "saveCoverFile() ok. " + coverFilePath);
        } catch (Exception e) {
            String err = "保存默认封面失败code=4010";
            abort(4010, err + " error=" + e.getMessage(), err);
            NIOUtils.closeQuietly(bos);
            return;
        } finally {
            // The source bitmap is recycled on every path once the JPEG has been written or the
            // write has failed.
            if (mSelectBitmap != null) {
                mSelectBitmap.recycle();
            }
        }
    }

    /**
     * Sets the progress bar from the current time and zeroes both the local count and the shared
     * timer's count.
     */
    private void onRest() {
        checkCanNext();

        mCurtCnt = 0;
        RecordManager.get().getTCTimer().setCurCnt(0);
    }

    /**
     * Discards the current take: file paths, time, progress and OK flags are reset, then the
     * codec, preview and audio, then the timer count, and finally the button and progress UI, so
     * the next long press starts a fresh recording.
     */
    private void onRetake() {
        resetFilePath();
        mTotalTime = 0;
        checkCanNext();

        resetOKState();

        this.mAVCodec.retake();
        this.mCameraPreview.reset();
        this.mAudioCapture.reset();

        this.mCurtCnt = 0;
        RecordManager.get().getTCTimer().setCurCnt(0);

        resetUI();
    }

    private void resetUI() {
        // Restores long-click to enter record mode and removes the slide-cancel touch listener
        // installed when the record-mode animation ended.
        this.mRecordBtn.setLongClickable(true);
        this.mRecordBtn.setOnTouchListener(null);
        this.mRecordBtn
                .setImageResource(R.drawable.maxvideo_btn_video_record_normal);
        this.mCameraPreview.setBackgroundResource(R.drawable.trans);

        this.mProgressBar.setProgress(0);
        this.mProgressBar.hide();
    }

    private boolean isReady() {
        // True only once the codec, camera and microphone have all reported ready; a camera switch
        // makes it false again until the new camera reports.
        return this.mIsReadAVCodec && this.mIsReadCamera && this.mIsReadAudio;
    }

    private void resetOKState() {
        this.mIsOK = false;
        this.mIsOKAudio = false;
        this.mIsOKVideo = false;
    }

    private boolean isOK() {
        return this.mIsOK && this.mIsOKAudio && this.mIsOKVideo;
    }

    private void checkOK() {
        // Once all three OK flags are set, they are cleared for the next take.
        if (isOK()) {
            resetOKState();
        }
    }

    private void checkReady(boolean isSubThread) {
        final String text = "test L:" + mIsReadAVCodec + " A:"
                + mIsReadAudio + " V:" + mIsReadCamera;
        TCLog.d(TAG, "checkReady(), " + text);
        // Runs every time a readiness flag is set, but acts only when all three are set: it
        // cancels the init timeout and may show a GPU-render toast.
        if (isReady()) {// 视频录制Activity初始化
            getHandler().removeCallbacks(mInitTimeoutRunnable);
            TCLog.i(TAG, "remove mInitTimeoutRunnable sucess");
            if (isSubThread) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (MaxVideoUtils.isForceGpuRender()) {
                            String gpuText = getResources()
                                    .getString(R.string.maxvideo_gpu);
                            showToast(0, gpuText, false);
                        }
                    }
                });
            } else {
                if (MaxVideoUtils.isForceGpuRender()) {
                    String gpuText = getResources().getString(R.string.maxvideo_gpu);
                    showToast(0, gpuText, false);
                }
            }

        }
    }

    private void checkReady() {
        checkReady(false);
    }

    private void resetTextTips(int resId) {
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)mVideoTextTips.getLayoutParams();

        int topMargin = ScreenUtil.dip2px(15);
        int offset = 0;
        // An id of zero or less clears and hides the tip. Positive ids set a top margin: centred
        // tips sit at (radius minus 15 dp) / 2, so a 300-pixel radius with 15 dp of 45 pixels
        // gives 127. Switching between the two cancel tips animates the move instead of jumping.
        if (resId > 0) {
            switch (resId) {
                case R.string.live_video_tips_double_click:
                case R.string.live_video_tips_time:
                case R.string.live_video_tips_setup_camera_fail:
                    topMargin = (mCameraPreviewRadius - ScreenUtil.dip2px(15)) / 2;
                    break;
                case R.string.live_video_tips_release_cancel:
                    topMargin = ScreenUtil.dip2px(15);
                    // The release tip sits 15 dp from the top; the offset is measured from the
                    // current margin only when the slide tip is showing.
                    if (getResources().getText(R.string.live_video_tips_slide_cancel).equals(mVideoTextTips.getText())) {
                        offset = topMargin - lp.topMargin;
                    }
                    break;
                case R.string.live_video_tips_slide_cancel:
                    // The slide tip sits above the bottom of the preview by 15 dp plus its own
                    // height.
                    topMargin = mCameraPreviewRadius - ScreenUtil.dip2px(15) - this.mVideoTextTips.getHeight();
                    if (getResources().getText(R.string.live_video_tips_release_cancel).equals(mVideoTextTips.getText())) {
                        offset = topMargin - lp.topMargin;
                    }
                    break;
            }
            TCLog.d(TAG, "resetTextTips "
                    + "topMargin:" + topMargin
                    + ",offset:" + offset
                    +",oldtips:" + mVideoTextTips.getText()
                    +",newtips:" + getResources().getText(resId));
            if (offset != 0) {
                doTextTipsTransAnimation(offset);
            } else {
                lp.topMargin = topMargin;
                this.mVideoTextTips.setLayoutParams(lp);
            }

            this.mVideoTextTips.setText(resId);
            this.mVideoTextTips.setVisibility(View.VISIBLE);
        } else {
            this.mVideoTextTips.setText("");
            this.mVideoTextTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A TranslateAnimation moves the tip only on screen, so its end clears the animation and adds
     * the same offset to the real top margin, leaving the tip where the animation ended.
     */
    private void doTextTipsTransAnimation(final int offset) {

        transAnimation = new TranslateAnimation(0, 0, 0, offset);
        transAnimation.setDuration(400);
        transAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (mVideoTextTips == null) {
                    return;
                }
                mVideoTextTips.clearAnimation();

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoTextTips.getLayoutParams();
                lp.topMargin+= offset;
                mVideoTextTips.setLayoutParams(lp);
            }
        });
        mVideoTextTips.startAnimation(transAnimation);
    }


    /**
     * Slides the preview down by animating its top padding from root height minus preview height
     * to the full root height, while the record button moves down by its height plus 15 dp and
     * stays there. The screen closes when the padding animation ends.
     */
    private void doFinishTransAnimation() {
        int height = mVideoRootView.getHeight();
        int h = mCameraPreviewLayout.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(height-h, height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer ValueAni =(Integer)animation.getAnimatedValue();
                mCameraPreviewLayout.setPadding(0,ValueAni,0,0);
            }
        });
        animator.addListener(new AnimatorAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                TCLog.d(TAG, "doFinishTransAnimation: onAnimationEnd <<===");
                // Partial progress is reset before the result is set.
                if (mTotalTime > 0) {
                    onCancel();
                }
                // setResultAndFinish already calls finishAndUnInit, so the second call returns at
                // once.
                setResultAndFinish();
                finishAndUnInit();
            }
        });
        animator.start();

        int offest = mRecordBtn.getHeight() + ScreenUtil.dip2px(15);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, offest);
        translateAnimation.setDuration(200);

        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        mRecordBtn.startAnimation(translateAnimation);
    }

    /**
     * Empty implementation of the animator listener so callers override only the callbacks they
     * need.
     */
    class AnimatorAdapter implements Animator.AnimatorListener{
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    protected void setResultAndFinish(){

        // The collected report entries are always returned; the success extras and RESULT_OK are
        // added only after a cover was saved.
        Intent data = new Intent();
        data.putParcelableArrayListExtra("maxvideo.report.dc", reportDCList);

        if (isRecordDone) {
            setResult(Activity.RESULT_OK, getSuccResult(data));
        } else {
            setResult(Activity.RESULT_CANCELED, data);
        }
        finishAndUnInit();
    }

    /**
     * Fills the given intent with the record's file paths, frame count, target size, record
     * directory and timer count; the cover fly broadcasts use it too.
     */
    private Intent getSuccResult(Intent data){
        data.putExtra("maxvideo.file.mp4", mFilePath_clark);
        data.putExtra("maxvideo.file.cover", mCoverFilePath_clark);
        data.putExtra("maxvideo.frames", mTotalFrame_clark);
        data.putExtra("maxvideo.width", CodecParam.mDstVideoWidth);
        data.putExtra("maxvideo.height", CodecParam.mDstVideoHeight);
        data.putExtra("maxvideo.file.path", mFileDir_clark);
        data.putExtra("maxvideo.video.index",mCurtCnt);
        TCLog.d(TAG,"mFilePath_clark="+mFilePath_clark+" mCoverFilePath_clark"+mCoverFilePath_clark
                +" mTotalFrame_clark="+mTotalFrame_clark+" mCurtCnt="+mCurtCnt + " mFileDir_clark="+mFileDir_clark);
        return data;
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.live_video_btn_record) {

            // Returning false before all sources are ready leaves the long press unhandled, so
            // nothing is recorded.
            if(isReady() == false){
                TCLog.e(TAG, "onLongClick is not ready");
                return false;
            }

            // Record mode opens by animating the preview's bottom padding over 200 ms. Long-click
            // is disabled at the start so it cannot re-enter, and capture starts only when the
            // animation ends, after the slide-cancel touch listener is installed.
            ValueAnimator animator = ValueAnimator.ofInt(0, mAnimatorHeight);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer ValueAni =(Integer)animation.getAnimatedValue();
                            mCameraPreviewLayout.setPadding(0,0,0,ValueAni);
                        }
                    });

            animator.addListener(new AnimatorAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        TCLog.d(TAG, "enterRecordModeAnimation: onAnimationStart ===>>");
                        mRecordBtn.setImageResource(R.drawable.maxvideo_btn_video_record_pressed);
                        mRecordBtn.setLongClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        TCLog.d(TAG, "enterRecordMode Animation: onAnimationEnd <<===");

                        mRecordBtn.setOnTouchListener(mRecordBtnOnTouchListener);
                        resetTextTips(R.string.live_video_tips_slide_cancel);
                        mProgressBar.setVisibility(View.VISIBLE);
                        startCapture();
                    }
                });
            animator.start();

            reportToDC(2, "8", "68", "");
            return true;
        }
        return false;
    }

    /**
     * Installed on the record button only while in record mode. Touch y is relative to the button,
     * so a value below minus mSlideDistance means the finger moved above it far enough to cancel.
     */
    View.OnTouchListener mRecordBtnOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                // Consumes moves so the button does not treat them as a gesture of its own, and
                // updates the mask and tip only when the on or off state changes.
                case MotionEvent.ACTION_MOVE:
                    if (y < -mSlideDistance) {
                        onTouchRecordBtn(false, false);
                    } else {
                        onTouchRecordBtn(true, false);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // The field is set before the call because the release branch reads
                    // mOnRecordBtn, not its argument.
                    if (y < -mSlideDistance) {
                        mOnRecordBtn = false;
                        onTouchRecordBtn(false, true);
                    } else {
                        mOnRecordBtn = true;
                        onTouchRecordBtn(true, true);
                    }
                    break;
                // A cancelled gesture is handled as a release away from the button, which discards
                // the take.
                case MotionEvent.ACTION_CANCEL:
                    mOnRecordBtn = false;
                    onTouchRecordBtn(false, true);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    void exitRecordModeAnimation(final boolean onRecordBtn) {

        // Reverses the record-mode padding over 200 ms. At its end a release on the button that
        // was too short shows the time tip for two seconds, otherwise the tip is cleared, and the
        // take is discarded in both cases.
        ValueAnimator animator = ValueAnimator.ofInt(mAnimatorHeight, 0);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer ValueAni =(Integer)animation.getAnimatedValue();
                mCameraPreviewLayout.setPadding(0, 0, 0, ValueAni);
            }
        });
        animator.addListener(new AnimatorAdapter(){
                @Override
                public void onAnimationStart(Animator animation) {

                    TCLog.d(TAG, "exitRecordModeAnimation: onAnimationStart ===>>");
                    mProgressBar.hide();

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    TCLog.d(TAG,
                            "exitRecordModeAnimation: onAnimationEnd <<=== time:"
                                    + mTotalTime);
                    if (onRecordBtn
                            && mTotalTime < CodecParam.mMixTime) {
                        resetTextTips(R.string.live_video_tips_time);
                        hideTextTips(R.string.live_video_tips_time, 2000);
                    } else {
                        resetTextTips(0);
                    }
                    onRetake();

                }
            });
        animator.start();

        reportToDC(2, "8", "69", "");
    }

    private void onTouchRecordBtn(boolean isOnRecordBtn, boolean isUp) {
        TCLog.d(TAG, "onTouchRecordBtn: on=" + isOnRecordBtn + ", up=" + isUp);
        // On release, capture is stopped first. The take is confirmed only if the finger ended on
        // the button with at least the minimum time; with a 2000 minimum, 1500 is discarded and
        // 2500 is sent.
        if (isUp) {
            stopCapture();
            if (mOnRecordBtn && this.mTotalTime >= CodecParam.mMixTime) {
                onConfirm();
                TCLog.d(TAG, "onTouchRecordBtn: 发送已录制的");
            } else {
                exitRecordModeAnimation(mOnRecordBtn);
                TCLog.d(TAG, "onTouchRecordBtn: 删除已录制的");
            }
            mOnRecordBtn = false;
            return;
        }

        // While the finger is held, only a change of state updates the UI: a translucent mask with
        // the release tip when it leaves the button, a clear preview with the slide tip when it
        // returns.
        if (mOnRecordBtn != isOnRecordBtn) {
            mOnRecordBtn = isOnRecordBtn;
            if (mOnRecordBtn) {
                mCameraPreview.setBackgroundResource(R.drawable.trans);
                resetTextTips(R.string.live_video_tips_slide_cancel);
            } else {
                mCameraPreview.setBackgroundResource(R.drawable.translucent_mask);
                resetTextTips(R.string.live_video_tips_release_cancel);
            }
        }
    }

    /**
     * Reports the error and shows a toast.
     *
     * @param errcode
     *            int
     * @param reportMsg
     *            String
     * @param toastMsg
     *            String
     */
    private void abort(int errcode, String reportMsg, String toastMsg) {
        // Uses its own report object, not the shared one, and falls back to a generated video id
        // when no record directory is known yet, as during startup.
        MakeVideoReportObj reportObj = new MakeVideoReportObj();
        reportObj.mErrorCode = errcode;
        reportObj.mDetail = reportMsg;
        reportObj.mUin = GloableValue.sUin;
        reportObj.mVid = VidUtil.getVidFromSourceDirPath(mFileDir_clark);
        if (TextUtils.isEmpty(reportObj.mVid)) {
            reportObj.mVid = VidUtil.generateVid();
        }
        MakeVideoReporter.report(reportObj.toString());
        TCLog.e(TAG, reportMsg);
        showToast(errcode, toastMsg, false);
    }
    /**
     * Report entries built here are collected in order and handed back to the caller in the result
     * intent.
     */
    private ArrayList<Bundle> reportDCList = new ArrayList<Bundle>();
    /**
     * Each call appends one bundle with the given type, action, sub-action and reserved text;
     * nothing is sent until setResultAndFinish.
     */
    public void reportToDC(int type, String actionType, String subActionType, String reserves) {
        Bundle bundle = new Bundle();
        bundle.putInt("type" ,type);
        bundle.putString("actionType", actionType);
        bundle.putString("subActionType", subActionType);
        bundle.putString("reserves", reserves);
        reportDCList.add(bundle);
    }
}
