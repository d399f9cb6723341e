/*
 * Camera preview surface that drives the camera from the surface callbacks and passes preview
 * frames to the AVCodec at the pace of a timer. onPreviewFrame checks each frame's size, copies
 * its bytes into mBuf and stores a clone of the current capture block as mFrame, all under mLock.
 * timeExpire clones that snapshot on each tick, gives it the next frame index, and passes the
 * buffer to the codec only when new data or a stop is pending, so indexes follow the timer rather
 * than the camera rate. Capture is a pControlFlag state machine on the last block added by
 * startCapture, driven by Lock.CAPTURE_LOCK. Camera work goes through CameraControl, and failures
 * are shown through a weakly held ErrorCenter callback.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.maxvideo.common.AVIOStruct;
import com.tencent.maxvideo.common.TCTimer;
import com.tencent.maxvideo.error.ErrorCenter;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.VideoCodecUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频预览，本地视频同步
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback, TCTimer.TCTimerCallback, Serializable {

	private static final long serialVersionUID = 1L;
	private static String TAG;

	private Context mContext;

	private SurfaceHolder mSurfaceHolder;

	// 控制相机操作
	private CameraControl mCameraControl;
	private CameraOnTouchListener mCameraOnTouchListener;
	/**
	 * The codec is initialised on the first preview frame, and destory clears this flag so the
	 * next frame initialises it again.
	 */
	private boolean mIsCodecInit = false;
	/**
	 * Counts the calls to startCapture, and each new block takes the next number.
	 */
	private int mBlockIndex = 0;
	/**
	 * Grows on every timer tick that finds a snapshot, including ticks that write nothing, so
	 * indexes track elapsed ticks.
	 */
	private int mFrameIndex = 0;
	private int mCaptureI = 0;
	/**
	 * The latest valid frame's block state. It is null until the first accepted frame and again
	 * after reset, and timeExpire returns -1 while it is null.
	 */
	private AVIOStruct mFrame;
	private byte[] mBuf; // 记录上一次的buf，来获取大小
	/**
	 * Guards the handoff of mBuf, mFrame, isUpdate and mFrameIndex between onPreviewFrame and
	 * timeExpire.
	 */
	private Object mLock = new Object();
	private AVCodec mAVCodec;
	private long mFirstFrameTime = 0;
	/**
	 * While true, the next preview frame restarts the FPS measurement from 1.
	 */
	private volatile boolean mIsFirstPreviewFrame = true;
	private int mCumulativeFps = 0; // 累计帧率
	private long mPreviewFrameCount = 0; // 实际采集帧数
	private int mWriteFrameCount = 0; // 写入帧数
	private long mPieceTime, mCaptureStartTime;
	/**
	 * Set when a new frame has been copied in and cleared when a tick writes it, so each frame is
	 * written at most once even if ticks outrun the camera.
	 */
	private boolean isUpdate;
	/**
	 * Set when a capture block ends, so the next tick writes a frame even if no new data arrived.
	 */
	private volatile boolean isStop;
	/**
	 * One entry is added per startCapture call; only the last entry is driven by preview frames.
	 */
	private List<AVIOStruct> mFrameSrcList;
	private long mTime;
	private CameraCallbackFPS mFpsCallback;
	private WeakReference<ErrorCenter.ErrorHandleCallback> mRecordActivityWR;
	public interface CameraCallbackFPS {
		public void onCallback(int fps);
	}

	public CameraPreview(Context context, AVCodec codec, int propertyAdapter,
			WeakReference<ErrorCenter.ErrorHandleCallback> recordActivityWR) {
		super(context);

		setId(R.id.camea_preview);
		mRecordActivityWR = recordActivityWR;

		init(context, codec, propertyAdapter);
	}

	private void init(Context context, AVCodec codec, int propertyAdapter) {
		if (codec == null)
			throw new NullPointerException("AVCodec is null");

		TAG = getClass().getSimpleName();

		mContext = context;
		
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 相机
		mCameraControl = new CameraControl(context);
		mCameraOnTouchListener = new CameraOnTouchListener(mContext,
				propertyAdapter);
		// The touch listener subscribes only to these two event IDs.
		mCameraControl.add(mCameraOnTouchListener, CameraControl.OnCameraListener.EVENT_SET_DISPLAY_ORIENTATION, CameraControl.OnCameraListener.EVENT_SET_CAMERA_PARAM);

		mAVCodec = codec;
		// Registers this view as the timer's capture callback; destory removes it.
		RecordManager.get().getTCTimer().setCallbackCameraCapture(this);
	}

	public boolean onTouch(MotionEvent event) {
		// Touches are ignored unless preview is running, because focus and zoom need a live
		// camera.
		if (mCameraOnTouchListener != null && getIsPreview()) {
			return mCameraOnTouchListener.onTouch(this, event);
		}

		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCameraControl != null) {
			// Attaches the surface and registers this view for preview frames before
			// surfaceChanged starts the preview.
			mCameraControl.setPreviewDisplayAndCallback(mSurfaceHolder, this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCameraControl != null) {

			// 启动预览
			try {
				// A start failure is reported through the error callback with code 1101 and is not
				// rethrown.
				mCameraControl.startCamera();
			} catch (Exception e) {
				TCLog.e(TAG, "startCamera ", e);
				if (mRecordActivityWR != null) {
					ErrorCenter.ErrorHandleCallback ec = mRecordActivityWR.get();
					if (ec != null)
						ec.showErroDialog(1101, "无法正常启动摄像头", true);
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCameraControl != null) {
			mCameraControl.stopCamera();
		}
	}

	@Override
	public int timeExpire(TCTimer.TCTimerCallback id, boolean isFinish, int time, int cnt) {
		// The timer passes a callback identity; any tick not meant for this view gets -1.
		if (id != this)
			return -1;

		if (isFinish) {
			TCLog.d(TAG, TAG + " timeExpire(), isOver return. curCnt:" + cnt + " mFrameIndex:" + mFrameIndex);
			// At the end the count is handed back unchanged and nothing is written.
			return cnt;
		}

		AVIOStruct frame;
		byte[] buf;
		synchronized (mLock) {
			if (mFrame == null) {
				return -1;
			}

			// The clone lets the index be set without changing the shared snapshot.
			frame = (AVIOStruct) mFrame.clone();
			if (frame == null) {
				return -1;
			}

			frame.pFrameIndex = mFrameIndex++;

			// With no new data and no stop pending, the tick uses up an index but writes nothing;
			// for example, three ticks between two camera frames give indexes 0, 1 and 2, but only
			// one frame is written.
			if (!isUpdate && !isFinish && !isStop) {
				isStop = false;
				return frame.pFrameIndex;
			}
			isUpdate = false;
			isStop = false;
			buf = mBuf;
			mAVCodec.copyBuf(buf, frame);
			mWriteFrameCount++;
		}

		// Runs outside the lock on the copy of buf that the codec made under it, which
		// onPreviewFrame never writes.
		mAVCodec.handleVideo(buf, frame, false);

		// Listeners are notified once for each frame passed to the codec.
		mCameraControl.notify(CameraControl.OnCameraListener.EVENT_HANDLE_ONE_FRAME, 0);

		return frame != null ? frame.pFrameIndex : -1;
	}
	
	public void setFirstFrame() {
		mIsFirstPreviewFrame = true;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long curTime = System.currentTimeMillis();
		if (mIsFirstPreviewFrame) {
			mPreviewFrameCount = 1;
			mFirstFrameTime = curTime;
			mIsFirstPreviewFrame = false;

		} else {
			mPreviewFrameCount++;
			// Average rate since the first frame, in frames per second; e.g. 90 frames over 3000
			// ms gives 30. A frame in the first frame's millisecond counts as 1 ms elapsed.
			mCumulativeFps = (int) (mPreviewFrameCount * 1000 / Math.max(1, curTime - mFirstFrameTime));
			if (mFpsCallback != null) {
				mFpsCallback.onCallback(mCumulativeFps);
			}
		}

		// 尺寸
		Camera.Parameters parameters;
		try {
			// If the parameters cannot be read, error 1103 is raised and this frame is dropped.
			parameters = camera.getParameters();
		} catch (Exception e) {
			TCLog.e(TAG, "onPreviewFrame() ", e);
			if (mRecordActivityWR != null) {
				ErrorCenter.ErrorHandleCallback ec = mRecordActivityWR.get();
				if (ec != null)
					ec.showErroDialog(1103, "运行时异常code=1103", true);
			}
			return;
		}
		Camera.Size size = parameters.getPreviewSize();
		int imgFmt = parameters.getPreviewFormat();
		int[] fpsRange = new int[] { 0, 0 };
		parameters.getPreviewFpsRange(fpsRange);
		// Only the first two frames (counts 1 and 2) log their size, format and fps range.
		if (mPreviewFrameCount < 3) {
			TCLog.i(TAG, "onPreviewFrame() width=" + size.width + " height="
					+ size.height + " imgFmt=" + imgFmt + " fpsRange=["
					+ fpsRange[0] + "," + fpsRange[1] + "]");
		}

		if (mIsCodecInit == false && mAVCodec != null) {
			mAVCodec.init();

			String strInitInfo = (String.format("Codec(%d) is init... "
					+ "Size(%dx%d), fps(%d-%d), Format(%s)",
					CodecParam.mCodecId, size.width, size.height, fpsRange[0],
					fpsRange[1], VideoCodecUtil.formatInt2Str(imgFmt)));

			mIsCodecInit = true;
			Log.d(TAG, "mVideoCodec.initCodec = " + strInitInfo);
		}

		if (mFrameSrcList == null)
			mFrameSrcList = new ArrayList<AVIOStruct>();

		AVIOStruct frame = null;
		if (!mFrameSrcList.isEmpty()) {
			frame = mFrameSrcList.get(mFrameSrcList.size() - 1);
		}

		if (frame != null) {
			// While the lock is set, state 0 fills in the block's video settings, records the
			// start time and moves to 1, and the next frame moves it to 2. After the lock clears,
			// 2 moves to 3, records the block duration and sets isStop, and the next frame moves
			// it back to 0.
			if (Lock.CAPTURE_LOCK) {
				if (frame.pControlFlag == 0) {
					frame.vWidth = size.width;
					frame.vHeight = size.height;
					frame.vFormat = imgFmt;
					frame.vOrientation = mCameraControl.getPreviewOrientation();
					frame.vFPS = CodecParam.mDstVideoFPS;
					frame.pControlFlag = 1;
					frame.vBitrate = CodecParam.mDstVideoEncBitrate;
					frame.pCodec = CodecParam.mCodecId;
					mCaptureStartTime = System.currentTimeMillis();
					mCaptureI = 0;
					mPieceTime = 0;
				} else if (frame.pControlFlag == 1) {
					frame.pControlFlag = 2;
				}
			} else {
				if (frame.pControlFlag == 2) {
					frame.pControlFlag = 3;
					mPieceTime = System.currentTimeMillis() - mCaptureStartTime;
					isStop = true;
				} else if (frame.pControlFlag == 3) {
					frame.pControlFlag = 0;
				}
			}
		}

		// The state update above runs even before the codec is ready, so capture state keeps
		// moving.
		if (mIsCodecInit == false || mAVCodec == null) {
			return;
		}

		if (frame == null) {
			return;
		}

		// 检测是否需要写入该帧
		if (!frame.isWriteFrame()) {
			return;
		}

		// 检查输入数据::YUV:: 的大小是否合法
		int vHeight = frame.vHeight;
		int vWidth = frame.vWidth;

		boolean isErroData = false;
		// The expected size is 2 bytes per pixel or 3/2 bytes per pixel; for example, 640x480 NV21
		// needs 460800 bytes. It is checked against the size stored when the block started, not
		// the current preview size. Any other format counts as an error.
		switch (imgFmt) {
		case ImageFormat.RGB_565:
		case ImageFormat.YUY2:
		case ImageFormat.NV16:
			isErroData = (vWidth * vHeight * 2 != data.length);
			break;
		case ImageFormat.NV21:
		case ImageFormat.YV12:
			isErroData = (vWidth * vHeight * 3 / 2 != data.length);
			break;
		default:
			isErroData = true;
			break;
		}

		if (isErroData) {
			TCLog
					.e(TAG, "onPreviewFrame() data error. imgFmt=" + imgFmt
							+ " data.length=" + data.length + " width="
							+ vWidth + " height=" + vHeight);
			if (mRecordActivityWR != null) {
				ErrorCenter.ErrorHandleCallback ec = mRecordActivityWR.get();
				if (ec != null)
					ec.showErroDialog(1100, "无法识别摄像头数据，不支持录制功能", true);
			}
			return;
		}

		// Counts frames accepted in this block; it is reset to 0 when a block starts.
		mCaptureI++;

		// The buffer is reused across frames and only reallocated when the frame size changes; a
		// new one is only handed to the timer under the lock, once it is filled.
		byte[] buf = mBuf;
		if (buf == null || buf.length != data.length) {
			if (buf != null) {
				TCLog.d(TAG, String.format("last len:%d cur-len:%d",
						buf.length, data.length));
			} else {
				TCLog.d(TAG, "mBuf is null");
			}
			buf = new byte[data.length];
		}

		synchronized (mLock) {
			System.arraycopy(data, 0, buf, 0, data.length);
			mBuf = buf;
			// The timer reads its own clone, not the list entry that the next preview frame
			// changes.
			mFrame = (AVIOStruct) frame.clone();
			isUpdate = true;
		}
	}

	/**
	 * Gives the number of frame periods from t1 to t2, rounded up; for example, at rate 30 a
	 * period is 33.3 ms, so 100 ms gives 3 and 110 ms gives 4. It returns -1 when t1 is later than
	 * t2.
	 */
	private int getFrameIndex(long t1, long t2, int rate) {
		if (t1 > t2) {
			return -1;
		} else {
			double t = t2 - t1;
			double frameTime = 1000 / (double) rate;
			double c = Math.ceil(t / frameTime);
			Log.d("20130702", "getFrameIndex() t1= " + t1 + " t2= " + t2
					+ " rate= " + rate + " frameTime= " + frameTime + " (int)c= "
					+ (int) c);
			return (int) c;
		}
	}

	public void addOnCameraListener(CameraControl.OnCameraListener listener) {
		if (mCameraControl != null) {
			mCameraControl.addOnCameraListener(listener);
		}
	}

	public void removeOnCameraListener(CameraControl.OnCameraListener listener) {
		if (mCameraControl != null) {
			mCameraControl.removeOnCameraListener(listener);
		}
	}

	public Camera.Parameters getCameraParameters() {
		if (mCameraControl == null || mCameraControl.getCameraInstance() == null)
			return null;

		Camera.Parameters parameters = null;
		try {
			parameters = mCameraControl.getCameraInstance().getParameters();
		} catch (Exception e) {
			TCLog.e(TAG, "", e);
		}

		return parameters;
	}

	public boolean modifyFlashFlag(boolean flag) {

		if (mCameraControl != null) {
			return mCameraControl.modifyFlashFlag(flag);
		}

		return false;
	}

	public boolean getFlashFlag() {
		if (mCameraControl != null) {
			return mCameraControl.getFlashFlag();
		}

		return false;

	}

	public void openCamera() {
		if (mCameraControl != null) {
			// The camera is opened only if none exists yet, and only a successful open passes the
			// new instance to the touch listener.
			if (!mCameraControl.isCameraCreate() && mCameraControl.openCamera()) {
				setCamera();
			}
		}
	}

	private void setCamera() {
		if (mCameraOnTouchListener != null && mCameraControl != null) {
			mCameraOnTouchListener.setCamera(mCameraControl.getCameraInstance());
		}
	}

	public void setPreviewDisplayAndCallback() {
		if (mCameraControl != null) {
			mCameraControl.setPreviewDisplayAndCallback(mSurfaceHolder, this);
		}
	}

	public void startCamera() {
		if (mCameraControl != null) {
			try {
				mCameraControl.startCamera();
			} catch (Exception e) {
				TCLog.e(TAG, "startCamera ", e);
				if (mRecordActivityWR != null) {
					ErrorCenter.ErrorHandleCallback ec = mRecordActivityWR.get();
					if (ec != null)
						ec.showErroDialog(1101, "无法正常启动摄像头", true);
				}
			}
		}
	}

	public void stopCamera() {
		if (mCameraControl != null) {
			mCameraControl.stopCamera();
		}
	}

	public void releaseCamera() {
		if (mCameraControl != null) {
			mCameraControl.releaseCamera();
		}
	}

	public void switchCamera() {
		if (mCameraControl != null) {
			// After a successful switch, the camera is reopened, reattached to the surface and
			// started, and only then is the new instance passed to the touch listener.
			if (mCameraControl.switchCamera()) {
				if (!mCameraControl.isCameraCreate()
						&& mCameraControl.openCamera()) {
					mCameraControl.setPreviewDisplayAndCallback(
							mSurfaceHolder, this);
					// 启动预览
					try {
						mCameraControl.startCamera();
					} catch (Exception e) {
						TCLog.e(TAG, "startCamera ", e);
						if (mRecordActivityWR != null) {
							ErrorCenter.ErrorHandleCallback ec = mRecordActivityWR.get();
							if (ec != null)
								ec.showErroDialog(1101, "无法正常启动摄像头", true);
						}
					}

					setCamera();
				}
			}
		}
	}

	/**
	 * Clears capture state without touching mIsCodecInit, so the codec stays initialised. Setting
	 * mIsFirstPreviewFrame restarts FPS counting on the next frame.
	 */
	public void reset() {
		if(mFrameSrcList != null)
			mFrameSrcList.clear();
		mFrame = null;
		mBuf = null;
		mBlockIndex = 0;
		mWriteFrameCount = 0;
		mFrameIndex = 0;
		mCumulativeFps = 0;
		mIsFirstPreviewFrame = true;
	}
	
	public void destory() {
		// The timer callback is removed before the camera is stopped and released.
		RecordManager.get().getTCTimer().setCallbackCameraCapture(null);
		if (mCameraControl != null) {
			mCameraControl.remove(mCameraOnTouchListener);
		}

		if (mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null;
		}

		if (mCameraControl != null) {
			mCameraControl.stopCamera();
			mCameraControl.releaseCamera();
		}
		
		// Clearing this flag makes the next preview frame initialise the codec again.
		mIsCodecInit = false;
		reset();
	}

	public void startCapture() {
		// A block is added only while the capture lock is set; otherwise the call does nothing.
		if (!Lock.CAPTURE_LOCK)
			return;
		if (mFrameSrcList == null) {
			mFrameSrcList = new ArrayList<AVIOStruct>();
		}

		AVIOStruct frame = new AVIOStruct();
		frame.pBlockIndex = mBlockIndex++;
		Log.d(TAG, "startCapture(), frameSrc.blockIndex: " + frame.pBlockIndex);
		mFrameSrcList.add(frame);
	}

	public void stopCapture() {
	}

	public void setFpsCallback(CameraCallbackFPS l) {
		mFpsCallback = l;
	}
	
	public void setFrameIndex(int index) {
		mFrameIndex = index;
	}

	public int getFrameIndex() {
		return mFrameIndex;
	}

	public int getWriteFrameCount() {
		return mWriteFrameCount;
	}

	public boolean getIsPreview() {
		if (mCameraControl == null) {
			return false;
		}

		return mCameraControl.getIsPreview();
	}
}
