/*
 * Turns touches on the camera preview into camera control: a one-finger press switches to auto
 * focus and runs one focus pass, and a two-finger drag changes the zoom by how much the finger
 * distance changed. setCamera must be called first, since focus and zoom do nothing while mCamera
 * is null. When a focus pass ends, onAutoFocus cancels it and returns to continuous video focus.
 * setFocusModeIfNeeded is the shared gate: it checks the current mode, the supported modes and the
 * property adapter flags before it writes parameters.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.MotionEventUtil;
import com.tencent.maxvideo.util.PropertyAdapterUtil;

import java.math.BigDecimal;
import java.util.List;

public class CameraOnTouchListener implements View.OnTouchListener, Camera.AutoFocusCallback,
		CameraControl.OnCameraListener {
	private String TAG = getClass().getSimpleName();

	// 缩放步长
	private static final int STEP = 10;
	private float mBaseDist; // 缩放基值

	private Camera mCamera;
	int mPropertyAdapter;

	public CameraOnTouchListener(Context context, int propertyAdapter) {
		mPropertyAdapter = propertyAdapter;
	}

	public void setCamera(Camera camera) {
		mCamera = camera;

		// The result is ignored, so if this mode is refused the camera keeps whatever focus mode
		// it already had.
		setFocusModeIfNeeded(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointerNu = MotionEventUtil.getPointCnt(event); // 手指个数
		int action = MotionEventUtil.getAction(event);

		TCLog.d(TAG, "onTouch() pointCnt=" + pointerNu + " action=" + action);
		if (pointerNu == 1) { // 自动聚焦
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A true result also covers the case where the camera is already in auto mode,
					// so every press starts a new focus pass.
					if (setFocusModeIfNeeded(Camera.Parameters.FOCUS_MODE_AUTO)) {
						mCamera.autoFocus(this);
					}
					break;
			}
		} else if (pointerNu == 2) { // 缩放
			switch (action) {
				case MotionEvent.ACTION_POINTER_DOWN:
					// The distance is recorded when the second finger lands, so the first move
					// measures from this point.
					mBaseDist = MotionEventUtil.distance(event);
					break;
				case MotionEvent.ACTION_MOVE:
					float dist = MotionEventUtil.distance(event);
					float offset = dist - mBaseDist;
					zoom(offset);
					// Moving the base after each move makes every MOVE apply only its own change
					// rather than the total since the pinch began.
					mBaseDist = dist;
					break;
			}
		}

		return true;
	}

	private void zoom(float dis) {
		if (mCamera == null) {
			return;
		}

		Camera.Parameters para;
		try {
			para = mCamera.getParameters();
		} catch (Exception e) {
			TCLog.e(TAG, "zoom() ", e);
			return;
		}
		if (para != null && para.isZoomSupported()) {
			int maxZoom = para.getMaxZoom();
			int zoom = para.getZoom();
			// The change is divided by 10 and rounded half up; for example +26 gives 2.6 and 3
			// steps, and -14 gives -1.4 and -1 step, while any change under 5 rounds to 0.
			float step = dis / STEP;
			BigDecimal bd = new BigDecimal(step);
			bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP); // 保留0位小数，四舍五入
			zoom += bd.intValue();

			// The result is clamped to the range 0 to getMaxZoom.
			if (zoom < 0) {
				zoom = 0;
			} else if (zoom > maxZoom) {
				zoom = maxZoom;
			}
			para.setZoom(zoom);
			mCamera.setParameters(para);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		TCLog.d(TAG, "onAutoFocus() success=" + success);

		// Cancelling before the mode change releases the one-shot focus, so continuous video focus
		// can take over again.
		mCamera.cancelAutoFocus();
		setFocusModeIfNeeded(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	}

	private boolean setFocusModeIfNeeded(String focusMode) {
		if (mCamera == null) {
			return false;
		}

		Camera.Parameters parameters = null;
		try {
			parameters = mCamera.getParameters();
		} catch (Exception e) {
			TCLog.e(TAG, "", e);
		}
		if (parameters == null) {
			return false;
		}

		if (focusMode.equals(parameters.getFocusMode())) {
			return true;
		}

		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes == null) {
			return false;
		}

		if (!focusModes.contains(focusMode)) {
			TCLog.i(TAG, "setFocusModeIfNeeded() not support focus mode: " + focusMode);
			return false;
		}

		// Flag 1 in the property adapter refuses auto mode, and flag 2 below refuses continuous
		// video mode, even where the camera lists them as supported.
		if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) &&
				PropertyAdapterUtil.isEnabled(mPropertyAdapter, 1)) {
			TCLog.d(TAG, "setFocusModeIfNeeded() PropertyAdapter not support focus mode: " + focusMode);
			return false;
		}

		if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) &&
				PropertyAdapterUtil.isEnabled(mPropertyAdapter, 2)) {
			TCLog.d(TAG, "setFocusModeIfNeeded() PropertyAdapter not support focus mode: " + focusMode);
			return false;
		}

		parameters.setFocusMode(focusMode);

		// A failed write returns false, so onTouch does not start autoFocus.
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			TCLog.w(TAG, "", e);

			return false;
		}

		TCLog.d(TAG, "setFocusMode() setFocusMode=" + focusMode);

		return true;
	}

	@Override
	public void notify(Object sender, int eventID, Object... params) {
	}

}
