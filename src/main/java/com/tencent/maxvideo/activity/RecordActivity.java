package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovik.component.report.click.ClickReport;
import com.tencent.component.plugin.PluginManager;
import com.tencent.maxvideo.MaxVideoUtils;
import com.tencent.maxvideo.QZoneVideoWatermarkManagerProxy;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.LocalConfig;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.common.SegmentInfo;
import com.tencent.maxvideo.common.ServerConfig;
import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.error.ErrorCenter;
import com.tencent.maxvideo.error.ErrorCode;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.AudioCapture;
import com.tencent.maxvideo.mediadevice.CameraControl;
import com.tencent.maxvideo.mediadevice.CameraPreview;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.mediadevice.CustomSize;
import com.tencent.maxvideo.mediadevice.Lock;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.mediaplay.TMMMediaView;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.report.MakeVideoReportObj;
import com.tencent.maxvideo.report.MakeVideoReporter;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.ImageUtil;
import com.tencent.maxvideo.util.MotionEventUtil;
import com.tencent.maxvideo.util.PropertyAdapterUtil;
import com.tencent.maxvideo.util.ScreenUtil;
import com.tencent.maxvideo.util.Utils;
import com.tencent.maxvideo.util.VidUtil;
import com.tencent.maxvideo.watermark.IWatermark;
import com.tencent.maxvideo.watermark.LoadWatermark;
import com.tencent.maxvideo.watermark.WatermarkInfo;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;
import com.tencent.maxvideo.widget.ActionSheet;
import com.tencent.maxvideo.widget.DisableGreyStatListDrawable;
import com.tencent.maxvideo.widget.GuideDialog;
import com.tencent.maxvideo.widget.LoadingDialog;
import com.tencent.maxvideo.widget.TCProgressBar;

import org.jcodec.common.io.NIOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the camera, audio, timer, FPS and error-center callback interfaces itself and
 * registers itself with those sources, so each callback body only hands off to mModel. State that
 * both recording and preview need is kept in inherited fields that survive a mode switch, such as
 * the recording directory, the watermark list, the music choice, the frame counters and the report
 * object.
 */
public class RecordActivity extends BaseActivity implements View.OnTouchListener,
        View.OnClickListener, CameraControl.OnCameraListener,
        AudioCapture.OnAudioRecordListener, TCTimer.TCTimerCallback, CameraPreview.CameraCallbackFPS, ErrorCenter.ErrorHandleCallback
{
    public static final String TAG = "RecordActivity";

    /**
     * Width-to-height factor used before the camera reports its own aspect. It equals 4/3, so a
     * 720-pixel-wide screen gets a preview about 960 pixels tall; the int cast in getHeight
     * truncates any fraction.
     */
    private static final double DEFAULT_SCALE_WH = 1.3333333333333333;
    /**
     * Delay in milliseconds before a "processing" or "saving draft" loading dialog appears. If the
     * codec finishes first, the pending MSG_SHOW_DIALOG is removed from the handler and the dialog
     * never shows.
     */
    public static final int DELAY_SHOW_DIALOG = 1000;

    /**
     * Prefix of the LocalConfig keys that count how often each guide tip was shown; the enum
     * constant's name is appended, giving one counter per GUIDESTATUS value.
     */
    public static final String GUIDE_DIALOG_COUNT = "guide_dialog_count";
    /**
     * Extra key for the raw resource id of the chosen music; below 1 means no music.
     */
    public static final String INTENT_PARAM_SELECT_MUSIC = "music_res";
    /**
     * Extra key for the chooser's list index, sent back to the chooser the next time it opens.
     */
    public static final String INTENT_PARAM_SELECT_MUSIC_INDEX = "music_index";
    /**
     * LocalConfig flag cleared when the user cancels either guide dialog.
     */
    public static final String IS_SHOW_GUIDE_PANEL = "show_guide";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult after the current
     * Model has seen the result.
     */
    private static final int REQUEST_LOCAL_VIDEO = 9000;
    private static final int REQEST_WATERMARK_CHOOSE = 9001;
    private static final int REQEST_BACKGROUND_MUSIC = 9002;

    /**
     * Created in onCreateView only after global init succeeds; doOnDestroy unregisters the
     * listener and destroys the proxy. It delivers watermark add and delete events to
     * mWatermarkListUpdateListener.
     */
    protected QZoneVideoWatermarkManagerProxy mQZoneVideoWatermarkManagerProxy;


    /**
     * Set once teardown has been run by hand, by finishAndUnInit or the video-cover finish path.
     * The later onPause, onStop and onDestroy then skip doOnPause, doOnStop and doOnDestroy
     * instead of running them a second time.
     */
    private boolean mFinishAndUnInit = false;

    /**
     * Values stored in Model.mModelValue and in the saved-state bundle. setMode maps each one to a
     * Model subclass and treats any unknown value as recording.
     */
    private static final int MODEL_RECORD = 0;
    private static final int MODEL_PREVIEW = 1;
    private static final int MODEL_PREVIEW_NO_BACK = 2;

    private RelativeLayout mViewMiddleLayout;
    private FrameLayout middleFramelayout;
    private LinearLayout mViewWatermarkStoreLayout;

    private TCProgressBar mViewProgress;


    private ImageView mViewFlash;
    private ImageView mViewCamera;

    private Button mViewTitleBtnLeft;
    private Button mViewTitleBtnRight;

    private ImageView mViewWatermarkStore;
    private RelativeLayout mViewLocalVideoRelativeLayout;
    private LinearLayout mViewLocalVideoLayout;
    private ImageView mViewLocalVideoIcon;
    private TextView mViewLocalVideoText;
    private ImageView mViewRecord;
    private RelativeLayout mViewCameraPreviewLayout;

    private TextView mViewTestFPS;
    private TextView mViewTestSetting;
    private TextView mViewTestReset;

    private TextView mViewTestVolume;
    private EditText mViewTestEditVolume;
    private Button mViewTestBtnVolume;

    /**
     * True between onStop and the next onResume. The init timeout reads it to finish silently
     * instead of showing an error dialog on a screen that is not visible.
     */
    private boolean mHasStop;
    /**
     * The error dialog currently shown. showErroDialog uses it to keep only one dialog up, and its
     * OK button uses it to dismiss the dialog.
     */
    protected AlertDialog mErrorDialog;

    //录制时的引导提示
    private TextView mMinTimeReminder;

    /**
     * Pixel offsets for the guide bubble placed by setGuideDialog, converted from dp once when the
     * class loads.
     */
    private static final int sTip1LeftMarginOffset = ScreenUtil.dip2px(20);
    private static final int sTip1BottomMargin = ScreenUtil.dip2px(2);
    private static final int sTip2RightMargin = ScreenUtil.dip2px(8);
    private static final int sTip3BottomMargin = ScreenUtil.dip2px(4);

    /**
     * The active mode. Every forwarded callback goes to it, and it is replaced only through
     * setMode or switchMode.
     */
    private Model mModel;

    /**
     * what codes handled by RecordModel.onHandleMessage: delayed tap-to-focus, the delayed loading
     * dialog, and the once-a-second free-space check during capture.
     */
    public static final int MSG_CAMERA_FOCUS = 10002;
    public static final int MSG_SHOW_DIALOG = 10003;
    public static final int MSG_CHECK_FREESPACE = 10004;

    /**
     * States of the guide bubble under the record button. Each state has its own counter in
     * LocalConfig, and the press tip has a lower limit than the others.
     */
    enum GUIDESTATUS {
        GUIDESTATUS_TIP_PRESS,//开始的时候提示长按录制。
        GUIDESTATUS_LESS_TIME, //录制时长不足时的提示
        GUIDESTATUS_TIP_PREVIEW, //时长足够时提示预览。
        GUIDESTATUS_FINISH_RECORD_AND_PREVIEW //点击完成和预览
    }


    /**
     * Only logs; the mode data is written in onSaveState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCLog.d(TAG, "onSaveInstanceState()，bundle：" + outState);
    }

    /**
     * Writes the mode number under its own key before the Model adds its own fields. This lets
     * onRestoreState rebuild the right Model type before restoring into it.
     */
    @Override
    protected void onSaveState(Bundle bundle) {
        super.onSaveState(bundle);
        // A null bundle writes nothing.
        if (bundle == null) {
            return;
        }

        if (mModel != null) {

            bundle.putInt("mModel.mModelValue", mModel.mModelValue);
            mModel.onSaveState(bundle);
        }
    }

    /**
     * Rebuilds the Model from the saved mode number and then lets that new Model read back its own
     * fields.
     */
    @Override
    protected void onRestoreState(Bundle bundle) {

        TCLog.d(TAG, "onRestoreState()， bundle：" + bundle);
        super.onRestoreState(bundle);
        if (bundle == null) {
            return;
        }


        // A missing key gives 0, which is MODEL_RECORD, so a bundle without mode data restores
        // into recording.
        int modelValue = bundle.getInt("mModel.mModelValue");
        setMode(modelValue);

        if (mModel != null) {
            mModel.onRestoreState(bundle);
        }
    }


    /**
     * Picks the starting Model from the launch arguments: start code 10010 opens the playback-only
     * preview, and any other value, including a missing one (-1), opens recording. RecordModel
     * then builds its camera preview and queues the camera and microphone setup right away.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        Bundle args = getArguments();
        int start = args.getInt("maxvideo.start", -1);
        if (start == 10010) {
            setMode(MODEL_PREVIEW_NO_BACK);
        } else {
            setMode(MODEL_RECORD);
        }

        if (mModel instanceof RecordModel) {
            ((RecordModel) mModel).initDevice();
        }

    }

    /**
     * Builds the screen in a fixed order: full-screen flag, layout, launch data, user id check,
     * global init, watermark proxy, codec and error callbacks, shared views, and then the Model's
     * own views. An init failure aborts with a code and finishes before any views are wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TCLog.i(TAG, "onCreateView()");

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(inflater, R.layout.maxvideo_record);

        // Launch data is copied into inherited fields by setData before any of it is read below.
        Bundle bundle = getArguments();
        setData(bundle);

        //用户使用传入的水印包id作为默认水印包
        String waterMarkID = bundle.getString("maxvideo.watermark.id");
        // A watermark id passed in the arguments replaces the default one. If that package is not
        // on disk, the watermark store is opened right after initUI.
        if (!TextUtils.isEmpty(waterMarkID)) {
            mWatermarkId = waterMarkID;
            TCLog.d(TAG, "save transfer watermarkId");
        }

        // The user id comes from the arguments, or else from the saved instance state. If both
        // give -1 the screen cannot run, so it reports 1501 and finishes.
        long uin = bundle.getLong("maxvideo.uin", -1);
        if (uin == -1 && savedInstanceState != null) {
            uin = savedInstanceState.getLong("mUin", -1);
        }

        if (uin == -1) {
            String msg = "初始化失败code=1501";
            abort(1501,
                    msg, msg);
            finish();
            return mRootView;
        }


        // If global init for this user fails, the error is reported and shown and the activity
        // finishes. The whole process is then killed 2 seconds later from a runnable posted to the
        // handler; the global error message is used when one exists, otherwise code 1500 text.
        boolean init = GloableValue.init(uin);
        if (!init) {

            String msg = GloableValue.getLastErrorMsg();
            if (TextUtils.isEmpty(msg)) {
                msg = "初始化失败code=1500";
            }

            abort(1500,
                    msg, msg);

            //延迟杀死进程
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 2000);

            finish();

            return mRootView;
        }

        // The proxy exists only after global init has passed; doOnDestroy checks it for null
        // because the abort paths above return before this line.
        mQZoneVideoWatermarkManagerProxy = new QZoneVideoWatermarkManagerProxy(getActivity());
        mQZoneVideoWatermarkManagerProxy.registDataListener(mWatermarkListUpdateListener);


        // Registers this activity for codec events and error-center callbacks. doOnDestroy removes
        // the codec callback and recycles both.
        RecordManager.get().getAVideoCodec().addCodecCallback(this);

        RecordManager.get().getErrorCenter().setErrorCallback(this);

        // Shared views must exist before the watermark store can be opened and before
        // mModel.initUI changes them.
        initUI();

        // When the requested watermark id has no package on disk, the store opens at once; its
        // pick comes back through REQEST_WATERMARK_CHOOSE into chooseWatermark.
        if (! TextUtils.isEmpty(mWatermarkId) && ! LoadWatermark.isWatermarkExist(mWatermarkId))
        {
            TCLog.d(TAG, "isWatermarkId exist: " + LoadWatermark.isWatermarkExist(mWatermarkId));
            onWatermarkStore();
        }

        // Runs after initUI so the Model can change the visibility, text and children of views the
        // shared setup has already found.
        mModel.initUI();

        // A fresh report for this session. Camera FPS, vid, duration and error details are filled
        // in as events arrive, and showErroDialog sends it.
        mReport = new MakeVideoReportObj();

        return mRootView;
    }

    /**
     * 根据录制状态显示引导提示：
     * 长按录制的提示只显示一次，其他提示最多显示4次。
     */
    private void setGuideDialog(final GUIDESTATUS guidestatus) {

        // Shows a tip bubble for the given state and counts its showings in LocalConfig. The press
        // tip appears only while its count is 0, and the others while their count is at most 3,
        // which is 4 times at most. Example: the short-recording tip uses the key
        // "guide_dialog_countGUIDESTATUS_LESS_TIME"; once its stored count is 4, the next call
        // hides the bubble and returns.
        final String guideDialogId = GUIDE_DIALOG_COUNT + guidestatus;
        int guide_dialog_count = LocalConfig.getInt(guideDialogId, 0);
        TCLog.d(TAG, GUIDE_DIALOG_COUNT + " " + guidestatus + " = " + guide_dialog_count);
        if (guidestatus == GUIDESTATUS.GUIDESTATUS_TIP_PRESS) {
            if (guide_dialog_count > 0) {   //第一此进入页面的时候显示一次。
                mMinTimeReminder.setVisibility(View.INVISIBLE);
                return;
            }
        } else {
            if (guide_dialog_count > 3) {   //其他的事件最多显示4次。
                mMinTimeReminder.setVisibility(View.INVISIBLE);
                return;
            }
        }
        // The count to store is computed now, but the runnable writes it later on the handler, so
        // two calls for the same state before it runs read the same old count.
        final int guide_dialog_count_send = guide_dialog_count + 1;

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                LocalConfig.putInt(guideDialogId, guide_dialog_count_send);
                TCLog.d(TAG, "guide_dialog_id = " + guideDialogId + " count= " + guide_dialog_count_send);
            }
        });

        // The short-recording tip is placed from the middle of the screen: on a 1080-pixel-wide
        // screen its left margin is 540 minus the 20 dp offset.
        int screenWidth = getScreenWidth();
        int leftMargin = screenWidth / 2;
        TCLog.d(TAG, "leftMargin = " + leftMargin);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMinTimeReminder.getLayoutParams();
        if (mMinTimeReminder == null) {
            TCLog.d(TAG, "mMinTimeReminder == null");
            return;
        }
        // Every case edits the same layout params object. A margin set by an earlier state stays
        // in place unless the new case overwrites it, such as the left margin from the
        // short-recording tip.
        switch (guidestatus) {
            case GUIDESTATUS_TIP_PRESS: {
                mMinTimeReminder.setText("长按录制, 松开暂停");
                mMinTimeReminder.setBackgroundResource(R.drawable.icon_video_tips3);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                params.bottomMargin = sTip3BottomMargin;
                mMinTimeReminder.setLayoutParams(params);
                break;
            }
            case GUIDESTATUS_LESS_TIME: {
                mMinTimeReminder.setText("长按录制至少2秒");
                mMinTimeReminder.setBackgroundResource(R.drawable.icon_video_tips1);
                TCLog.d(TAG, "leftMargin = " + leftMargin);
                params.leftMargin = leftMargin - sTip1LeftMarginOffset;
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = sTip1BottomMargin;
                mMinTimeReminder.setLayoutParams(params);
                break;
            }

            case GUIDESTATUS_TIP_PREVIEW: {
                mMinTimeReminder.setText("点击这里预览");
                mMinTimeReminder.setBackgroundResource(R.drawable.icon_video_tips2);
                params.rightMargin = sTip2RightMargin;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.topMargin = 0;
                mMinTimeReminder.setLayoutParams(params);
                break;
            }

            case GUIDESTATUS_FINISH_RECORD_AND_PREVIEW: {
                mMinTimeReminder.setText("录制完成，请点击预览");
                mMinTimeReminder.setBackgroundResource(R.drawable.icon_video_tips2);
                params.rightMargin = sTip2RightMargin;
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.topMargin = 0;
                mMinTimeReminder.setLayoutParams(params);
            }
            default: {
                break;
            }
        }
        mMinTimeReminder.setVisibility(View.VISIBLE);
    }

    /**
     * Reports an error but stops nothing. The report carries the code, the detail, the user id and
     * the vid parsed from the recording directory; when no vid can be parsed, for example before
     * recording has begun, a new one is generated. It then logs and shows the toast text, and each
     * caller decides whether to return or finish.
     */
    protected void abort(int reportErrorCode, String reportMsg, String toastMsg) {
        MakeVideoReportObj report = new MakeVideoReportObj();
        report.mErrorCode = reportErrorCode;
        report.mDetail = reportMsg;
        report.mUin = GloableValue.sUin;
        report.mVid = VidUtil.getVidFromSourceDirPath(mFileDir_clark);
        if (TextUtils.isEmpty(report.mVid)) {
            //兜底生成
            report.mVid = VidUtil.generateVid();
        }
        MakeVideoReporter.report(report.toString());

        TCLog.e(TAG, reportMsg);

        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the record guide and, when it is dismissed, the watermark-swipe guide. A cancelled
     * dialog is also dismissed, so the second guide follows the first either way, and cancelling
     * either one turns IS_SHOW_GUIDE_PANEL off.
     */
    private void showGuide() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                LocalConfig.putBool(IS_SHOW_GUIDE_PANEL, false);
            }
        };
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showGuide2();
            }
        };
        GuideDialog.showGuide(getActivity(), "record",
                R.layout.maxvideo_activity_guide_record, cancelListener, dismissListener);
    }

    private void showGuide2() {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                LocalConfig.putBool(IS_SHOW_GUIDE_PANEL, false);
            }
        };
        GuideDialog.showGuide(getActivity(), "sliding",
                R.layout.maxvideo_activity_guide_watermark, cancelListener);
    }

    /**
     * Finds and wires the views that all modes share. Clicks and touches go to this activity,
     * which forwards them to mModel. The next button starts disabled until checkCanNext enables it
     * once enough time has been recorded.
     */
    private void initUI() {
        mViewFlash = (ImageView) findViewById(R.id.img_title_flash);
        mViewFlash.setOnClickListener(this);

        mViewCamera = (ImageView) findViewById(R.id.img_title_camera);
        mViewCamera.setOnClickListener(this);

        mViewTitleBtnLeft = (Button) findViewById(R.id.btn_title_left);
        mViewTitleBtnLeft.setOnClickListener(this);

        mViewTitleBtnRight = (Button) findViewById(R.id.btn_title_right);
        mViewTitleBtnRight.setOnClickListener(this);
        mViewTitleBtnRight.setEnabled(false);

        mViewLocalVideoRelativeLayout = (RelativeLayout) findViewById(R.id.layout_relative_local_video);
        mViewLocalVideoLayout = (LinearLayout) findViewById(R.id.layout_local_video);
        mViewLocalVideoLayout.setOnClickListener(this);
        mViewLocalVideoIcon = (ImageView) findViewById(R.id.img_local_video);
        mViewLocalVideoText = (TextView) findViewById(R.id.txt_local_video);

        mViewWatermarkStoreLayout = (LinearLayout) findViewById(R.id.layout_watermark_store);
        mViewWatermarkStoreLayout.setOnClickListener(this);
        mViewWatermarkStore = (ImageView) findViewById(R.id.img_watermark_store);

        // The record button gets a touch listener for press-and-hold capture and a click listener
        // that the preview modes use for play and pause. RecordModel.onTouch returns false, so
        // clicks still fire after a touch.
        mViewRecord = (ImageView) findViewById(R.id.btn_record);
        mViewRecord.setOnTouchListener(this);
        mViewRecord.setOnClickListener(this);

        mViewProgress = (TCProgressBar) findViewById(R.id.progress);

        // The progress bar is scaled from the target FPS and the total duration, and it marks the
        // minimum length needed before moving on.
        mViewProgress.setMax(CodecParam.mDstVideoFPS, CodecParam.mTotalTime);
        mViewProgress.setMixTime(CodecParam.mMixTime);
        mMinTimeReminder = (TextView) findViewById(R.id.min_time_reminder);
        mMinTimeReminder.setVisibility(View.INVISIBLE);

        initUITest();

        mViewCameraPreviewLayout = (RelativeLayout) findViewById(R.id.layout_camera_preview);

        mViewMiddleLayout = (RelativeLayout) findViewById(R.id.layout_middle);
        mViewMiddleLayout.setOnTouchListener(this);

        middleFramelayout = (FrameLayout) findViewById(R.id.middle_framelayout);

        // The outer frame is as wide as the screen and 8 dp taller, and the inner layout holding
        // the preview and the watermark pager is an exact square. For example, a width of 1080
        // gives a 1080 by 1080 area.
        LinearLayout.LayoutParams mpp = (LinearLayout.LayoutParams) middleFramelayout.getLayoutParams();
        mpp.width = mDM.widthPixels;
        mpp.height = mDM.widthPixels + ScreenUtil.dip2px(8);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewMiddleLayout.getLayoutParams();
        p.width = mDM.widthPixels;
        p.height = mDM.widthPixels;

        // The inherited watermark setup runs last, once the middle layout it works with has its
        // size.
        initWatermark();

    }

    /**
     * Replaces mModel without tearing down the old one. switchMode is the variant that
     * uninitializes first and initializes after.
     */
    protected void setMode(int model) {
        switch (model) {
            case MODEL_PREVIEW: {
                mModel = new PreviewModel();
                break;
            }
            case MODEL_PREVIEW_NO_BACK: {
                mModel = new PreviewModelNoBack();
                break;
            }
            case MODEL_RECORD:
            default: {
                mModel = new RecordModel();
                break;
            }
        }
    }

    /**
     * Does nothing when no Model exists or the requested mode is already active. Otherwise the old
     * Model's unInit runs its pause, stop and destroy hooks before the new Model's init runs
     * initUI, start and resume, so the old mode's devices and players are released before the new
     * mode takes over the shared views.
     */
    private void switchMode(final int model) {
        if (mModel == null) {
            return;
        }

        if (model == mModel.mModelValue) {
            return;
        }
        mModel.unInit();
        setMode(model);
        mModel.init();
    }

    @Override
    public void onStart() {

        TCLog.i(TAG, "onStart()");

        super.onStart();
        if (mModel != null) {
            mModel.onStart();
        }
    }

    @Override
    public void onResume() {

        TCLog.i(TAG, "onResume()");

        // Cleared before anything else, so an init timeout that fires during resume treats the
        // screen as visible.
        mHasStop = false;
        super.onResume();

        // The watermark timer runs only while the screen is resumed: doOnPause cancels it and
        // doOnDestroy resets it.
        RecordManager.get().getWatermarkTimer().startTimer();
        setBGMusic();

        if (mModel != null) {
            mModel.onResume();
        }
    }

    /**
     * Stores the screen size in global fields and fixes the recording limit at 15000 ms. The
     * progress bar, the free-space check and the guide thresholds all read this limit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        TCLog.d(TAG, "onCreate!");

        mDM = getResources().getDisplayMetrics();

        GloableValue.W = mDM.widthPixels;
        GloableValue.H = mDM.heightPixels;
        CodecParam.mTotalTime = 15 * 1000;
    }

    @Override
    public void onPause() {

        TCLog.i(TAG, "onPause()");

        super.onPause();

        // After a manual teardown these steps have already run, so the lifecycle callbacks skip
        // them.
        if (!mFinishAndUnInit) {
            doOnPause();
        }
    }

    @Override
    public void onStop() {

        TCLog.i(TAG, "onStop()");
        // Set before the base call, so the init timeout sees the screen as stopped from here on.
        mHasStop = true;
        super.onStop();

        if (!mFinishAndUnInit) {
            doOnStop();
        }

    }

    @Override
    public void onDestroy() {

        TCLog.i(TAG, "onDestroy()");
        super.onDestroy();

        if (!mFinishAndUnInit) {
            doOnDestroy();
        }

        // Runs even after a manual teardown, since it is outside the flag check.
        Utils.fixInputMethodManager(getActivity());
    }

    /**
     * Teardown steps shared by the lifecycle callbacks and finishAndUnInit, which calls all three
     * at once.
     */
    private void doOnPause() {
        TCLog.i(TAG, "doOnPause()");

        RecordManager.get().getWatermarkTimer().cancelTimer();

        if (mModel != null) {
            mModel.onPause();
        }
    }

    private void doOnStop() {
        TCLog.i(TAG, "doOnStop()");

        if (mModel != null) {
            mModel.onStop();
        }
    }

    /**
     * Order matters: listeners and the codec callback are detached and the Model destroyed before
     * the codec and error center are recycled. The RecordManager singleton is destroyed last,
     * because every earlier step fetches its parts from it.
     */
    private void doOnDestroy() {
        TCLog.i(TAG, "doOnDestroy()");

        RecordManager.get().getWatermarkTimer().reset();

        if (mQZoneVideoWatermarkManagerProxy != null) {
            mQZoneVideoWatermarkManagerProxy.unregistDataListener(mWatermarkListUpdateListener);
            mQZoneVideoWatermarkManagerProxy.destroy();
        }

        RecordManager.get().getAVideoCodec().removeCodecCallback(this);

        if (mModel != null) {
            mModel.onDestroy();
        }

        RecordManager.get().getAVideoCodec().recycle();
        RecordManager.get().getErrorCenter().recycle();

        if (mViewNavigation != null) {
            mViewNavigation.setOnNumberChangeListener(null);
        }

        RecordManager.get().destory();

    }

    /**
     * Every click goes to the current Model, which decides what to do by view id.
     */
    @Override
    public void onClick(View v) {

        if (mModel != null) {
            mModel.onClick(v);
        }
    }

    /**
     * Returns false when no Model exists. An exception thrown by a Model's touch handling is
     * logged and the event is reported as not consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (mModel != null) {
            try {
                return mModel.dispatchTouchEvent(ev);
            } catch (Exception e) {
                TCLog.e(TAG, "dispatchTouchEvent() " + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Touches on the record button and the middle layout go to the Model; only RecordModel reacts
     * to them.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mModel != null) {
            return mModel.onTouch(v, event);
        }

        return false;
    }


    /**
     * The Model sees every result first, even a cancelled one, which lets PreviewModel clear its
     * held-audio flag; the activity itself then handles only results that were not cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        TCLog.w(TAG, "RESULT = " + resultCode + ", REQUEST = " + requestCode +
                ", DATA = " + (data == null || data.getExtras() == null ? "NULL" : data.getExtras().toString()));

        if (mModel != null) {
            mModel.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if (requestCode == REQEST_WATERMARK_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {
                chooseWatermark(data);
            }

        } else if (requestCode == REQUEST_LOCAL_VIDEO) {
            // A local video picked successfully ends this screen with RESULT_CANCELED, so the
            // caller gets no recorded file from here.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_CANCELED);
                finishAndUnInit();
            }

        } else if (requestCode == REQEST_BACKGROUND_MUSIC) {
            if (resultCode == Activity.RESULT_OK) {
                chooseBackgroundMusic(data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the local video picker, passing mRefer along; RecordModel allows it only while nothing
     * is recorded.
     */
    protected void onLocalVideo() {

        Intent intent = MaxVideoUtils.localVideoIntent(getActivity(), mRefer);
        startActivityForResult(intent, REQUEST_LOCAL_VIDEO);
    }

    protected void onBackgroundlMusic() {

        //设置当前音乐的index,send to musicchooser


        Intent intent = MaxVideoUtils.backgroundMusicIntent(getActivity(), selected_music_index);
        // The current music index goes to the chooser, and its result arrives in
        // chooseBackgroundMusic.
        startActivityForResult(intent, REQEST_BACKGROUND_MUSIC);
    }

    protected void onWatermarkStore() {


        Intent intent = MaxVideoUtils.watermarkStoreIntent(getActivity());
        startActivityForResult(intent, REQEST_WATERMARK_CHOOSE);
    }

    /**
     * Returning true keeps the screen open. Back is ignored while capture is running, because
     * Lock.CAPTURE_LOCK is set; then the Model may consume it; otherwise everything is torn down
     * and false is returned.
     */
    @Override
    protected boolean onBackPressed() {

        TCLog.i(TAG, "onBackPressed()");

        //录制中不能退出
        if (Lock.CAPTURE_LOCK) {
            return true;
        }

        if (mModel != null) {
            if (mModel.onBackPress()) {
                return true;
            }
        }

        finishAndUnInit();

        return false;
    }

    /**
     * Tears everything down at once instead of waiting for the lifecycle. Global state is released
     * first, and the flag is set last so that the later onPause, onStop and onDestroy do not
     * repeat the steps.
     */
    protected void finishAndUnInit() {
        TCLog.i(TAG, "finishAndUnInit()");
        GloableValue.unInit();

        doOnPause();
        doOnStop();
        doOnDestroy();
        finish();
        mFinishAndUnInit = true;
    }

    @Override
    protected void setViewPagerCurrentItem() {

        // Only the playback-only preview overrides the page choice. It jumps to the page whose
        // directory equals the watermark recorded with the video, and leaves the page unchanged
        // when there is none or no page matches.
        if (mModel == null || !(mModel instanceof PreviewModelNoBack)) {
            super.setViewPagerCurrentItem();
        } else {
            if (TextUtils.isEmpty(mWaterMark_clark)) {
                return;
            }

            List<WatermarkInfo> list = mAdapterWatermark.getWatermarkList();
            if (list == null) {
                return;
            }

            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (mWaterMark_clark.equals(list.get(i).mDir)) {
                    mViewViewpagerWatermark.setCurrentItem(i);
                    return;
                }
            }
        }

    }

    /**
     * A page change in the watermark pager reaches the Model here; only the preview Models react,
     * by restarting playback.
     */
    @Override
    protected void switchWatermark(IWatermark previous, IWatermark current) {

        if (mModel != null) {
            mModel.switchWatermark(previous, current);
        }
    }

    /**
     * Left empty: background music is played by PreviewModel through its own MediaPlayer.
     */
    @Override
    protected void setBGMusic() {

    }

    @Override
    protected void initWatermark() {

        super.initWatermark();


        // The pager's touch listener asks the Model whether to swallow the touch, and returning
        // true blocks swiping. RecordModel does this once any time is recorded, and the
        // playback-only preview always does.
        mViewViewpagerWatermark.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mModel != null) {
                    return mModel.onTouchViewpager();
                }

                return false;
            }
        });
    }

    /**
     * Forwarded to the Model; RecordModel uses it to add a progress divider at the current length.
     */
    @Override
    protected void otherHandle(int curtCnt) {

        if (mModel != null) {
            mModel.otherHandle(curtCnt);
        }
    }

    @Override
    protected boolean onHandleMessage(Message msg) {

        if (mModel != null) {
            return mModel.onHandleMessage(msg);
        }

        return false;
    }

    /**
     * Only the recording Model acts on timer ticks; -1 is returned when no Model exists.
     */
    @Override
    public int timeExpire(TCTimer.TCTimerCallback tcTimerCallback, boolean timeHasArrived, int curTime, int curCnt) {

        if (mModel != null) {
            return mModel.timeExpire(tcTimerCallback, timeHasArrived, curTime, curCnt);
        }

        return -1;
    }

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {

        boolean forbid = false;

        // Material-not-found errors from the codec are dropped here and never reach the Model;
        // every other event is forwarded.
        if (msg.mId == AVCodec.MSG_ERROR) {
            switch (msg.mParam0) {
                case ErrorCode.TMM_ERR_MATERIAL_NOT_FOUND:
                case ErrorCode.TMM_ERR_MATERIAL_IMAGE_NOT_FOUND: {
                    forbid = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        if (forbid) {
            return;
        }

        if (mModel != null) {
            mModel.onAVCodecEvent(callback, msg);
        }
    }

    @Override
    public void notify(Object sender, int eventId, Object... obj) {

        if (mModel != null) {
            mModel.notify(sender, eventId, obj);
        }
    }

    @Override
    public void onCallback(int fps) {

        if (mModel != null) {
            mModel.onCallback(fps);
        }
    }

    /**
     * The toast is built in a runnable posted to the handler, not on the calling thread; the error
     * code and the callback flag are not used.
     */
    @Override
    public final void showToast(final int errCode, final String errMsg, boolean needCallback) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows one blocking error dialog at a time, and while one is showing, later errors are only
     * logged. With needCallback the code and message are sent in the report first. The dialog's OK
     * button dismisses it and tears the whole screen down.
     */
    @Override
    public final void showErroDialog(final int errCode, final String errMsg, boolean needCallback) {

        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            TCLog.i(TAG, "showErroDialog(), mErrorDialog:isShowing, errCode:" + errCode + " msg:" + errMsg);
            return;
        }

        TCLog.i(TAG, "showErroDialog(), mErrorDialog:notShowing(), errCode:" + errCode + " msg:" + errMsg);

        if (needCallback) {
            mReport.mErrorCode = errCode;
            mReport.mDetail = errMsg;
            report();
        }

        getHandler().post(new Runnable() {
            @Override
            public void run() {


                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(errMsg)
                        .setNegativeButton(R.string.maxvideo_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mErrorDialog.dismiss();

                                finishAndUnInit();
                            }
                        })
                        .setCancelable(false)
                        .create();

                dialog.show();

                // The field is set after show inside the posted runnable, so the isShowing check
                // above only sees dialogs whose runnable has already run.
                RecordActivity.this.mErrorDialog = dialog;
            }
        });
    }

    /**
     * Debug controls: an FPS label, a settings shortcut, a reset of the camera format, rate and
     * size preferences, and a volume field.
     */
    private void initUITest() {
        mViewTestFPS = (TextView) findViewById(R.id.test_fps);

        mViewTestSetting = (TextView) findViewById(R.id.test_setting);
        mViewTestSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSetting();
            }
        });

        mViewTestReset = (TextView) findViewById(R.id.test_reset);
        mViewTestReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSetting();
            }
        });

        mViewTestVolume = (TextView) findViewById(R.id.test_volume);
        mViewTestEditVolume = (EditText) findViewById(R.id.test_ed_volume);
        mViewTestBtnVolume = (Button) findViewById(R.id.test_btn_volume);
        mViewTestBtnVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = mViewTestEditVolume.getText().toString();
                if (TextUtils.isEmpty(txt)) {
                    return;
                }
                try {
                    Integer.valueOf(txt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Height from width times the factor, truncated by the cast.
     */
    private int getHeight(int width, double scaleWH) {
        return (int) (width * scaleWH);
    }

    /**
     * Builds full-width params whose height follows the width-to-height factor; 0 or a negative
     * factor falls back to 4/3. Example: factor 1.5 on a 720-pixel-wide screen gives 720 by 1080.
     */
    private RelativeLayout.LayoutParams getParams(double scaleWH) {
        if (scaleWH <= 0.0) {
            scaleWH = DEFAULT_SCALE_WH;
        }
        int h = getHeight(mDM.widthPixels, scaleWH);
        TCLog.d(TAG, String.format("getParams scale:%f w:%d h:%d", scaleWH, mDM.widthPixels, h));
        return new RelativeLayout.LayoutParams(mDM.widthPixels, h);
    }

    /**
     * Besides showing the number, the latest FPS is stored in the report and later goes into the
     * parameter string sent on confirm.
     */
    private void showFPS(int fps) {
        mViewTestFPS.setText("fps:" + fps);
        mReport.mCameraFps = fps;
    }

    private void resetSetting() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        // Each of the three preference keys is set back to "-1" and written with a blocking
        // commit.
        editor.putString("format_id", "-1");
        editor.putString("framerate_id", "-1");
        editor.putString("size_id", "-1");
        editor.commit();
        Toast.makeText(getActivity(), "reset setting success!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The icon changes only while the flash button is visible; a hidden button keeps its old
     * image.
     */
    private void setFlashState(boolean flag) {
        if (mViewFlash != null && mViewFlash.getVisibility() == View.VISIBLE) {
            mViewFlash.setImageResource(flag ? R.drawable.maxvideo_selector_flash_state_open
                    : R.drawable.maxvideo_selector_flash_state_closed);
        }
    }

    private void hideSwitchCamera(boolean gone) {
        if (gone) {
            mViewCamera.setVisibility(View.GONE);
        } else {
            mViewCamera.setVisibility(View.VISIBLE);
        }
    }

    private void hideFlash(boolean gone) {
        if (gone) {
            mViewFlash.setVisibility(View.GONE);
        } else {
            mViewFlash.setVisibility(View.VISIBLE);
        }
    }

    private void enableFlash(boolean enable) {
        mViewFlash.setEnabled(enable);
    }

    /**
     * A missing index extra gives 0 and a missing resource gives -1. The Model then rebuilds its
     * player, which treats any resource below 1 as no music.
     */
    private void chooseBackgroundMusic(Intent data) {
        if (data == null) {
            return;
        }
        selected_music_index = data.getIntExtra(INTENT_PARAM_SELECT_MUSIC_INDEX, 0);
        selected_music_res = data.getIntExtra(INTENT_PARAM_SELECT_MUSIC, -1);
        mModel.initBGMusic();
    }

    /**
     * Selects the pager page whose watermark directory equals the returned path. A missing extra,
     * a path that does not exist on disk, or no matching page leaves the selection unchanged.
     */
    private void chooseWatermark(Intent data) {
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        String path = bundle.getString("watermark_path");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (!new File(path).exists()) {
            return;
        }
        List<WatermarkInfo> list = mAdapterWatermark.getWatermarkList();
        if (list == null) {
            return;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (path.equals(list.get(i).mDir)) {
                TCLog.d(TAG, String.format("mViewViewpagerWatermark.setCurrentItem:%d path:%s", i, list.get(i).mDir));
                mViewViewpagerWatermark.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Plays back the just-recorded video from mFileDir_clark under the watermark pager, with
     * optional background music from a raw resource. "Next" submits the recording and returns the
     * result, and "retake" deletes the draft and goes back to recording.
     */
    private class PreviewModel extends Model {
        protected TMMMediaView mTMMMediaView;
        protected MediaPlayer mMediaPlayer;
        /**
         * When true, releaseAudio keeps the shared audio resource. It is set before the music or
         * watermark chooser opens and cleared when any activity result returns.
         */
        protected boolean holdAudio = false;

        PreviewModel() {

            mModelValue = MODEL_PREVIEW;
        }

        @Override
        protected void unInit() {

            try {
                // Turns watermark updating back on before leaving, since playback end turns it
                // off. Any exception during teardown is only logged, so the mode switch still goes
                // on.
                IWatermark iw = getCurrentWatermark();
                if (iw != null) {
                    iw.setUpdate(true);
                }

                releaseAudio();

                super.unInit();
            } catch (Exception e) {

                TCLog.e(TAG, "PreviewModel unInit", e);
            }
        }

        @Override
        protected void initUI() {

            super.initUI();

            // Hides the recording-only controls and reuses the local-video slot as the entry to
            // the music chooser.
            mViewFlash.setVisibility(View.GONE);
            mViewCamera.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.GONE);

            mViewRecord.setEnabled(true);

            mViewLocalVideoLayout.setVisibility(View.VISIBLE);
            mViewLocalVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.maxvideo_selector_music_chooser));
            mViewLocalVideoText.setText(R.string.maxvideo_music);
            mViewLocalVideoText.setVisibility(View.VISIBLE);

            mViewWatermarkStore.setEnabled(true);
            mViewWatermarkStoreLayout.setEnabled(true);
            mViewWatermarkStoreLayout.setVisibility(View.VISIBLE);

            mViewTitleBtnLeft.setText(R.string.maxvideo_retake);
            mViewTitleBtnRight.setText(R.string.maxvideo_next);

            // The player is built before playback so that video and music can start together
            // below.
            initBGMusic();

            // Rebuilds the square middle area with the media view underneath and the watermark
            // pager on top, both sized with the layout's own params. The media view is created
            // with the application context held by GloableValue.
            mViewMiddleLayout.removeAllViews();
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewMiddleLayout.getLayoutParams();
            mTMMMediaView = new TMMMediaView(GloableValue.application);
            mViewMiddleLayout.addView(mTMMMediaView, p);
            mViewMiddleLayout.addView(mViewViewpagerWatermark, p);
            // Plays the directory the codec reported in MSG_RECORD_BEGIN.
            mTMMMediaView.setVideoPath(mFileDir_clark);
            mTMMMediaView.start();
            playMusic();

            setPlayerState();

            // Navigation is shown in this mode; the playback-only subclass hides it again.
            hideNavigation(false);
        }

        /**
         * Always releases any earlier player first. A resource id below 1 means no music:
         * mMediaPlayer then stays null, and every music method below returns early. The player is
         * created from the plugin manager's global context.
         */
        @Override
        protected void initBGMusic() {

            destroyBGMusic();

            if (selected_music_res < 1) {
                return;
            }

            Context context = PluginManager.getInstance(null).getGlobalContext();
            mMediaPlayer = MediaPlayer.create(context, selected_music_res);
        }

        /**
         * Set before a chooser opens and cleared in onActivityResult.
         */
        final void setHoldAudio(boolean isHold) {

            this.holdAudio = isHold;
        }

        /**
         * The shared audio resource from GloableValue is released unless a chooser opened from
         * this screen has put a hold on it.
         */
        final void releaseAudio() {

            if (!holdAudio) {
                GloableValue.releaseAudioResource();
            }
        }

        /**
         * Takes the shared audio resource on every resume, whatever the hold flag says.
         */
        final void holdAudio() {

            GloableValue.getAudioResource();
        }

        /**
         * Stops and releases the player and sets it to null, so later calls see no music.
         */
        final void destroyBGMusic() {
            if ( mMediaPlayer == null ) {
                return;
            }
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        /**
         * Restarts the music from the beginning: stopMusic rewinds, and re-prepares a player that
         * was not playing, before start is called.
         */
        final void replayBGMusic() {
            if ( mMediaPlayer == null ) {
                return;
            }

            stopMusic();
            mMediaPlayer.start();
        }

        /**
         * Pauses only a player that is playing, keeping its position so playMusic resumes from
         * there.
         */
        final void pauseBGMusic() {

            if ( mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
                mMediaPlayer.pause();
            }
        }

        final void playMusic() {
            if ( mMediaPlayer == null ) {
                return;
            }

            mMediaPlayer.start();

        }

        /**
         * Rewinds to 0. A playing player is paused first; one that is not playing is also
         * re-prepared, and the state and IO exceptions this can raise are ignored.
         */
        final void stopMusic() {

            if ( mMediaPlayer == null ) {
                return;
            }

            if ( mMediaPlayer.isPlaying() ) {
                mMediaPlayer.pause();
                mMediaPlayer.seekTo(0);
            } else {
                try {
                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.prepare();
                } catch (IllegalStateException e) {

                } catch (IOException e) {

                }
            }
        }

        /**
         * Shows the play or stop icon from the media view's playing state. It does nothing once
         * another Model has taken over, because runnables posted by this Model can still run after
         * a switch.
         */
        protected void setPlayerState() {

            if (!isSelfCurrentModel()) {
                return;
            }

            if (mViewRecord == null || mTMMMediaView == null) {
                mViewRecord.setImageResource(R.drawable.maxvideo_selector_stop);
            } else {
                mViewRecord.setImageResource(mTMMMediaView.isPlaying() ? R.drawable.maxvideo_selector_play :
                        R.drawable.maxvideo_selector_stop);
            }
        }

        /**
         * Changing the watermark restarts the video and the music from the beginning.
         */
        @Override
        protected void switchWatermark(IWatermark previous, IWatermark current) {
            if (mTMMMediaView != null) {
                mTMMMediaView.stop();
                mTMMMediaView.start();
                replayBGMusic();
            }
            setPlayerState();
        }

        /**
         * Takes the audio resource back, resumes the video view and restarts the music, turns
         * watermark updates on, then re-arms the one-shot guards of the four buttons so each can
         * be clicked once more.
         */
        @Override
        protected void onResume() {

            super.onResume();
            holdAudio();

            mTMMMediaView.onResume();
            replayBGMusic();

            if (getCurrentWatermark() != null) {
                getCurrentWatermark().setUpdate(true);
            }
            setPlayerState();
            // mFlagMap guards against double taps: a handler sets its view id to false before
            // acting, and onResume sets it back to true.
            mFlagMap.put(R.id.btn_title_left, true);
            mFlagMap.put(R.id.btn_title_right, true);
            mFlagMap.put(R.id.layout_local_video, true);
            mFlagMap.put(R.id.layout_watermark_store, true);


        }

        /**
         * Pauses video and music without rewinding, so onResume can carry on.
         */
        @Override
        protected void onPause() {

            super.onPause();

            if (mTMMMediaView != null) {
                mTMMMediaView.onPause();
            }
            pauseBGMusic();

        }

        /**
         * Stop rewinds the music and releases audio unless a chooser is pending.
         */
        @Override
        protected void onStop() {

            super.onStop();

            if (mTMMMediaView != null) {
                mTMMMediaView.stop();
            }
            stopMusic();
            releaseAudio();
        }

        /**
         * Releases the media view and the player for good and drops the audio resource unless a
         * chooser holds it.
         */
        @Override
        protected void onDestroy() {

            super.onDestroy();

            if (mTMMMediaView != null) {
                mTMMMediaView.release();
                mTMMMediaView = null;
            }

            destroyBGMusic();
            releaseAudio();
        }

        /**
         * Always consumes back. The first press deletes the saved draft and returns to recording;
         * the guard then makes later presses do nothing until the next resume.
         */
        @Override
        protected boolean onBackPress() {

            if (mFlagMap.get(R.id.btn_title_left))
            {
                mFlagMap.put(R.id.btn_title_left, false);
                TCLog.d("TAG", "RecordActivity onBackPress(), mModelValue:" + mModelValue);
                // The draft is deleted before the switch, so the recording Model will not offer to
                // restore this recording.
                RecordManager.get().getAVideoCodec().deleteDraft();//在preview时候返回，之后不再恢复草稿
                switchMode(MODEL_RECORD);
            }

            return true;
        }

        @Override
        protected void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_title_left: {
                    // Logs a click statistic for the preview cancel button before acting as back.
                    ClickReport.g().report("309", "20", "101"); //预览界面--取消按钮
                    onBackPress();
                    break;
                }
                case R.id.btn_title_right: {
                    // The next button completes only once per resume.
                    if (mFlagMap.get(R.id.btn_title_right))
                    {
                        mFlagMap.put(R.id.btn_title_right, false);
                        onComplete();
                    }

                    break;
                }
                case R.id.btn_record: {
                    onPlay();
                    break;
                }
                case R.id.layout_watermark_store: {
                    if (mFlagMap.get(R.id.layout_watermark_store)) {
                        mFlagMap.put(R.id.layout_watermark_store, false);

                        // The hold keeps the shared audio resource while the chooser is on top;
                        // onActivityResult clears it.
                        setHoldAudio(true);
                        onWatermarkStore();
                    }

                    break;
                }
                case R.id.layout_local_video: {
                    if (mFlagMap.get(R.id.layout_local_video))
                    {
                        mFlagMap.put(R.id.layout_local_video, false);

                        setHoldAudio(true);
                        onBackgroundlMusic();
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Any returning result, cancelled or not, ends the hold; a later stop will release
            // audio again.
            setHoldAudio(false);

        }

        /**
         * Reacts only to playback end, and only while this Model is current. The icon, the music
         * rewind and the stop of watermark updates are applied on the handler.
         */
        @Override
        public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {

            if (!isSelfCurrentModel()) {
                return;
            }

            switch (msg.mId) {
                case AVCodec.MSG_PLAY_END: {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setPlayerState();
                            stopMusic();

                            IWatermark cur = getCurrentWatermark();
                            if (cur != null) {
                                cur.setUpdate(false);
                            }
                        }
                    });

                    break;
                }

                default: {
                    break;
                }
            }

        }

        /**
         * Toggles video and music together, then sets watermark updating to match the new playing
         * state. A failure, such as a missing media view or watermark, is logged and ignored.
         */
        protected void onPlay() {
            try {
                if (mTMMMediaView.isPlaying()) {
                    mTMMMediaView.pause();
                    pauseBGMusic();
                } else {
                    mTMMMediaView.start();
                    playMusic();
                }

                setPlayerState();
                getCurrentWatermark().setUpdate(mTMMMediaView.isPlaying());
            } catch (Exception e) {
                TCLog.e(TAG, "onPlay", e);
            }
        }

        /**
         * Finishes the flow in order: stop playback and drop the player, close watermark marking,
         * pass the final watermark list to the codec, and submit the recording. Then the cover and
         * the music file are written into the recording directory before the result is filled in
         * and the screen is torn down.
         */
        private void onComplete() {
            if (mTMMMediaView != null) {
                mTMMMediaView.stop();
            }
            destroyBGMusic();

            // Marking must end before the list is handed to the codec, so the list the codec gets
            // is final.
            markUpWater();
            RecordManager.get().getAVideoCodec().updateWatermarkList(mWatermarkList);
            RecordManager.get().getAVideoCodec().recordSubmit();
            saveCoverFile();
            saveBGMusic();
            setResultAndFinish();
        }


        /**
         * Copies the chosen raw music resource to bgmusic.m4a in the recording directory in 1 KB
         * chunks. With no music selected, any earlier copy is deleted instead. Copy and close
         * failures are reported through abort, and the flow goes on.
         */
        private void saveBGMusic() {
            String bgMusicPath = mFileDir_clark + File.separator + "bgmusic.m4a";

            File bgFIle = new File(bgMusicPath);

            if (selected_music_res < 1) {
                bgFIle.delete();
                return;//无需保存
            }

            TCLog.d(TAG, "begin saveBGMusic:" + bgMusicPath);

            InputStream is = null;
            FileOutputStream fs = null;
            try {
                is = PluginManager.getInstance(null).getGlobalContext().getResources().openRawResource(selected_music_res);
                fs = new FileOutputStream(bgFIle);
                // The loop stops on the first read that returns 0 or -1.
                byte[] buff = new byte[1024];
                int count;
                while ((count = is.read(buff)) > 0) {
                    fs.write(buff, 0, count);
                }
                TCLog.d(TAG, "saveBGMusic() ok. ");
            } catch (Exception e) {
                String toastErrMsg = "保存背景音乐失败";
                int errCode = 7000;
                String msg = String.format("path:%s err:%s", bgMusicPath, e.getMessage());
                String reportErrMsg = toastErrMsg + "code=" + errCode;
                abort(errCode, msg, reportErrMsg);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    int errCode = 7001;
                    abort(errCode, String.format("path:%s err:%s", bgMusicPath, e.toString()), "保存背景音乐失败code=" + bgMusicPath);
                }
            }

        }
    }

    /**
     * Playback-only preview, entered with launch code 10010. It has no next, music or
     * watermark-store buttons, navigation is hidden, swiping is blocked, and back leaves the
     * screen.
     */
    private class PreviewModelNoBack extends PreviewModel {
        PreviewModelNoBack() {

            super();
            // Overrides the value set by the parent constructor, so isSelfCurrentModel and saved
            // state use mode 2.
            mModelValue = MODEL_PREVIEW_NO_BACK;
        }

        @Override
        protected void initUI() {

            super.initUI();
            mViewTitleBtnLeft.setText(R.string.maxvideo_back);
            // Made invisible rather than gone, so the title bar keeps its layout.
            mViewTitleBtnRight.setVisibility(View.INVISIBLE);
            mViewLocalVideoLayout.setVisibility(View.INVISIBLE);
            mViewWatermarkStoreLayout.setVisibility(View.INVISIBLE);
            hideNavigation(true);
        }

        /**
         * Does not call PreviewModel.onResume, so it neither takes the audio resource nor re-arms
         * any guard but the one on the back button.
         */
        @Override
        protected void onResume() {

            if (mTMMMediaView != null) {
                mTMMMediaView.onResume();
            }
            replayBGMusic();

            if (getCurrentWatermark() != null) {
                getCurrentWatermark().setUpdate(true);
            }

            setPlayerState();
            mFlagMap.put(R.id.btn_title_left, true);
        }

        /**
         * Only back and play/pause are handled; the hidden buttons are ignored.
         */
        @Override
        protected void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_title_left: {
                    onBackPress();
                    break;
                }
                case R.id.btn_record: {
                    onPlay();
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        protected boolean onBackPress() {

            if (mFlagMap.get(R.id.btn_title_left))
            {
                mFlagMap.put(R.id.btn_title_left, false);
                // Leaves the screen entirely instead of switching to recording; the draft is left
                // as it is.
                finishAndUnInit();
            }

            return true;
        }

        /**
         * Returning true from the pager's touch listener consumes the touch, so the watermark
         * cannot be changed here.
         */
        @Override
        protected boolean onTouchViewpager() {

            return true;
        }
    }


    /**
     * Records by press-and-hold. The camera preview, microphone and codec each report ready, and
     * capture may start only once all three have; each hold adds a segment, whose end shows as a
     * divider on the progress bar. It also handles drafts: the codec may report a saved draft to
     * restore, and leaving in the middle of a recording saves one.
     */
    private class RecordModel extends Model {
        /**
         * Delay before a single tap focuses, so that a drag of two or more move events can cancel
         * it first.
         */
        private static final int DELAY_CAMERA_FOUCS_MSG = 500;
        private static final int MOVE_CNT_MAX = 2;
        private static final String STRING_INIT = "初始化...";
        /**
         * Time in milliseconds that the codec, camera and microphone have to report ready; the
         * timeout acts only while a loading dialog exists.
         */
        private static final int INIT_MAX_TIME = 20 * 1000;//超过20秒，认为初始化失败

        /**
         * False only between initUI and the first onResume after it, which attaches the camera
         * preview view; later resumes reopen the devices instead.
         */
        private boolean isInitCamera = true;
        /**
         * Set once the queued setup in initDevice has created the microphone and opened the
         * camera; a resume before that skips reopening.
         */
        private boolean isDelayOK = false;
        /**
         * Loading dialog created by onSwitchCamera and reused for the processing and draft-saving
         * messages; null until the first camera switch.
         */
        private LoadingDialog mProgressDialog;
        private CameraPreview mViewCameraPreview;
        /**
         * Recorded length in milliseconds, set by timer ticks, draft loading and segment removal.
         * Any value above 0 means there is something to save, delete or preview.
         */
        private double mTotalTime;
        /**
         * Draft length reported by MSG_DRAFT_FOUND; loadDraft applies it and sets it back to 0.
         */
        private int mDraftTime;
        /**
         * Watermark records from the draft; on load they are appended to mWatermarkList and used
         * for the progress dividers.
         */
        private List<WatermarkRecordInfo> mDraftWatermarkList;
        private AudioCapture mAudioCapture;
        private AVCodec mAVCodec;

        /**
         * Window rectangle of the square preview area, computed on the first touch and cached.
         * Touches outside it never trigger focus or zoom.
         */
        private Rect mCameraRect;
        /**
         * Move events since the last down; at MOVE_CNT_MAX the pending focus message is cancelled.
         */
        private int mMoveCnt;
        /**
         * Number of finished hold-to-record segments, sent to the codec on confirm.
         */
        private int mClipCount = 0;
        /**
         * Segment records parsed from the draft; they give the progress dividers when the draft
         * has no watermark records.
         */
        private List<SegmentInfo> segmentInfoList;

        /**
         * Set by MSG_RECORD_BEGIN, EVENT_CREATE_CAMERA and AudioCapture.EVENT_INIT; isReady needs
         * all three.
         */
        private boolean mIsReadAVCodec = false;
        private boolean mIsReadCamera = false;
        private boolean mIsReadAudio = false;

        /**
         * mIsOK is set on confirm, and the other two by the first processed video frame and audio
         * buffer or by loadDraft. Once all three are set, checkOK pushes the watermark list to the
         * codec and clears them.
         */
        private boolean mIsOK = false;
        private boolean mIsOKVideo = false;
        private boolean mIsOKAudio = false;

        /**
         * Decides what PROCESS_DRAFT_SAVED does: true, set by the cancel sheet, finishes the
         * screen, and false, set by onPause, keeps it open.
         */
        private boolean mSaveDraftAndFinish = true;

        /**
         * True while the init timeout is armed and should act. dismissDailog clears it, so a
         * timeout that fires after the devices are ready does nothing.
         */
        private volatile boolean mShowingInit = false;//手动管理init状态
        //初始化超时策略：时间限制。
        private final Runnable mInitTimeoutRunnable = new Runnable() {

            @Override
            public void run() {
                // After INIT_MAX_TIME, if a loading dialog exists and init is still pending, the
                // dialog is dismissed. A stopped screen is then torn down quietly, while a visible
                // one shows error 1102, whose OK button also tears down; any exception here is
                // only logged.
                if (mProgressDialog != null && mShowingInit) {
                    TCLog.w(TAG, "mInitTimeoutRunnable timeout. mHasStop=" + mHasStop);
                    try {
                        dismissDailog();
                        if (mHasStop) {
                            finishAndUnInit();
                        } else {
                            showErroDialog(1102, "初始化失败,code=1102", true);
                        }
                    } catch (Exception e) {
                        TCLog.w(TAG, "mInitTimeoutRunnable run() " + e.getMessage());
                    }
                }
            }
        };

        RecordModel() {

            mModelValue = MODEL_RECORD;
        }

        /**
         * Saves the ready, OK and draft flags, so that a restored RecordModel goes on with the
         * same state; the base call stores the mode number.
         */
        @Override
        protected void onSaveState(Bundle bundle) {

            super.onSaveState(bundle);

            if (bundle == null) {
                return;
            }

            bundle.putBoolean("isInitCamera", isInitCamera);
            bundle.putBoolean("isDelayOK", isDelayOK);
            bundle.putDouble("mTotalTime", mTotalTime);
            bundle.putInt("mDraftTime", mDraftTime);
            bundle.putSerializable("mDraftWatermarkList", (Serializable) mDraftWatermarkList);
            bundle.putBoolean("mIsReadAVCodec", mIsReadAVCodec);
            bundle.putBoolean("mIsReadCamera", mIsReadCamera);
            bundle.putBoolean("mIsReadAudio", mIsReadAudio);
            bundle.putBoolean("mIsOK", mIsOK);
            bundle.putBoolean("mIsOKVideo", mIsOKVideo);
            bundle.putBoolean("mIsOKAudio", mIsOKAudio);
            bundle.putBoolean("mSaveDraftAndFinish", mSaveDraftAndFinish);
            bundle.putInt("mMoveCnt", mMoveCnt);
        }

        /**
         * Missing keys give false, 0 or null, which means not ready and nothing recorded.
         */
        @Override
        protected void onRestoreState(Bundle bundle) {

            super.onRestoreState(bundle);

            if (bundle == null) {
                return;
            }

            isInitCamera = bundle.getBoolean("isInitCamera");
            isDelayOK = bundle.getBoolean("isDelayOK");
            mTotalTime = bundle.getDouble("mTotalTime");
            mDraftTime = bundle.getInt("mDraftTime");
            mDraftWatermarkList = (List<WatermarkRecordInfo>) bundle.getSerializable("mDraftWatermarkList");
            mIsReadAVCodec = bundle.getBoolean("mIsReadAVCodec");
            mIsReadCamera = bundle.getBoolean("mIsReadCamera");
            mIsReadAudio = bundle.getBoolean("mIsReadAudio");
            mIsOK = bundle.getBoolean("mIsOK");
            mIsOKVideo = bundle.getBoolean("mIsOKVideo");
            mIsOKAudio = bundle.getBoolean("mIsOKAudio");
            mSaveDraftAndFinish = bundle.getBoolean("mSaveDraftAndFinish");
            mMoveCnt = bundle.getInt("mMoveCnt");
        }

        /**
         * Builds the devices again before the base init creates the UI and resumes; this path runs
         * when coming back from preview.
         */
        @Override
        protected void init() {

            initDevice();

            super.init();
        }

        /**
         * Removes the preview view from its container before the base teardown pauses, stops and
         * destroys the devices.
         */
        @Override
        protected void unInit() {
            mViewCameraPreviewLayout.removeAllViews();
            super.unInit();
        }

        /**
         * Clears mShowingInit even when no dialog is showing, which keeps the init timeout from
         * acting.
         */
        public void dismissDailog() {
            TCLog.i(TAG, "dismissDailog()");
            mShowingInit = false;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }


        /**
         * Sets up recording: loads the camera config, decides the flash and camera-switch buttons,
         * installs a record button image that looks the same enabled or disabled, and shows only
         * the watermark pager in the middle. It then arms the init timeout, resets progress and
         * shows the first guide tip.
         */
        @Override
        protected void initUI() {

            super.initUI();
            TCLog.d(TAG, "initUI");

            // Loaded first, because the flash checks below read ServerConfig.
            setConfigCameraPraram();

            // A flash flag of 0 means no flash, either from config or because the device lacks
            // one, and the button is then hidden.
            mViewFlash.setVisibility(View.VISIBLE);
            //没有可用的闪光灯时隐藏闪光灯按钮
            if (ServerConfig.get().mFlashLightFlag == 0)
            {
                hideFlash(true);
            }

            mViewProgress.setVisibility(View.VISIBLE);
            // The switch button is hidden when CameraControl reports that the camera cannot be
            // switched.
            hideSwitchCamera(!CameraControl.canSwitichCamera());
            if (ServerConfig.get().isConfigFlashLightFlag()) {
                if (ServerConfig.get().mFlashLightFlag == 0)
                {
                    hideFlash(true);
                }
            }

            mViewLocalVideoLayout.setVisibility(View.VISIBLE);
            mViewLocalVideoIcon.setImageResource(R.drawable.maxvideo_selector_local_video);
            mViewLocalVideoText.setText(R.string.maxvideo_video);

            // The same pressed image is used for both enabled states, so disabling the record
            // button at the length limit does not change its look.
            DisableGreyStatListDrawable ds = new DisableGreyStatListDrawable();
            Drawable record_pressed = getResources().getDrawable(R.drawable.maxvideo_record_pressed);
            ds.addState(new int[]{android.R.attr.state_enabled}, record_pressed);
            ds.addState(new int[]{-android.R.attr.state_enabled}, record_pressed);
            mViewRecord.setImageDrawable(ds);

            mViewRecord.setEnabled(true);

            mViewTitleBtnLeft.setText(R.string.maxvideo_cancel);
            mViewTitleBtnRight.setText(R.string.maxvideo_preview);

            // The preview view is not added here; it goes into its own container on the next
            // onResume.
            mViewMiddleLayout.removeAllViews();
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewMiddleLayout.getLayoutParams();
            mViewMiddleLayout.addView(mViewViewpagerWatermark, p);

            //开启超时，主动监测录制准备初始化的状态
            mShowingInit = true;//此处必须置为true
            // Arms the timeout; it acts only if a loading dialog exists and checkReady has not
            // removed it first.
            getHandler().postDelayed(mInitTimeoutRunnable, INIT_MAX_TIME);
            TCLog.i(TAG, "initUI() mShowingInit=true, postDelayed mInitTimeoutRunnable");

            // Makes the next onResume attach the preview view instead of reopening the camera.
            isInitCamera = false;
            // Clears the watermark list and the counters so the recording starts empty.
            onRest();

            setGuideDialog(GUIDESTATUS.GUIDESTATUS_TIP_PRESS);

            //从视频封面进入时隐藏水印入口
            if (isFromVideoCover()) {
                // When opened from the video-cover flow, watermarks are hidden, and checkCanNext
                // keeps the store hidden from then on.
                if (mViewWatermarkStoreLayout != null) {
                    mViewWatermarkStoreLayout.setVisibility(View.GONE);
                }
                View watermark = findViewById(R.id.watermark);
                if (watermark != null) {
                    watermark.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Builds the camera preview now but opens the camera and microphone in a runnable posted
         * to the handler. The order there is: create and init the mic, attach the camera
         * listeners, open and start the camera with its display, open and start the mic, and
         * finally set isDelayOK.
         */
        private void initDevice() {
            mAVCodec = RecordManager.get().getAVideoCodec();

            // The PropertyAdapter config value goes to the preview here and is stored in
            // ServerConfig.mProperty by setConfigCameraPraram.
            int property = getConfigInt("PropertyAdapter", 0);

            // A weak reference keeps the preview from holding the activity alive through its error
            // callback.
            mViewCameraPreview = new CameraPreview(getActivity(), mAVCodec, property, new WeakReference<ErrorCenter.ErrorHandleCallback>(RecordActivity.this));
            mViewCameraPreview.setId(R.id.camea_preview);

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mAudioCapture = new AudioCapture(getActivity());
                    mAudioCapture.addOnAudioRecordListener(RecordActivity.this);
                    mAudioCapture.init();

                    mViewCameraPreview.addOnCameraListener(RecordActivity.this);
                    mViewCameraPreview.setFpsCallback(RecordActivity.this);
                    mViewCameraPreview.openCamera();
                    mViewCameraPreview.startCamera();
                    mViewCameraPreview.setPreviewDisplayAndCallback();

                    mAudioCapture.openMic();
                    mAudioCapture.startMic();

                    isDelayOK = true;
                }
            });
        }

        /**
         * Scans the system feature list for the camera flash feature.
         */
        private boolean hasFlashLight() {
            PackageManager pm = getActivity().getPackageManager();
            FeatureInfo[] fi = pm.getSystemAvailableFeatures();
            for (FeatureInfo info : fi) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equalsIgnoreCase(info.name)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Resets ServerConfig and reloads it from config values. -1 marks an unset field for each
         * camera value, and a device without flash overrides the flash config with 0.
         */
        private void setConfigCameraPraram() {

            ServerConfig.get().reset();

            ServerConfig.get().mFrontCameraFlag = getConfigInt("ForeCamera", -1);
            ServerConfig.get().mFlashLightFlag = getConfigInt("FlashLight", -1);

            if (!hasFlashLight()) {
                ServerConfig.get().mFlashLightFlag = 0;
                TCLog.d(TAG, "Device has no flash light");
            }

            ServerConfig.get().mProperty = getConfigInt("PropertyAdapter", 0);

            // Back and front cameras have their own format, resolution, FPS range and rotation
            // values.
            ServerConfig.CameraParam backParam = new ServerConfig.CameraParam();
            backParam.mFormat = getConfigInt("BackColorSpace", -1);
            backParam.mWidth = getConfigInt("BackResolutionWidth", -1);
            backParam.mHeight = getConfigInt("BackResolutionHeight", -1);
            backParam.mFpsMix = getConfigInt("BackMinFps", -1);
            backParam.mFpsMax = getConfigInt("BackMaxFps", -1);
            backParam.mCaptureRotate = getConfigInt("BackCaptureRotate", -1);
            backParam.mSaveRotate = getConfigInt("BackSaveRotate", -1);
            ServerConfig.get().setBackCameraParam(backParam);

            ServerConfig.CameraParam foreParam = new ServerConfig.CameraParam();
            foreParam.mFormat = getConfigInt("ForeColorSpace", -1);
            foreParam.mWidth = getConfigInt("ForeResolutionWidth", -1);
            foreParam.mHeight = getConfigInt("ForeResolutionHeight", -1);
            foreParam.mFpsMix = getConfigInt("ForeMinFps", -1);
            foreParam.mFpsMax = getConfigInt("ForeMaxFps", -1);
            foreParam.mCaptureRotate = getConfigInt("ForeCaptureRotate", -1);
            foreParam.mSaveRotate = getConfigInt("ForeSaveRotate", -1);
            ServerConfig.get().setFrontCameraParam(foreParam);
        }

        @Override
        protected void onStart() {

            super.onStart();
            // The recording timer runs between onStart and onStop and reports its ticks to
            // timeExpire through this activity.
            RecordManager.get().getTCTimer().startTimer();
            RecordManager.get().getTCTimer().setCallbackProgress(RecordActivity.this);
        }

        @Override
        protected void onResume() {

            super.onResume();

            // Mutes ring sounds while the recording screen is in front; onPause turns them back
            // on.
            GloableValue.muteRingResource();

            mViewProgress.startTimer();

            // First resume after initUI: the preview view is attached with 4:3 params, and
            // EVENT_SET_CAMERA_PARAM later resizes it to the camera's real aspect.
            if (!isInitCamera) {
                isInitCamera = true;

                mViewCameraPreviewLayout.removeAllViews();

                RelativeLayout.LayoutParams params = getParams(0.0);

                mViewCameraPreviewLayout.addView(mViewCameraPreview, params);

                TCLog.i(TAG, "onResume setLayoutParams mViewCameraPreview w=" + params.width + " h=" + params.height);
            } else {
                // Later resumes reopen the devices released in onPause, but only after the first
                // device setup has run.
                if (!isDelayOK) {
                    return;
                }

                if (mViewCameraPreview != null) {
                    mViewCameraPreview.openCamera();
                    mViewCameraPreview.startCamera();
                    mViewCameraPreview.setPreviewDisplayAndCallback();
                }

                if (mAudioCapture != null) {
                    mAudioCapture.openMic();
                    mAudioCapture.startMic();
                }
            }

            // Runs on both paths before the guards are re-armed.
            mViewCameraPreview.setFirstFrame();

            // Re-arms the guards for next, local video and the watermark store; the left button
            // has no guard in this mode.
            mFlagMap.put(R.id.btn_title_right, true);
            mFlagMap.put(R.id.layout_local_video, true);
            mFlagMap.put(R.id.layout_watermark_store, true);

        }

        @Override
        protected void onPause() {

            super.onPause();

            GloableValue.demuteRingResource();

            mViewProgress.cancelTimer();

            // A hold in progress is ended before the camera and mic are released.
            onStopCapture();

            if (mViewCameraPreview != null) {
                // Drops any pending tap-to-focus before the camera goes away.
                getHandler().removeMessages(MSG_CAMERA_FOCUS);
                mViewCameraPreview.stopCamera();
                mViewCameraPreview.releaseCamera();
            }

            if (mAudioCapture != null) {
                mAudioCapture.stopMic();
                mAudioCapture.releaseMic();
            }

            // With recorded time and ready devices, leaving saves a draft, and mSaveDraftAndFinish
            // false keeps PROCESS_DRAFT_SAVED from finishing the screen. The watermark list goes
            // to the codec first, so the draft carries it.
            if (mTotalTime > 0 && isReady()) {
                TCLog.i(TAG, "RecordModel.onPause(), saveDraft");
                mSaveDraftAndFinish = false;
                mAVCodec.updateWatermarkList(mWatermarkList);//将水印列表同步到jni层
                mAVCodec.saveDraft();
            }
        }

        @Override
        protected void onStop() {

            super.onStop();
            // The callback is cleared so ticks stop reaching this activity while it is stopped.
            RecordManager.get().getTCTimer().cancelTimer();
            RecordManager.get().getTCTimer().setCallbackProgress(null);

        }

        @Override
        protected void onDestroy() {

            super.onDestroy();
            // The timer is reset before devices and the progress bar are destroyed.
            RecordManager.get().getTCTimer().reset();

            destory();
        }

        /**
         * With recorded time, back opens the cancel sheet instead of leaving; with none, the base
         * returns false and the activity tears down.
         */
        @Override
        protected boolean onBackPress() {

            if (mTotalTime > 0) {
                onCancel();
                return true;
            }
            return super.onBackPress();
        }

        @Override
        protected boolean onHandleMessage(Message msg) {

            // Nothing is handled if the activity's base handler refuses the message.
            if (!RecordActivity.super.onHandleMessage(msg)) {
                return false;
            }

            switch (msg.what) {
                // obj is the copy of the down event made in dispatchTouchEvent.
                case MSG_CAMERA_FOCUS: {
                    dispatchEventFocusAndZoom((MotionEvent) msg.obj);
                    break;
                }
                // The delayed dialog is shown only if a camera switch has already created one.
                case MSG_SHOW_DIALOG: {
                    if (msg.obj instanceof String && mProgressDialog != null) {
                        mProgressDialog.setMessage((String) msg.obj);
                        mProgressDialog.show();
                    }
                    break;
                }
                // Runs only while capture is on; checkFreeSpace queues the next check itself, so
                // the chain stops once capture ends.
                case MSG_CHECK_FREESPACE: {
                    if (Lock.CAPTURE_LOCK) {
                        checkFreeSpace();
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            // The base Model always returns true here.
            return super.onHandleMessage(msg);
        }

        /**
         * Before normal dispatch, touches inside the preview area drive camera focus and zoom. Two
         * or more pointers zoom, unless property flag 4 is set in ServerConfig.mProperty, in which
         * case they are swallowed; a single tap focuses after a delay, and a drag cancels that
         * focus.
         */
        @Override
        protected boolean dispatchTouchEvent(MotionEvent event) {

            int pointCnt = MotionEventUtil.getPointCnt(event);

            // A cancel event that arrives during capture is consumed here and never reaches the
            // views.
            if (Lock.CAPTURE_LOCK) {
                if (MotionEventUtil.getAction(event) == MotionEvent.ACTION_CANCEL) {
                    return true;
                }
            }

            // Computed once from the middle layout's window position and not updated if the layout
            // moves later.
            if (mCameraRect == null) {
                int[] location = new int[2];
                mViewMiddleLayout.getLocationInWindow(location);
                float left = location[0];
                float right = mViewMiddleLayout.getWidth() + left;
                float top = location[1];
                float bottom = mViewMiddleLayout.getHeight() + top;
                mCameraRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
            }

            if (mCameraRect != null && mCameraRect.contains((int) event.getX(), (int) event.getY())) {
                if (pointCnt > 1) {
                    if (PropertyAdapterUtil.isEnabled(ServerConfig.get().mProperty, 4)) {
                        return true;
                    }

                    return dispatchEventFocusAndZoom(event);
                } else {
                    switch (MotionEventUtil.getAction(event)) {
                        case MotionEvent.ACTION_DOWN: {
                            mMoveCnt = 0;
                            Message msg = Message.obtain();
                            msg.what = MSG_CAMERA_FOCUS;
                            msg.obj = MotionEvent.obtain(event);//MotionEvent对象会被系统重用，所以需要拷贝一份
                            // Focus is delayed 500 ms so that a drag counted in ACTION_MOVE can
                            // cancel it first.
                            getHandler().sendMessageDelayed(msg, DELAY_CAMERA_FOUCS_MSG);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mMoveCnt = 0;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            mMoveCnt++;
                            if (mMoveCnt >= MOVE_CNT_MAX) {
                                getHandler().removeMessages(MSG_CAMERA_FOCUS);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

            }

            // Every event not consumed above still goes through normal dispatch.
            return super.dispatchTouchEvent(event);
        }

        /**
         * Press-and-hold on the record button: down starts a segment, up ends it, and both refresh
         * the local-video/delete icon. Returns false so the click listener still gets the tap.
         */
        @Override
        protected boolean onTouch(View view, MotionEvent motionEvent) {

            switch (view.getId()) {

                case R.id.btn_record: {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startCapture();
                            switchIconStat();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            TCLog.d(TAG, "enter MotionEvent.ACTION_UP");
                            stopCapture();
                            switchIconStat();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            return false;
        }

        /**
         * Checks storage before starting. With the 15000 ms limit and 5000 ms recorded, 10000 ms
         * remain; 10 MB or less free refuses to start. Otherwise, if free bytes per remaining ms
         * are at or below 104857600 / 15000 = 6990 (integer division), it warns and starts the
         * once-a-second check, e.g. 50 MB gives 52428800 / 10000 = 5242.
         */
        private void startCapture() {

            int less_time = CodecParam.mTotalTime - (int) mTotalTime;
            if (less_time > 0) {
                long freeSpace = MaxVideoUtils.getStoreDirFreeSpace();
                TCLog.d(TAG, String.format("startCapture freespace:%d leftTime:%d", freeSpace, less_time));
                if (freeSpace <= 10 * 1024 * 1024) {
                    Toast.makeText(getActivity(), R.string.freespace_nospace_recordtip, Toast.LENGTH_LONG).show();
                    return;
                } else if (freeSpace / less_time <= 100 * 1024 * 1024 / (CodecParam.mTotalTime)) {
                    Toast.makeText(getActivity(), R.string.freespace_smallspace_tip, Toast.LENGTH_LONG).show();
                    RecordActivity.this.getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE, 1000);
                }
            }

            // Hides the current watermark's music and yellow elements when capture begins.
            IWatermark iw = getCurrentWatermark();
            if (iw != null) {
                iw.setVisibilityMusic(View.GONE);
                iw.setVisibilityYellow(View.GONE);
            }
            // The shrink animation plays only if capture really started, which needs all devices
            // ready and no capture running.
            if (onStartCapture()) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_grey_in);
                mViewRecord.startAnimation(anim);
            }

            // Any guide tip disappears as soon as the user presses.
            mMinTimeReminder.setVisibility(View.INVISIBLE);
        }

        /**
         * Ignored unless capture is running. It counts the segment and stops the devices, then
         * picks a tip from the total length: below the minimum, the short-recording tip; below the
         * limit minus 300 ms (14700 ms for a 15000 ms limit), the preview tip; otherwise the
         * finished tip.
         */
        private void stopCapture() {

            if (!Lock.CAPTURE_LOCK) {
                return;
            }
            mClipCount++;
            if (onStopCapture()) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale_normal_out);
                mViewRecord.startAnimation(anim);
            }
            if (mTotalTime < CodecParam.mMixTime) {
                setGuideDialog(GUIDESTATUS.GUIDESTATUS_LESS_TIME);
            } else if (mTotalTime < CodecParam.mTotalTime - 300) {
                setGuideDialog(GUIDESTATUS.GUIDESTATUS_TIP_PREVIEW);
            } else {
                setGuideDialog(GUIDESTATUS.GUIDESTATUS_FINISH_RECORD_AND_PREVIEW);
            }


        }

        /**
         * End of the cover flow, run right after onConfirm has asked the codec to end recording.
         * It uninitializes the Model, submits the recording, writes the cover and sets the result
         * without a preview step, then tears the activity down by hand and sets mFinishAndUnInit
         * as finishAndUnInit does.
         */
        private void finishAndSaveResultForVideoCover() {
            TCLog.d(TAG, "finishAndSaveResultForVideoCover");
            unInit();
            RecordManager.get().getAVideoCodec().recordSubmit();
            saveCoverFile();
            setResultOnly();
            RecordActivity.this.doOnPause();
            RecordActivity.this.doOnStop();
            RecordActivity.this.doOnDestroy();
            finish();
            mFinishAndUnInit = true;
        }


        @Override
        protected void onClick(View v) {

            super.onClick(v);

            // Logs the layout sizes on every click.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewMiddleLayout.getLayoutParams();
            LinearLayout.LayoutParams mpp = (LinearLayout.LayoutParams) middleFramelayout.getLayoutParams();
            TCLog.d(TAG, String.format("mDM.widthPixels:%d mViewMiddleLayout w:%d h:%d middleFramelayout w:%d h:%d", mDM.widthPixels, p.width, p.height, mpp.width, mpp.height));

            // No clicks are handled while capture is running.
            if (Lock.CAPTURE_LOCK) {
                return;
            }

            switch (v.getId()) {

                case R.id.btn_title_left: {
                    onBack();
                    break;
                }
                case R.id.btn_title_right: {
                    // One-shot guard: next works once per resume.
                    if (mFlagMap.get(R.id.btn_title_right))
                    {
                        mFlagMap.put(R.id.btn_title_right, false);

                        onConfirm();
                        // In the cover flow the preview step is skipped and the screen finishes
                        // right after confirm.
                        if (isFromVideoCover()) {
                            finishAndSaveResultForVideoCover();
                        }
                    }

                    break;
                }
                case R.id.img_title_flash: {
                    onSwitchFlash();
                    break;
                }
                case R.id.img_title_camera: {
                    onSwitchCamera();
                    break;
                }
                // Dual-purpose button. With nothing recorded it opens the local video picker; with
                // recorded time it deletes the last segment in two taps, the first marking it and
                // the second removing it.
                case R.id.layout_local_video: {
                    if (mTotalTime > 0) {
                        if (mViewProgress.isWarnLastDivide()) {
                            // removeLastDivide gives the recorded length that remains, and the
                            // codec capture, timer, preview frame index and frame count are all
                            // moved back to it.
                            mTotalTime = mViewProgress.removeLastDivide();
                            if (mTotalTime > 0) {
                                AVCodec.get().removeLastCapture();

                                RecordManager.get().getTCTimer().setCurTime((int) mTotalTime);

                                mViewCameraPreview.setFrameIndex(TCTimer.getCnt4Time((int) mTotalTime));
                                mCurtCnt = TCTimer.getCnt4Time((int) mTotalTime);
                                checkCanNext();
                            } else {
                                // Deleting the only segment resets everything through onRetake.
                                onRetake();
                            }

                        } else {
                            mViewProgress.setWarnLastDivide(true);
                        }
                    } else {
                        if (mFlagMap.get(R.id.layout_local_video))
                        {
                            mFlagMap.put(R.id.layout_local_video, false);
                            onLocalVideo();
                        }
                    }

                    //更新本地视频/删除按钮的状态
                    switchIconStat();
                    break;
                }
                case R.id.layout_watermark_store: {
                    if (mFlagMap.get(R.id.layout_watermark_store)) {
                        mFlagMap.put(R.id.layout_watermark_store, false);

                        onWatermarkStore();
                        ClickReport.g().report("309", "20", "103"); //录制界面-加载水印包按钮
                    }

                    break;
                }
                default: {
                    break;
                }
            }

        }

        /**
         * Ignores ticks from other timer callbacks. Each tick sets the frame count, and sets the
         * total to the tick time plus one step; it refreshes the UI at the front of the handler
         * queue and stops capture when the timer reports the limit reached.
         */
        @Override
        protected int timeExpire(TCTimer.TCTimerCallback tcTimerCallback, boolean timeHasArrived, int curTime, int curCnt) {

            if (tcTimerCallback != RecordActivity.this) {
                return -1;
            }

            mCurtCnt = curCnt;

            // One step is added, so the total counts the tick that just ended.
            mTotalTime = TCTimer.getStepTime() + curTime;

            checkCanNext(true, timeHasArrived);
            if (timeHasArrived) {
                onStopCapture();
            }
            endMarkUpWater();
            return 0;
        }

        @Override
        protected void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {

            switch (msg.mId) {

                // Only these three init errors dismiss the loading dialog; other codec errors are
                // ignored in this Model.
                case AVCodec.MSG_ERROR: {
                    switch (msg.mParam0) {
                        case ErrorCode.TMM_ERR_INIT_INVALID_PARAM:
                        case ErrorCode.TMM_ERR_INIT_CREATE_DIR:
                        case ErrorCode.TMM_ERR_INIT_BEGINBATCH: {

                            this.initFailed();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // The codec found a draft. Its length, watermark records and segment string are
                // kept, and the restore dialog is shown from the handler.
                case AVCodec.MSG_DRAFT_FOUND: {
                    mDraftTime = msg.mParam0;
                    mDraftWatermarkList = WatermarkRecordInfo.getWatermarkRecordInfo4Jsons((String) msg.mObj0);
                    this.segmentInfoList = getSegmentInfoListFromString((String) msg.mObj1);
                    TCLog.d(TAG, String.format("onAVCodecEvent() ,totalTime:%d, obj0:%s obj1:%s", msg.mParam0, msg.mObj0, msg.mObj1));
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showLoadDraftDialog();
                        }
                    });
                    break;
                }
                // Recording has begun in a new source directory, which becomes the shared file
                // directory; the codec is marked ready, and the vid for reports is parsed from the
                // path.
                case AVCodec.MSG_RECORD_BEGIN: {
                    String sourceDir = (String) msg.mObj0;
                    mFileDir_clark = sourceDir;
                    mIsReadAVCodec = true;

                    // checkReady(true) runs the dialog and toast part on the handler.
                    checkReady(true);

                    mReport.mVid = VidUtil.getVidFromSourceDirPath(sourceDir);

                    TCLog.d(TAG, "onAVCodecEvent() MSG_RECORD_BEGIN_SUCCESS_CALLBACK. mIsReadAVCodec = true mReport.mVid=" + mReport.mVid);

                    break;
                }
                case AVCodec.MSG_PROCESS_END: {
                    int processCode = msg.mParam0;
                    TCLog.d(TAG, "onAVCodecEvent() MSG_PROCESS_END, msg.mParam0:" + msg.mParam0);
                    switch (processCode) {
                        // Draft saved: the delayed loading dialog is cancelled or dismissed, and
                        // the screen finishes only when the save came from the cancel sheet.
                        case AVCodec.PROCESS_DRAFT_SAVED: {

                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {

                                    getHandler().removeMessages(MSG_SHOW_DIALOG);
                                    if (mProgressDialog != null) {
                                        dismissDailog();
                                    }

                                    if (mSaveDraftAndFinish) {
                                        finishAndUnInit();
                                    }

                                }
                            });

                            break;
                        }
                        // Recording end carries the frame count in mParam1, and its length in time
                        // goes into the report. The Model then switches to preview, except in the
                        // cover flow, whose finish has already run in onClick.
                        case AVCodec.PROCESS_RECORD_END: {
                            mTotalFrame_clark = msg.mParam1;

                            mReport.mDuration = TCTimer.getTime4Cnt(mTotalFrame_clark);
                            TCLog.d(TAG, "onAVCodecEvent(), mReport.mDuration:" + mReport.mDuration);
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    getHandler().removeMessages(MSG_SHOW_DIALOG);
                                    if (mProgressDialog != null) {
                                        dismissDailog();
                                    }
                                    if (isFromVideoCover()) {
                                        TCLog.d(TAG, "cover@  isFromVideoCover not goto preview page");
                                    } else {
                                        switchMode(MODEL_PREVIEW);
                                    }

                                }
                            });

                            break;
                        }
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }

        /**
         * Camera and audio events reach the Model here through this activity. A camera parameter
         * change resizes the preview, a flash change updates the icon, and camera creation marks
         * the camera ready or fails init; the first processed frame and audio buffer feed the OK
         * flags.
         */
        @Override
        protected void notify(Object sender, int eventType, Object... eventData) {

            if (sender instanceof CameraControl) {

                switch (eventType) {

                    case CameraControl.OnCameraListener.EVENT_SET_CAMERA_PARAM: {

                        if (eventData != null) {
                            if (eventData[0] instanceof CustomSize) {
                                CustomSize cs = (CustomSize) eventData[0];
                                if (mViewCameraPreviewLayout.getChildCount() > 0) {
                                    View view = mViewCameraPreviewLayout.getChildAt(0);
                                    // Resizes only when the current height differs from the width
                                    // times the camera's factor.
                                    if (view.getHeight() != getHeight(mDM.widthPixels, cs.getScaleWH())) {
                                        RelativeLayout.LayoutParams params =
                                                getParams(cs.getScaleWH());
                                        view.setLayoutParams(params);

                                        TCLog.i(TAG, "OnCameraListener.EVENT_SET_CAMERA_PARAM setLayoutParams mViewCameraPreview w="
                                                + params.width + " h=" + params.height);
                                    }
                                }
                            } else if (eventData[0] instanceof String) {
                                String error = (String) eventData[0];
                                TCLog.e(TAG, " " + error);
                            }
                        }

                        break;
                    }

                    case CameraControl.OnCameraListener.EVENT_MODIFY_FLASH_FLAG: {
                        if (eventData == null) {
                            break;
                        }
                        if (eventData[0] instanceof Boolean) {
                            boolean flag = (Boolean) eventData[0];
                            setFlashState(flag);
                        }
                        break;
                    }
                    case CameraControl.OnCameraListener.EVENT_CREATE_CAMERA: {

                        if (eventData == null) {
                            break;
                        }

                        // A Boolean means the camera was created; a String means it failed.
                        if (eventData[0] instanceof Boolean) {
                            mIsReadCamera = true;
                            checkReady();

                            TCLog.d(TAG, "mIsReadCamera = true");

                            //配置为不使用闪光灯时隐藏按钮，否则根据是否后置摄像头启用闪光灯
                            if (ServerConfig.get().isConfigFlashLightFlag() && ServerConfig.get().mFlashLightFlag == 0)
                            {
                                hideFlash(true);
                            }
                            else
                            {
                                // The Boolean is read as "back camera", and flash is enabled only
                                // then, unless the config hides the button.
                                boolean isBackCamera = (Boolean) eventData[0];
                                enableFlash(isBackCamera);
                            }
                            // Icon and switch button are refreshed after every camera creation,
                            // including the one after onSwitchCamera.
                            setFlashState(mViewCameraPreview.getFlashFlag());
                            hideSwitchCamera(!CameraControl.canSwitichCamera());
                        } else if (eventData[0] instanceof String) {
                            this.initFailed();
                        }

                        break;
                    }
                    // First frame processed; one of the three flags checkOK needs.
                    case CameraControl.OnCameraListener.EVENT_HANDLE_ONE_FRAME: {
                        mIsOKVideo = true;

                        checkOK();

                        break;
                    }

                    default: {
                        break;
                    }
                }
            } else if (sender instanceof AudioCapture) {
                switch (eventType) {

                    case AudioCapture.EVENT_INIT: {

                        Log.d(TAG, "RecordActivity onAudioRecordEvent(), init");

                        // Audio init counts as success only with a true Boolean; anything else,
                        // including missing data, fails init.
                        if (eventData != null && eventData[0] instanceof Boolean && ((Boolean) eventData[0])) {
                            mIsReadAudio = true;
                            checkReady();

                            TCLog.d(TAG, "mIsReadAudio = true");
                        } else {
                            this.initFailed();
                        }

                        break;
                    }
                    // First audio buffer processed; the audio half of checkOK.
                    case AudioCapture.EVENT_HANDLE_AUDIO: {
                        mIsOKAudio = true;

                        checkOK();

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        @Override
        protected void onCallback(int fps) {

            showFPS(fps);
        }

        /**
         * Adds a progress divider at the current recorded length; nothing is added at 0.
         */
        @Override
        protected void otherHandle(int curtCnt) {

            if (mTotalTime != 0) {
                mViewProgress.addDivide((int) mTotalTime);
            }
        }

        /**
         * Blocks watermark swiping once any time is recorded; before that, the base allows it.
         */
        @Override
        protected boolean onTouchViewpager() {
            return mTotalTime > 0 ? true : super.onTouchViewpager();
        }

        /**
         * Parses the draft's segment string: segments are separated by '|' and fields by ','. The
         * first four fields are audio length, video length, frame count and duration, and a
         * segment with fewer than four fields or a non-number is skipped. Example:
         * "10,20,30,1500|" gives one record with duration 1500, and the empty part after '|' is
         * skipped; null or empty input returns null.
         */
        private List<SegmentInfo> getSegmentInfoListFromString(String source) {
            if (TextUtils.isEmpty(source)) {
                return null;
            }
            List<SegmentInfo> rets = new LinkedList<SegmentInfo>();
            String[] segments = source.split("\\|");
            SegmentInfo newone;
            for (String segment : segments) {
                if (segment.isEmpty()) {
                    continue;
                }
                String[] fields = segment.split(",");
                if (fields.length < 4) {
                    TCLog.e(TAG, String.format("%s cannot parse to SegmentInfo", segment));
                    continue;
                }
                try {
                    newone = new SegmentInfo();
                    newone.audiolen = Integer.parseInt(fields[0]);
                    newone.videolen = Integer.parseInt(fields[1]);
                    newone.frameCount = Integer.parseInt(fields[2]);
                    newone.duration = Integer.parseInt(fields[3]);
                    rets.add(newone);
                } catch (NumberFormatException e) {
                    TCLog.e(TAG, segment + "parse to SegmentInfo failed.", e);
                }
            }
            return rets;
        }

        /**
         * Sets up the local-video slot. Idle with nothing recorded, it shows the local-video icon
         * and label at weight 1. Otherwise it shows the delete icon at weight 0.7, disabled during
         * capture and selected when the last segment is marked for deletion, and flash and camera
         * switching are disabled during capture.
         */
        private void switchIconStat() {

            if (!Lock.CAPTURE_LOCK && !(mTotalTime > 0)) {
                if (mViewLocalVideoText.getVisibility() != View.VISIBLE) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewLocalVideoRelativeLayout.getLayoutParams();
                    TCLog.d(TAG, String.format("2weight:%f %s", p.weight, p));
                    p.weight = 1f;
                    mViewLocalVideoRelativeLayout.setLayoutParams(p);
                    mViewLocalVideoIcon.setImageResource(R.drawable.maxvideo_selector_local_video);
                    mViewLocalVideoText.setVisibility(View.VISIBLE);
                }


            } else {

                if (mViewLocalVideoText.getVisibility() != View.GONE) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mViewLocalVideoRelativeLayout.getLayoutParams();
                    TCLog.d(TAG, String.format("1weight:%f %s", p.weight, p));
                    p.weight = 0.7f;
                    mViewLocalVideoRelativeLayout.setLayoutParams(p);
                    mViewLocalVideoText.setVisibility(View.GONE);
                }
                mViewLocalVideoIcon.setImageResource(R.drawable.maxvideo_del_icon_state);
                mViewLocalVideoIcon.setEnabled(!Lock.CAPTURE_LOCK);
                mViewLocalVideoIcon.setSelected(mViewProgress.isWarnLastDivide());

                enableFlash(!Lock.CAPTURE_LOCK);
                mViewCamera.setEnabled(!Lock.CAPTURE_LOCK);

            }
        }

        /**
         * With recorded time, opens the cancel sheet; with none, deletes any draft and leaves.
         */
        private void onBack() {

            if (mTotalTime > 0) {
                onCancel();
                return;
            }
            mAVCodec.deleteDraft();
            finishAndUnInit();
        }

        /**
         * Detaches this activity from the preview and mic before destroying them, then recycles
         * the progress bar.
         */
        private void destory() {

            if (mViewCameraPreview != null) {
                mViewCameraPreview.removeOnCameraListener(RecordActivity.this);
                mViewCameraPreview.setFpsCallback(null);
                mViewCameraPreview.destory();
            }
            if (mAudioCapture != null) {
                mAudioCapture.removeOnAudioRecordListener(RecordActivity.this);
                mAudioCapture.destory();
            }
            if (mViewProgress != null) {
                mViewProgress.recycle();
            }
        }

        /**
         * Storage check once a second during capture. A negative reading retries, 10 MB or less
         * stops capture and tells the user, and 30 MB or less warns and goes on; every path that
         * goes on replaces any queued check with a new one.
         */
        private void checkFreeSpace() {
            long freeSpace = MaxVideoUtils.getStoreDirFreeSpace();
            TCLog.d(TAG, String.format("checkFreeSpace freespace:%d", freeSpace));
            if (freeSpace < 0) {
                RecordActivity.this.getHandler().removeMessages(MSG_CHECK_FREESPACE);
                RecordActivity.this.getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE, 1000);
            } else if (freeSpace <= 10 * 1024 * 1024) {
                stopCapture();
                Toast.makeText(getActivity(), R.string.freespace_nospace_recordtip, Toast.LENGTH_LONG).show();
            } else {
                if (freeSpace <= 30 * 1024 * 1024) {
                    Toast.makeText(getActivity(), R.string.freespace_smallspace_tip, Toast.LENGTH_LONG).show();
                }
                RecordActivity.this.getHandler().removeMessages(MSG_CHECK_FREESPACE);
                RecordActivity.this.getHandler().sendEmptyMessageDelayed(MSG_CHECK_FREESPACE, 1000);
            }
        }

        private void checkCanNext() {
            checkCanNext(false, false);
        }

        /**
         * Refreshes the recording UI from mTotalTime: progress, next enabled from the minimum
         * length on, record button disabled at the limit, watermark store shown only before
         * recording and outside the cover flow, and navigation hidden once recording exists. With
         * postRun the same work runs at the front of the handler queue, and only that path also
         * refreshes the icon when the limit is reached.
         */
        private void checkCanNext(boolean postRun, final boolean isOver) {
            if (postRun) {
                RecordActivity.this.getHandler().postAtFrontOfQueue(new Runnable() {
                    public void run() {
                        //1.设置进度条进度
                        mViewProgress.setProgress((int) mTotalTime, isOver);

                        //2.上方右侧按钮置灰
                        if (mTotalTime >= CodecParam.mMixTime) {
                            mViewTitleBtnRight.setEnabled(true);
                        } else {
                            mViewTitleBtnRight.setEnabled(false);
                        }
                        //3.开始录制按钮分离操作
                        mViewRecord.setEnabled(!isOver);

                        if (isOver)
                        {
                            switchIconStat();
                        }

                        //5.水印按钮
                        int visibility = isFromVideoCover() ? View.GONE : (mTotalTime > 0) ? View.GONE
                                : View.VISIBLE;
                        mViewWatermarkStoreLayout.setVisibility(visibility);
                        //6.工具栏按钮
                        hideNavigation((mTotalTime > 0) ? true : false);
                    }
                });
            } else {
                mViewProgress.setProgress((int) mTotalTime, isOver);
                //2.上方右侧按钮置灰
                if (mTotalTime >= CodecParam.mMixTime) {
                    mViewTitleBtnRight.setEnabled(true);
                } else {
                    mViewTitleBtnRight.setEnabled(false);
                }
                //3.开始录制按钮分离操作
                mViewRecord.setEnabled(!isOver);
                //5.水印按钮
                int visibility = isFromVideoCover() ? View.GONE : (mTotalTime > 0) ? View.GONE
                        : View.VISIBLE;
                mViewWatermarkStoreLayout.setVisibility(visibility);
                //6.工具栏按钮
                hideNavigation((mTotalTime > 0) ? true : false);
            }
        }

        /**
         * Hands the event to the preview's own touch handling; false when there is no preview.
         */
        private boolean dispatchEventFocusAndZoom(MotionEvent event) {

            if (mViewCameraPreview != null) {
                return mViewCameraPreview.onTouch(event);
            }

            return false;
        }

        /**
         * Starts a segment only when ready and not already capturing. Lock.CAPTURE_LOCK is the
         * global flag that back, clicks and touch dispatch check, and it is set before anything
         * else starts. Start order: codec, watermark marking, preview, mic.
         */
        private boolean onStartCapture() {

            if (!isReady()) {
                return false;
            }

            if (!Lock.CAPTURE_LOCK) {
                Lock.CAPTURE_LOCK = true;
                Lock.CAPTURE_START_TIMESTAMP = System.currentTimeMillis();

                // The progress bar's running flag is false during capture and set back to true
                // when capture stops.
                mViewProgress.setIsRunning(false);

                TCLog.d(TAG, "enter onStartCapture");

                AVCodec.get().startCapture();
                startMarkUpWater();
                mViewCameraPreview.startCapture();
                mAudioCapture.startRecord();

                if (mViewCameraPreview != null) TCLog.i(TAG, "onStartCapture() get mViewCameraPreview w="
                        + mViewCameraPreview.getWidth() + " h=" + mViewCameraPreview.getHeight());

                return true;
            } else {

                return false;
            }
        }

        /**
         * Reverse of onStartCapture: clears the lock, stops preview and mic, then the codec.
         * Returns false when not ready or when nothing was running.
         */
        private boolean onStopCapture() {

            if (!isReady()) {
                return false;
            }

            if (Lock.CAPTURE_LOCK) {
                Lock.CAPTURE_LOCK = false;
                mViewProgress.setIsRunning(true);
                mViewCameraPreview.stopCapture();
                mAudioCapture.stopRecord();
                AVCodec.get().stopCapture();

                return true;
            } else {
                return false;
            }
        }

        /**
         * Toggles flash; the icon changes when the camera reports EVENT_MODIFY_FLASH_FLAG.
         */
        private void onSwitchFlash() {
            if (!isReady()) {
                return;
            }

            mViewCameraPreview.modifyFlashFlag(!mViewCameraPreview.getFlashFlag());
        }

        /**
         * Shows the loading dialog, arms the init timeout and marks the camera not ready, then
         * switches. EVENT_CREATE_CAMERA marks it ready again, and checkReady dismisses the dialog.
         */
        private void onSwitchCamera() {
            if (!isReady()) {
                return;
            }
            mProgressDialog = new LoadingDialog(getActivity(), STRING_INIT);
            mProgressDialog.show();

            //开启超时，主动监测录制准备初始化的状态
            mShowingInit = true;
            getHandler().postDelayed(mInitTimeoutRunnable, INIT_MAX_TIME);
            TCLog.i(TAG, "onSwitchCamera() mShowingInit=true, postDelayed mInitTimeoutRunnable");

            mIsReadCamera = false;

            mViewCameraPreview.switchCamera();
        }

        /**
         * Once confirm, the first video frame and the first audio buffer have all happened, sends
         * the watermark list to the codec and clears the three flags, so the list is sent once per
         * round.
         */
        private void checkOK() {

            if ( isOK() ) {
                resetOKState();
                mAVCodec.updateWatermarkList(mWatermarkList);
            }
        }

        /**
         * The cancel sheet opens only when the devices are ready.
         */
        private void onCancel() {

            if (!isReady()) {
                return;
            }

            this.showCancelActionSheet();
        }

        /**
         * Confirm: sets the OK flag, schedules the processing dialog 1 s later, and sends the
         * codec "clips,duration,fps,gain". Example: 3 clips, frame index 300 at a target of 20
         * FPS, 270 written frames and a camera rate of 25 give "3,15,25,0.9".
         */
        private void onConfirm() {
            mMinTimeReminder.setVisibility(View.INVISIBLE);
            if (!isReady()) {
                return;
            }
            mIsOK = true;
            checkOK();
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_DIALOG;
            msg.obj = "处理中...";
            getHandler().sendMessageDelayed(msg, DELAY_SHOW_DIALOG);
            int totalFrame = mViewCameraPreview.getFrameIndex();
            int curFrame = mViewCameraPreview.getWriteFrameCount();
            // Integer division, so 310 frames at 20 FPS also give 15.
            int duration = totalFrame / CodecParam.mDstVideoFPS;
            float gain = (float) curFrame / (float) totalFrame;

            String param = new StringBuilder().append(mClipCount).append(",").append(duration)
                    .append(",").append(mReport.mCameraFps).append(",").append(gain).toString();

            RecordManager.get().getAVideoCodec().recordEnd(param);
        }

        /**
         * Start-of-recording reset used by initUI. It clears watermarks, counters and progress but
         * keeps the codec state and files, unlike onRetake.
         */
        private void onRest() {
            RecordActivity.this.resetWatermarkList();
            checkCanNext();

            mCurtCnt = 0;

            RecordManager.get().getTCTimer().setCurCnt(0);
            RecordManager.get().getWatermarkTimer().setCurCnt(0);

            mViewProgress.reset();
            setBGMusic();

        }

        /**
         * Full restart: clears the watermark list, file paths, total time and OK flags, tells the
         * codec to retake, resets preview, mic and counters, then resets the progress bar and the
         * record button.
         */
        private void onRetake() {


            RecordActivity.this.resetWatermarkList();
            resetFilePath();

            mTotalTime = 0;
            // Refreshes buttons and visibility for an empty recording.
            checkCanNext();


            resetOKState();


            mAVCodec.retake();


            mViewCameraPreview.reset();
            mAudioCapture.reset();

            mCurtCnt = 0;

            RecordManager.get().getTCTimer().setCurCnt(0);
            RecordManager.get().getWatermarkTimer().setCurCnt(0);

            setBGMusic();

            resetUI();

        }

        private void resetUI() {

            mViewProgress.reset();
            mViewRecord.setEnabled(true);

            setGuideDialog(GUIDESTATUS.GUIDESTATUS_LESS_TIME);
            mMinTimeReminder.setVisibility(View.INVISIBLE);
        }

        /**
         * Asks whether to restore the draft. The button labelled no retakes and the one labelled
         * yes loads; the dialog cannot be cancelled, so one of them must be chosen.
         */
        private void showLoadDraftDialog() {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.maxvideo_tips_load_draft)
                    .setPositiveButton(R.string.maxvideo_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRetake();
                        }
                    })
                    .setNegativeButton(R.string.maxvideo_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadDraft();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }

        /**
         * Shows the cancel choices, one sheet at a time. The switch is keyed on which + 1: case 1
         * matches which 0, case 2 matches which 1, case 0 matches which -1, and any other value
         * falls to default.
         */
        private void showCancelActionSheet() {

            if (mActionSheet != null && mActionSheet.isShowing()) {
                return;
            }

            ActionSheet actionSheet = ActionSheet.create(getActivity(), false);
            String[] array = getResources().getStringArray(R.array.maxvideo_cancel_record);
            // Buttons come from string array entries 1 to 3; entry 0 is not used.
            actionSheet.addButton(array[1]);
            actionSheet.addButton(array[2], ActionSheet.RED_STYLE_BTN);
            actionSheet.addCancelButton(array[3]);
            actionSheet.setOnButtonClickListener(new ActionSheet.OnButtonClickListener() {
                @Override
                public void OnClick(View sender, int which) {

                    // The sheet is closed before any choice runs.
                    mActionSheet.dismissImmediately();
                    switch (which + 1) {
                        // Save: zero the time, schedule the saving dialog, and let
                        // PROCESS_DRAFT_SAVED finish the screen.
                        case 1: {
                            mTotalTime = 0;
                            checkCanNext();

                            Message msg = Message.obtain();
                            msg.what = MSG_SHOW_DIALOG;
                            msg.obj = "保存草稿中...";
                            getHandler().sendMessageDelayed(msg, DELAY_SHOW_DIALOG);
                            mSaveDraftAndFinish = true;
                            mAVCodec.updateWatermarkList(mWatermarkList);//取消操作将水印连并也保存起来。

                            mAVCodec.saveDraft();

                            break;
                        }
                        // Discard: delete the draft and tear down at once.
                        case 2: {
                            mTotalTime = 0;
                            checkCanNext();

                            mAVCodec.deleteDraft();

                            finishAndUnInit();

                            break;
                        }
                        // which of -1 restarts the recording.
                        case 0: {

                            onRetake();

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
            actionSheet.show();

            // Kept so a second call does not stack another sheet while this one shows.
            mActionSheet = actionSheet;
        }

        /**
         * True only after the codec, camera and mic have all reported ready.
         */
        private boolean isReady() {
            return mIsReadAVCodec && mIsReadCamera && mIsReadAudio;
        }

        /**
         * Called after the list is sent and on retake.
         */
        private void resetOKState() {
            mIsOK = false;
            mIsOKAudio = false;
            mIsOKVideo = false;
        }

        private boolean isOK() {
            return mIsOK && mIsOKAudio && mIsOKVideo;
        }


        /**
         * When all three devices are ready, the init timeout is cancelled and the loading dialog
         * dismissed. The timeout is removed from the handler it was posted to.
         */
        private void checkReady(boolean postRun) {
            // When ready, cancels the init timeout and dismisses the dialog. The postRun form does
            // the dialog and the forced-GPU-render toast on the handler; the other form does them
            // in place.
            String readyFlags = "test L:" + mIsReadAVCodec + " A:" + mIsReadAudio + " V:" + mIsReadCamera;
            TCLog.d(TAG, "checkReady(), " + readyFlags);
            if (isReady()) {
                //初始化超时不要Hang住
                getHandler().removeCallbacks(mInitTimeoutRunnable);
                TCLog.i(TAG, "remove mInitTimeoutRunnable sucess");
                if (postRun) {
                    getHandler().post(new Runnable() {
                        public void run() {
                            if (mProgressDialog != null) {
                                dismissDailog();
                            }

                            if (MaxVideoUtils.isForceGpuRender()) {
                                Toast.makeText(getActivity(), R.string.maxvideo_gpu, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    if (mProgressDialog != null) {
                        dismissDailog();
                    }

                    if (MaxVideoUtils.isForceGpuRender()) {
                        Toast.makeText(getActivity(), R.string.maxvideo_gpu, Toast.LENGTH_LONG).show();
                    }
                }
            }
            TCLog.i(TAG, "MaxVideo end time " + System.currentTimeMillis());
        }

        private void checkReady() {
            checkReady(false);
        }


        /**
         * Restores a draft after the user agrees. Total time is the draft time plus one timer
         * step, and the timer, frame index and count are moved there. Dividers come from the
         * draft's watermark records (every one after the first, at its start frame's time), or
         * else from the durations of the segments after the first. The audio and video OK flags
         * are set, so confirm alone then completes checkOK.
         */
        private void loadDraft() {

            if (mDraftTime <= 0) {
                return;
            }

            mTotalTime = mDraftTime + TCTimer.getStepTime();
            RecordManager.get().getTCTimer().setCurTime((int) (mTotalTime));

            mViewCameraPreview.setFrameIndex(TCTimer
                    .getCnt4Time((int) mTotalTime));

            mCurtCnt = TCTimer.getCnt4Time((int) mTotalTime);
            if (mWatermarkList == null) {
                mWatermarkList = new ArrayList<WatermarkRecordInfo>();
            }
            // The draft records are copied into the shared list before the draft list is cleared
            // below.
            if (mDraftWatermarkList != null) {
                mWatermarkList.addAll(mDraftWatermarkList);
            }
            if (mDraftWatermarkList != null) {
                int size = mDraftWatermarkList.size();
                for ( int i = 0; i < size; i++ ) {
                    WatermarkRecordInfo wcurt = mDraftWatermarkList.get(i);
                    if (i != 0) {
                        mViewProgress.addDivide(TCTimer.getTime4Cnt(wcurt.mStartIndex));
                    }

                }
            } else if ( segmentInfoList != null ) {
                for ( int i = 1; i < segmentInfoList.size(); i++ ) {
                    SegmentInfo si = segmentInfoList.get(i);
                    mViewProgress.addDivide(si.duration);
                }
            }

            mIsOKAudio = true;
            mIsOKVideo = true;

            TCLog.i(TAG, "loadDraft()");

            // The draft is used once; its time and records are dropped.
            mDraftTime = 0;
            if (mDraftWatermarkList != null) {
                mDraftWatermarkList.clear();
                mDraftWatermarkList = null;
            }

            // Refreshes the UI at the front of the handler queue, then the icon.
            checkCanNext(true, false);

            switchIconStat();


        }

        /**
         * Init failure only dismisses the loading dialog; the screen stays open.
         */
        private void initFailed() {
            if (mProgressDialog != null) {
                dismissDailog();
            }
        }
    }

    /**
     * Base Model with empty hooks whose defaults mean "not handled", except dispatchTouchEvent,
     * which uses normal dispatch, and onHandleMessage, which returns true.
     */
    private class Model {
        protected int mModelValue;

        /**
         * Lets posted runnables and events check that they still belong to the active Model after
         * a switch.
         */
        protected boolean isSelfCurrentModel() {

            return mModel != null && mModel.mModelValue ==
                    mModelValue;
        }

        /**
         * Same order the activity lifecycle uses: UI, start, resume.
         */
        protected void init() {
            this.initUI();
            this.onStart();
            this.onResume();
        }

        /**
         * Guards are cleared first, so no stale entry carries over to the next Model.
         */
        protected void unInit() {
            mFlagMap.clear();
            this.onPause();
            this.onStop();
            this.onDestroy();
        }

        protected void initUI() {
        }

        protected void initBGMusic() {
        }

        protected void onStart() {
        }

        protected void onResume() {
        }

        protected void onPause() {
        }

        protected void onStop() {
        }

        protected void onDestroy() {

        }

        protected void onClick(View v) {
        }

        protected boolean onTouch(View v, MotionEvent event) {

            return false;
        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        protected boolean onBackPress() {

            return false;
        }

        /**
         * Goes straight to the base activity's dispatch, not back through
         * RecordActivity.dispatchTouchEvent.
         */
        protected boolean dispatchTouchEvent(MotionEvent event) {

            return RecordActivity.super.dispatchTouchEvent(event);
        }

        protected int timeExpire(TCTimer.TCTimerCallback tcTimerCallback, boolean timeHasArrived, int curTime, int curCnt) {
            return 0;
        }

        protected void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {
        }

        protected void notify(Object sender, int eventType, Object... eventData) {
        }

        protected void onCallback(int fps) {
        }

        protected void otherHandle(int curtCnt) {
        }

        /**
         * True tells the caller the message may be handled.
         */
        protected boolean onHandleMessage(Message message) {
            return true;
        }

        protected boolean onTouchViewpager() {
            return false;
        }

        protected void switchWatermark(IWatermark previous, IWatermark current) {
        }

        /**
         * Stores the mode number under "mModelValue"; the activity also stores it under its own
         * key.
         */
        protected void onSaveState(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            bundle.putInt("mModelValue", mModelValue);
        }

        protected void onRestoreState(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            mModelValue = bundle.getInt("mModelValue");
        }
    }

    /**
     * The cover flow is recognized by this exact refer string.
     */
    private boolean isFromVideoCover() {
        return "VIDEO_COVER_REFER".equals(mRefer);
    }

    /**
     * Fills the result intent with the mp4 path, cover path, frame count, target size, directory,
     * watermark, frame index, music resource and refer (empty when null), without finishing.
     */
    private void setResultOnly() {
        Intent it = new Intent();
        it.putExtra("maxvideo.file.mp4", mFilePath_clark);
        it.putExtra("maxvideo.file.cover", mCoverFilePath_clark);
        it.putExtra("maxvideo.frames", mTotalFrame_clark);
        it.putExtra("maxvideo.width", CodecParam.mDstVideoWidth);
        it.putExtra("maxvideo.height", CodecParam.mDstVideoHeight);
        it.putExtra("maxvideo.file.path", mFileDir_clark);
        it.putExtra("maxvideo.watermark", mWaterMark_clark);
        it.putExtra("maxvideo.video.index", mCurtCnt);
        it.putExtra("maxvideo.bgmusic", selected_music_res);
        it.putExtra("video_refer", mRefer == null ? "" : mRefer);
        TCLog.d(TAG, "mFilePath_clark=" + mFilePath_clark + " mCoverFilePath_clark" + mCoverFilePath_clark + " mTotalFrame_clark=" + mTotalFrame_clark + " mCurtCnt=" + mCurtCnt + " mFileDir_clark=" + mFileDir_clark);
        setResult(Activity.RESULT_OK, it);

    }

    /**
     * Result first, so it is set before finish.
     */
    protected void setResultAndFinish() {

        setResultOnly();

        finishAndUnInit();
    }

    /**
     * Writes a JPEG cover from frame 0 of the first .vf file in the recording directory to the
     * cover directory, named after the vid. Each failure reports its own code through abort and
     * returns, leaving mCoverFilePath_clark unchanged.
     */
    private void saveCoverFile() {
        String sourceDirPath = mFileDir_clark;
        if (TextUtils.isEmpty(sourceDirPath)) {
            String toastMsg = "保存默认封面失败code=4004";
            abort(4004,
                    toastMsg + " sourceDir=" + sourceDirPath, toastMsg);
            return;
        }

        File sourceDir = new File(sourceDirPath);

        // The path must exist and be a directory.
        if (!sourceDir.isDirectory()) {
            String toastMsg = "保存默认封面失败code=4011";
            abort(4011,
                    toastMsg + " sourceDir=" + sourceDirPath, toastMsg);
            return;
        }

        String[] files = sourceDir.list();
        if (files == null) {
            String toastMsg = "保存默认封面失败code=4005";
            abort(4005,
                    toastMsg + " sourceDir=" + sourceDirPath, toastMsg);
            return;
        }

        String vfFilePath = null;

        // Only the first .vf file found is used; the listing order decides which.
        for (String file : files) {
            if (file.endsWith(".vf")) {
                vfFilePath = sourceDirPath + File.separator + file;
                break;
            }
        }
        if (vfFilePath == null) {
            String toastMsg = "保存默认封面失败code=4005";
            abort(4005,
                    toastMsg + " sourceDir=" + sourceDirPath, toastMsg);
            return;
        }

        // open .vf file
        long mFilePtr = CoverActivity.openFile(vfFilePath);
        // 0 means the file could not be opened.
        if (mFilePtr == 0) {
            String toastMsg = "保存默认封面失败code=4006";
            abort(4006,
                    toastMsg + " vfFilePath=" + vfFilePath, toastMsg);
            return;
        }

        int dstVideoFrameWidth = CodecParam.mDstVideoWidth;
        int dstVideoFrameHeight = CodecParam.mDstVideoHeight;

        // Holds width × height × 3/2 bytes, the size of a 4:2:0 YUV frame; 480 by 480 needs 345600
        // bytes.
        byte[] mYuvDataBuffer = new byte[dstVideoFrameWidth * dstVideoFrameHeight * 3 / 2];
        boolean ret = CoverActivity.getFrameYuv(mFilePtr, sourceDirPath, 0,
                mYuvDataBuffer, dstVideoFrameWidth, dstVideoFrameHeight);
        // Closed before the result is checked, so it is closed whatever the outcome.
        CoverActivity.closeFile(mFilePtr);// must be close.

        if (!ret) {
            String toastMsg = "保存默认封面失败code=4008";
            abort(4008,
                    toastMsg + " getFrameYuv() fail. vfFilePath=" + vfFilePath, toastMsg);
            return;
        }
        int[] mArgbDataBuffer = new int[dstVideoFrameWidth
                * dstVideoFrameHeight];
        ImageUtil.yuv2argb(mArgbDataBuffer, mYuvDataBuffer,
                dstVideoFrameWidth, dstVideoFrameHeight);

        Bitmap mSelectBitmap;
        // Catches Throwable, so an out-of-memory error during bitmap creation is reported rather
        // than thrown.
        try {
            mSelectBitmap = Bitmap.createBitmap(mArgbDataBuffer,
                    dstVideoFrameWidth, dstVideoFrameHeight,
                    Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            String toastMsg = "保存默认封面失败code=4012";
            abort(4012,
                    toastMsg + " createBitmap exception. " + e.getMessage(),
                    toastMsg);
            return;
        }

        if (mSelectBitmap == null) {
            String toastMsg = "保存默认封面失败code=4010";
            abort(4010,
                    toastMsg + " createBitmap==null. vfFilePath=" + vfFilePath, toastMsg);
            return;
        }

        File coverFilesDir = new File(GloableValue.coverFilesDirPath);

        // mkdirs returns false when the directory already exists, so the second check keeps an
        // existing directory from counting as an error.
        if (!coverFilesDir.mkdirs()
                && !coverFilesDir.isDirectory()) {
            String toastMsg = "保存默认封面失败code=4010";
            abort(4010,
                    toastMsg + " coverDirFile=" + GloableValue.coverFilesDirPath, toastMsg);

            mSelectBitmap.recycle();

            return;
        }

        String coverFilePath = GloableValue.coverFilesDirPath
                + File.separator + VidUtil.getVidFromSourceDirFile(sourceDir)
                + ".jpg";

        File myCaptureFile = new File(coverFilePath);
        BufferedOutputStream bos = null;

        try {

            bos = new BufferedOutputStream(new FileOutputStream(
                    myCaptureFile));

            // Quality 100; the path is stored only after flush and close succeed.
            mSelectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            mCoverFilePath_clark = coverFilePath;

            TCLog.d(TAG, "saveCoverFile() ok. " + coverFilePath);
        } catch (Exception e) {
            String toastMsg = "保存默认封面失败code=4010";
            abort(4010,
                    toastMsg + " error=" + e.getMessage(),
                    toastMsg);
            NIOUtils.closeQuietly(bos);
        } finally {
            // The bitmap is recycled on every path after creation, including the directory failure
            // above.
            mSelectBitmap.recycle();
        }
    }

    /**
     * Watermark package changes from the proxy are applied in runnables posted to the handler. A
     * delete or add that changes the loaded set updates the navigation strip and the pager
     * adapter.
     */
    QZoneVideoWatermarkManagerProxy.WatermarkListUpdateListener mWatermarkListUpdateListener =
            new QZoneVideoWatermarkManagerProxy.WatermarkListUpdateListener() {
                @Override
                public void onWatermarkListUpdated(List<String[]> watermarksDir) {
                    // Only logs a warning and ignores the list.
                    TCLog.w(TAG, "onWatermarkListUpdated() is deprecated! Refer to ianmao!");
                }

                @Override
                public void onWatermarkDeleted(String name, final String path, final String[] config) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (config == null) {
                                TCLog.d(TAG, "onWatermarkDeleted(). null desc");
                                return;
                            }
                            // config[0] is passed with the path; a false result means nothing
                            // changed, and the views are left alone.
                            boolean change = LoadWatermark.deleteWater(path, config[0]);
                            TCLog.d(TAG, "onWatermarkDeleted(). path=" + path + " change=" + change);
                            if (!change) {
                                return;
                            }
                            mViewNavigation.deleteNavigationItem();
                            mAdapterWatermark.delete(path);
                            // After a delete the pager goes back to the first page.
                            mViewViewpagerWatermark.setCurrentItem(0);
                        }
                    });
                }

                @Override
                public void onWatermarkAdded(String name, final String path, final String[] config) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            if (config == null) {
                                return;
                            }

                            // Same rule as delete: the views change only when the loader reports a
                            // change.
                            boolean change = LoadWatermark.addWater(path, config[0]);
                            TCLog.d(TAG, "onWatermarkAdded(). path=" + path + " change=" + change);
                            if (!change) {
                                return;
                            }

                            mViewNavigation.addNavigationItem();
                            mAdapterWatermark.notifyDataSetChanged();
                        }
                    });
                }
            };
}
