/*
 * Opens one Android camera, configures it and drives its preview for recording, reporting each
 * outcome to registered OnCameraListener observers through notify. A static block counts the
 * cameras and records front and back ids once per process, and the constructor picks the starting
 * camera. Callers go openCamera, then a preview surface or texture setter, then startCamera, and
 * later stopCamera and releaseCamera. openCamera builds the preview size, format and fps range
 * from server config or the camera's supported lists, and sets display rotation. The
 * mIsCameraCreate and mIsPreview flags guard against repeated open and start calls, and
 * switchCamera leaves the camera closed for the caller to reopen.
 */
package com.tencent.maxvideo.mediadevice;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.Observable;
import com.tencent.maxvideo.common.Observer;
import com.tencent.maxvideo.common.ServerConfig;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.util.VideoCodecUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class CameraControl extends Observable {
  /**
   * Assigned in the constructor, so it is still null when the static block logs.
   */
  private static String TAG;
  public static final int ORIENTATION_0 = 0;
  public static final int ORIENTATION_90 = 90;
  public static final int ORIENTATION_180 = 180;
  public static final int ORIENTATION_270 = 270;
  private static final int INVLID_CAMERA_ID = -1;
  private Context mContext;

  /**
   * Index passed to Camera.open; it stays 0 if the constructor finds no camera with the default
   * facing.
   */
  private int mCurrentCameraId;
  /**
   * Shared by all instances; stays -1 when no camera of that facing was found or detection failed.
   */
  private static int mFrontCameraId = INVLID_CAMERA_ID;
  private static int mBackCameraId = INVLID_CAMERA_ID;
  private static int mCameraCnt;
  /**
   * True from a successful open until releaseCamera; most methods do nothing while it is false.
   */
  private boolean mIsCameraCreate = false;
  private boolean mIsPreview = false;
  /**
   * Preview size chosen by the last setCameraParam call, used for the log and the listener event.
   */
  private CustomSize mSize;
  private Camera mCameraInstance;
  private boolean mFlashFlag = false;
  /**
   * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener.
   */
  private int mCurrentOrientation = 0;


  static {
    try{
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
        mCameraCnt = Camera.getNumberOfCameras();
        for (int i = 0; i < mCameraCnt; i++) {
          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(i, info);
          // The loop keeps overwriting, so with several cameras of one facing the highest index
          // wins.
          if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mBackCameraId = i;
          } else if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
            mFrontCameraId = i;
          }
        }
      } else {
        // Without the multi-camera API, one camera is assumed and both facing ids stay -1, so
        // hasBackCamera and hasFrontCamera return false.
        mCameraCnt = 1;
      }
    } catch (RuntimeException e) {
      TCLog.e(TAG, "", e);
      // A detection failure still counts one camera, so openCamera will try to open index 0.
      mCameraCnt = 1;
    }
  }



  public CameraControl(Context context) {
    TAG = getClass().getSimpleName();
    mContext = context;

    // Picks the first camera whose facing matches CodecParam.mDefaultCameraFacing; for example,
    // with back at 0 and front at 1 and a front default, the id becomes 1.
    for (int i = 0; i < mCameraCnt; i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      if (info.facing == CodecParam.mDefaultCameraFacing) {
        mCurrentCameraId = i;
        break;
      }
    }
  }

  public static boolean hasCamera(){
    return mCameraCnt > 0;
  }

  public static boolean hasBackCamera(){
    return hasCamera() && mBackCameraId != INVLID_CAMERA_ID;
  }

  public static boolean hasFrontCamera(){
    return hasCamera() && mFrontCameraId != INVLID_CAMERA_ID;
  }

  /**
   * Switching needs at least two cameras, and server config can forbid it by setting
   * mFrontCameraFlag to 0.
   */
  public static boolean canSwitichCamera(){
    if (mCameraCnt < 2){
      return false;
    }
    if (ServerConfig.get().isConfigFrontCameraFlag()){
      if (ServerConfig.get().mFrontCameraFlag == 0)
        return false;
    }
    return true;
  }

  public static int getCameraCnt(){
    return mCameraCnt;
  }

  public boolean openCamera() {
    if (!hasCamera()){
      return false;
    }
    // A second call while the camera is open returns true without reopening it.
    if (mIsCameraCreate)
      return true;
    try {
      mCameraInstance = Camera.open(mCurrentCameraId);
      if (mCameraInstance == null) {
        TCLog.e(TAG, "openCamera() fail");
        return false;
      }
      Camera.Parameters param = null;
      try {
        param = mCameraInstance.getParameters();
      } catch (Exception e) {
        TCLog.e(TAG, "openCamera() ", e);
        releaseCamera();
        return false;
      }
      // Only edits the local Parameters; nothing reaches the device until setParameters below. Its
      // IllegalStateException for a missing format, fps range or size falls through to the outer
      // catch, which releases the camera.
      setCameraParam(param);
      try {
        mCameraInstance.setParameters(param);
      } catch (RuntimeException e) {
        // A rejected parameter set is reported but not fatal: the camera is still marked created
        // and the default parameters stay in force.
        if (!RecordManager.get().getErrorCenter().handleError(this, OnCameraListener.EVENT_SET_CAMERA_PARAM, "setCameraParam Exception")) {
          notify(OnCameraListener.EVENT_SET_CAMERA_PARAM, "setCameraParam Exception", e);
        }
        TCLog.w(TAG, "openCamera() setCameraParam Exception " + e.getMessage());
      }
      setDisplayOrientation();
      // Set before the facing check and the event, so listeners see a created camera.
      mIsCameraCreate = true;
      boolean isBackCamera = isBackCamera();
      if (!isBackCamera)
        modifyFlashFlag(false);
      notify(OnCameraListener.EVENT_CREATE_CAMERA, isBackCamera, mCameraCnt);
    } catch (Exception e) {
      TCLog.e(TAG, "", e);
      // The error center gets the first chance; listeners are notified only when handleError
      // returns false.
      if (!RecordManager.get().getErrorCenter().handleError(this, OnCameraListener.EVENT_CREATE_CAMERA, "create camera is failed")){
        notify(OnCameraListener.EVENT_CREATE_CAMERA, "create camera is failed", e);
      }
      // Releasing here means the method returns false and a later call can retry from scratch.
      releaseCamera();
      Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    return mIsCameraCreate;
  }

  /**
   * Takes effect only after openCamera succeeds; passing nulls detaches both, as releaseCamera
   * does.
   */
  public void setPreviewDisplayAndCallback(SurfaceHolder surfaceHolder, Camera.PreviewCallback cb){
    if (!hasCamera()){
      return ;
    }
    if (mIsCameraCreate && mCameraInstance != null) {
      mCameraInstance.setPreviewCallback(cb);
      try {
        mCameraInstance.setPreviewDisplay(surfaceHolder);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void setPreviewTextureAndCallback(SurfaceTexture surfaceTexture, Camera.PreviewCallback cb){
    if (!hasCamera()){
      return ;
    }
    if (mIsCameraCreate && mCameraInstance != null) {
      mCameraInstance.setPreviewCallback(cb);
      try {
        mCameraInstance.setPreviewTexture(surfaceTexture);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The mIsPreview guard makes a second start return false instead of restarting the preview.
   * Exceptions from startPreview reach the caller.
   */
  public boolean startCamera() throws Exception{
    if (!hasCamera()){
      return false;
    }
    if (mIsCameraCreate && mCameraInstance != null && !mIsPreview) {
      mCameraInstance.startPreview();
      // Rotation tracking runs only while previewing, so getPreviewOrientation reflects the last
      // rotation seen during preview.
      orientationEventListener.enable();
      mIsPreview = true;
      TCLog.i(TAG, "startCamera() startPreview");
      return true;
    }
    return false;
  }

  public boolean stopCamera() {
    if (!hasCamera()){
      TCLog.w(TAG, "stopCamera() !hasCamera");
      return false;
    }
    // Returns false when preview was not running, so it is harmless to call before releaseCamera.
    if (mIsCameraCreate && mCameraInstance != null && mIsPreview) {
      mCameraInstance.stopPreview();
      mIsPreview = false;
      orientationEventListener.disable();
      TCLog.i(TAG, "stopCamera() stopPreview");
      return true;
    }
    return false;
  }

  public void releaseCamera(){
    if (mCameraInstance != null) {
      // Turns the flash off without firing a flash event, before the device is released.
      modifyFlashFlag(false, false);
      setPreviewDisplayAndCallback(null, null);
      try {
        mCameraInstance.setPreviewTexture(null);
      } catch (IOException e) {
        e.printStackTrace();
      }
      // The instance is nulled after release so every other method's null check stops using it.
      mCameraInstance.release();
      mCameraInstance = null;
      TCLog.i(TAG, "releaseCamera()");
      mIsCameraCreate = false;
    }
  }

  public boolean switchCamera(){
    if (!hasCamera()){
      return false;
    }
    if (!canSwitichCamera()){
      return false;
    }
    stopCamera();
    releaseCamera();
    // Rotates through the indices, for example with two cameras 1 becomes 0. The camera is left
    // released, so the caller must call openCamera and startCamera again.
    mCurrentCameraId = (mCurrentCameraId + 1) % mCameraCnt;
    return true;

  }

  public Camera getCameraInstance(){
    return mCameraInstance;
  }

  public boolean modifyFlashFlag(boolean flag){
    return modifyFlashFlag(flag, true);
  }

  private boolean modifyFlashFlag(boolean flag, boolean notify){
    // Server config can disable the flash entirely by setting mFlashLightFlag to 0.
    if (ServerConfig.get().isConfigFlashLightFlag()){
      if (ServerConfig.get().mFlashLightFlag == 0)
        return false;
    }
    if (null == mCameraInstance || !isBackCamera())
      return false;
    // Already in the requested state, so no parameter round trip is made.
    if (mFlashFlag == flag && isBackCamera())
      return true;

    Camera.Parameters param = null;
    try {
      param = mCameraInstance.getParameters();
    } catch (Exception e) {
      TCLog.e(TAG, "", e);
      return false;
    }

    // Prefers torch, then on, among the modes the camera reports; if neither is listed, torch is
    // tried anyway.
    String flashMood = findSettableValue(param.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON);
    if (TextUtils.isEmpty(flashMood))
      flashMood = Camera.Parameters.FLASH_MODE_TORCH;
    TCLog.w(TAG, TAG + "modifyFlashFlag() flashMood = " + flashMood + " flag=" + flag);
    param.setFlashMode(flag ? flashMood : Camera.Parameters.FLASH_MODE_OFF);
    try {
      mCameraInstance.setParameters(param);
      // The stored flag changes only once the device has accepted the new mode.
      mFlashFlag = flag;
      if (notify)
        notify(OnCameraListener.EVENT_MODIFY_FLASH_FLAG, flag);
      return true;
    } catch (RuntimeException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean getFlashFlag(){
    return mFlashFlag;
  }

  public int getPreviewOrientation(){
    // A save rotation from server config for this facing overrides the sensor-based value.
    ServerConfig.CameraParam configParam = ServerConfig.get().getCameraParam(isBackCamera());
    if (configParam != null && configParam.isConfigSaveRotate()){
      TCLog.d(TAG, "configParam.isConfigSaveRotate()");
      return configParam.mSaveRotate;
    }
    if (isBackCamera()){  
      // Back camera adds 90 modulo 360: device rotation 270 gives 0, 0 gives 90.
      return (mCurrentOrientation + ORIENTATION_90) % 360;
    }
    // Front camera mirrors the other way: rotation 90 gives 180, 0 gives 270.
    return ORIENTATION_270 - mCurrentOrientation;	
  }

  OrientationEventListener orientationEventListener = new OrientationEventListener(GloableValue.application, SensorManager.SENSOR_DELAY_NORMAL) {
    @Override
    public void onOrientationChanged(int orientation) {
      // Adds 45 and floors to a multiple of 90, so 350 becomes 395 % 360 = 35 and then 0, and 130
      // becomes 175 and then 90. An unknown reading of -1 yields 44 and then 0.
      mCurrentOrientation = (orientation + 45) % 360 / 90 * 90;
    }
  };


  private void setDisplayOrientation(){
    ServerConfig.CameraParam configParam = ServerConfig.get().getCameraParam(isBackCamera());

    // A capture rotation from server config for this facing replaces the device-list logic.
    if (configParam != null && configParam.isConfigCaptureRotate()){
      mCameraInstance.setDisplayOrientation(configParam.mCaptureRotate);
      notify(OnCameraListener.EVENT_SET_DISPLAY_ORIENTATION, configParam.mCaptureRotate);
      return ;
    }


    // Default is 90; models found in CameraCompatibleList switch to 270, with two lookups for the
    // front camera and one for the back.
    int degress = 90;
    try {
      boolean is270 = false;

      if (!isBackCamera()){
        is270 = CameraCompatibleList.isFoundProduct(CameraCompatibleList.KEY_PREVIEW_ORIENTATION_270_OF_FRONT_MODEL);
        boolean is2702 = CameraCompatibleList.isFoundProductFeatureRom(CameraCompatibleList.KEY_PREVIEW_ORIENTATION_270_OF_FRONT_MODEL_2);
        if (is270 || is2702){
          degress = 270 ;
        }

      }
      else{
        is270 = CameraCompatibleList.isFoundProduct(CameraCompatibleList.KEY_PREVIEW_ORIENTATION_270_OF_BACK_MODEL);
        if (is270){
          degress = 270 ;
        }
      }
      mCameraInstance.setDisplayOrientation(degress);
      notify(OnCameraListener.EVENT_SET_DISPLAY_ORIENTATION, 90);
    } catch (Exception e) {
      TCLog.e(TAG, "", e);
    }

  }

  public boolean isCameraCreate() {
    return mIsCameraCreate;
  }

  public boolean isBackCamera(){
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(mCurrentCameraId, info);
    return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /**
   * Chooses size, format and fps independently: each comes from server config when that entry is
   * set, otherwise from the camera's supported list.
   */
  private void setCameraParam(final Camera.Parameters param){
    if (param == null)
      return ;
    ServerConfig.CameraParam configParam = ServerConfig.get().getCameraParam(isBackCamera());
    List<Integer> listPreviewFormats = param.getSupportedPreviewFormats();
    List<int[]> listPreviewFpsRange = param.getSupportedPreviewFpsRange();
    // A null fps list only skips automatic fps selection, leaving the camera's own fps range
    // unchanged.
    if (listPreviewFpsRange == null){
      TCLog.e(TAG, "setCameraParam() param.getSupportedPreviewFpsRange()==null");
    }
    List<Camera.Size> listPreviewSizes = param.getSupportedPreviewSizes();
    mSize = null;
    int format = 0;
    int[] fpsRange =null;

    if (configParam != null && configParam.isConfigSize()){
      mSize = new CustomSize(configParam.mWidth, configParam.mHeight);
    } else {
      mSize = getPreviewSize(listPreviewSizes);
    }
    if(configParam != null && configParam.isConfigFormat()){
      format = configParam.mFormat;
    }else {
      format = getFormat(listPreviewFormats);
    }
    if (configParam != null && configParam.isConfigFps()){
      fpsRange = new int[]{configParam.mFpsMix, configParam.mFpsMax};
    } else if (listPreviewFpsRange != null) {
      fpsRange = getFpsRange(listPreviewFpsRange);
    }

    TCLog.d(TAG, "setCameraParam(), " + "format:" + VideoCodecUtil.formatInt2Str(format) + "; width:" + mSize.width + " height:" + mSize.height);
    if (fpsRange != null && fpsRange.length >= 2) {
      TCLog.d(TAG, "setCameraParam() fps:[" + fpsRange[0] + ", " + fpsRange[1] + "]");
    }

    // An fps range is applied only when one was found with at least two entries; format and size
    // are always set.
    param.setPreviewFormat(format);
    if (fpsRange != null && fpsRange.length >= 2) {
      param.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
    }

    param.setPreviewSize(mSize.width, mSize.height);

    notify(OnCameraListener.EVENT_SET_CAMERA_PARAM, mSize, format, fpsRange);
  }



  /**
   * Returns the first supported format in the priority order below. An empty or null list, or one
   * with none of them, notifies listeners and then throws.
   */
  private int getFormat(final List<Integer> listPreviewFormats){
    if (listPreviewFormats != null && !listPreviewFormats.isEmpty()) {
      for (int tmp : listPreviewFormats) {
        TCLog.d(TAG, TAG + " getFormat(), " + VideoCodecUtil.formatInt2Str(tmp));
      }
      //优先顺序: NV21(17), YV12(842094169), YUY2(20), RGB_565(4), JPEG(256), NV16(16)
      if(listPreviewFormats.contains(ImageFormat.NV21)){
        return ImageFormat.NV21;
      }else 	if(listPreviewFormats.contains(ImageFormat.YV12)){
        return ImageFormat.YV12;
      }else if(listPreviewFormats.contains(ImageFormat.YUY2)){
        return ImageFormat.YUY2;
      }else if(listPreviewFormats.contains(ImageFormat.RGB_565)){
        return ImageFormat.RGB_565;
      }else if(listPreviewFormats.contains(ImageFormat.JPEG)){
        return ImageFormat.JPEG;
      }else if(listPreviewFormats.contains(ImageFormat.NV16)){
        return ImageFormat.NV16;
      }
    }

    if (listPreviewFormats == null || listPreviewFormats.isEmpty()) {
      TCLog.w(TAG, TAG + " getFormat(), listPreviewFormats == null || listPreviewFormats.isEmpty()");
    }

    notify(OnCameraListener.EVENT_SET_CAMERA_PARAM, "no appropriate format");
    throw new IllegalStateException("no appropriate format");
  }

  /**
   * Matches only when both the minimum and maximum equal a supported range exactly; null or short
   * arrays never match.
   */
  private boolean isContansFpsRange(final List<int[]> listPreviewFpsRange, int[] fpsRange){
    if (listPreviewFpsRange != null && !listPreviewFpsRange.isEmpty()) {
      if (fpsRange != null && fpsRange.length >= 2) {
        for (final int[] tmpRange : listPreviewFpsRange) {
          if (tmpRange != null && tmpRange.length >= 2) {
            if (tmpRange[0] == fpsRange[0] && tmpRange[1] == fpsRange[1]) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Ranges are in thousandths of a frame per second, so TARGET for 25 fps is 25000.
   */
  private int[] getFpsRange(final List<int[]> listPreviewFpsRange){
    int[] afterRange = null;

    if (listPreviewFpsRange == null && listPreviewFpsRange.isEmpty()){
      return afterRange;
    }

    //fpsRange的格式是[min,max],eg:[30000,35000]
    afterRange = new int[2];
    afterRange[0] = Integer.MAX_VALUE;
    afterRange[1] = Integer.MAX_VALUE;

    final int TARGET = CodecParam.mDstVideoFPS * 1000;

    //fps min >= TARGET && 取 fps max 最小的
    for (int[] tmp : listPreviewFpsRange) {
      if (tmp != null && tmp.length >= 2) {
        TCLog.d(TAG, TAG + " getFpsRange(), [" + tmp[0] + ", " + tmp[1] + "]");
        // First pass keeps ranges whose minimum reaches TARGET and prefers the smallest maximum.
        // For [15000,30000], [30000,30000] and [25000,30000] with TARGET 25000, the second wins
        // because the third's equal maximum does not replace it.
        if (tmp[0] >= TARGET && tmp[1] < afterRange[1]) {
          afterRange[0] = tmp[0];
          afterRange[1] = tmp[1];
        }
      }
    }

    //如果找不到, fps min <= TARGET && 取 fps max 最大的
    if (afterRange[0] == Integer.MAX_VALUE || afterRange[1] == Integer.MAX_VALUE) {
      // Fallback takes ranges whose minimum is at or below TARGET and keeps the largest maximum;
      // if none qualifies the pair stays [0,0].
      afterRange[0] = 0;
      afterRange[1] = 0;

      for (int[] tmp : listPreviewFpsRange) {
        if (tmp != null && tmp.length >= 2) {
          if (tmp[0] <= TARGET && tmp[1] > afterRange[1]) {
            afterRange[0] = tmp[0];
            afterRange[1] = tmp[1];
          }
        }
      }
    }

    if (afterRange[0] != Integer.MAX_VALUE && afterRange[1] != Integer.MAX_VALUE) {
      return afterRange;
    }

    if (listPreviewFpsRange == null || listPreviewFpsRange.isEmpty()) {
      TCLog.w(TAG, TAG + " getFpsRange(), listPreviewFpsRange == null || listPreviewFpsRange.isEmpty()");
    }
    notify(OnCameraListener.EVENT_SET_CAMERA_PARAM, "no appropriate fpsRange");

    throw new IllegalStateException("no appropriate fpsRange");
  }

  /**
   * Exact width and height match against the supported list; a null or empty list gives false.
   */
  private boolean isContansSize(final List<Camera.Size> listPreviewSizes, CustomSize size){
    if (listPreviewSizes != null && !listPreviewSizes.isEmpty()) {
      for (final Camera.Size tmp : listPreviewSizes) {
        if (tmp.width == size.width && tmp.height == size.height) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Target width and height come from CodecParam, and the aspect test uses GloableValue.W over
   * GloableValue.H.
   */
  private CustomSize getPreviewSize(final List<Camera.Size> listPreviewSizes){
    int width = CodecParam.mDstVideoWidth;
    int height = CodecParam.mDstVideoHeight;

    //start init, 如果后面没有改动SIZE, 说明没有找到合适的SIZE
    CustomSize cSize = new CustomSize();

    TCLog.d(TAG, TAG + " getPreviewSize(), GloableValue.W:" + GloableValue.W + " GloableValue.H:" + GloableValue.H);

    //1. 过滤掉横向小于输出大小的 || 纵向小于输出大小的
    //2. 高 / 宽 不小于 GloableValue.W / GloableValue.H
    //3. 找到面积最小的
    if (listPreviewSizes != null && !listPreviewSizes.isEmpty()) {
      long area = Long.MAX_VALUE;
      long areaTmp = 0;

      for (final Camera.Size tmp : listPreviewSizes) {
        if (tmp == null)
          continue;
        // 640x480 wins the moment it is reached, even if smaller than the target, replacing any
        // candidate already found.
        if (tmp.height == 480 && tmp.width == 640) {
          //优先使用 640x480
          TCLog.d(TAG, "find default camera size");
          cSize = new CustomSize(tmp.width, tmp.height);
          break;
        }

        if (tmp.width < width || tmp.height < height)
          continue;

        // Aspect test on height over width: with W/H at 0.75, 1280x960 passes (0.75) but 1280x720
        // (0.5625) fails.
        if (((double) tmp.height / (double) tmp.width) >= ((double) GloableValue.W / GloableValue.H)) {
          // The product is computed in int and then widened to long.
          areaTmp = tmp.width * tmp.height;
          if (areaTmp < area) {
            area = areaTmp;
            cSize.width = tmp.width;
            cSize.height = tmp.height;
          } else if (areaTmp == area) {
            //面积相同时取宽度较小的
            if (tmp.width < cSize.width) {
              cSize.width = tmp.width;
              cSize.height = tmp.height;
            }
          }
        }
      }
    }

    //如果上面没有找到
    //找到面积最大的
    if (cSize.width <= 0 || cSize.height <= 0) {
      // Second pass drops the minimum-size rule and keeps the largest area that still passes the
      // aspect test.
      if (listPreviewSizes != null && !listPreviewSizes.isEmpty()) {
        long area = 0;
        long areaTmp = 0;

        for (final Camera.Size tmp : listPreviewSizes) {
          if (tmp == null)
            continue;
          if (((double) tmp.height / (double) tmp.width) >= ((double) GloableValue.W / GloableValue.H)) {
            areaTmp = tmp.width * tmp.height;
            if (areaTmp > area) {
              area = areaTmp;
              cSize.width = tmp.width;
              cSize.height = tmp.height;
            } else if (areaTmp == area) {
              //面积相同时取宽度较小的
              if (tmp.width < cSize.width) {
                cSize.width = tmp.width;
                cSize.height = tmp.height;
              }
            }
          }
        }
      }
    }

    if (cSize.width > 0 && cSize.height > 0) {
      return cSize;
    }

    if (listPreviewSizes == null || listPreviewSizes.isEmpty()) {
      TCLog.w(TAG, TAG + " getPreviewSize(), listPreviewSizes == null || listPreviewSizes.isEmpty()");
    }

    notify(OnCameraListener.EVENT_SET_CAMERA_PARAM, "no appropriate previewSize");
    throw new IllegalStateException("no appropriate previewSize");
  }

  /**
   * 返回第一个支持的值
   */
  private String findSettableValue(final Collection<String> supportedValues, final String... desiredValues) {
    // Tries desiredValues in the order given and returns the first one supported; returns null if
    // supportedValues is null or nothing matches.
    String result = null;
    if (supportedValues != null) {
      for (String desiredValue : desiredValues) {
        if (supportedValues.contains(desiredValue)) {
          result = desiredValue;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Event codes passed as the first argument to notify; the payload arguments after the code
   * differ per event.
   */
  public interface OnCameraListener extends Observer {
    int EVENT_CREATE_CAMERA = 0x01;
    int EVENT_SET_CAMERA_PARAM = 0x02;
    int EVENT_START_CAMERA = 0x03;
    int EVENT_STOP_CAMERA = 0x04;
    int EVENT_DESTORY_CAMERA = 0x05;
    int EVENT_SWITCH_CAMERA = 0x06;
    int EVENT_MODIFY_FLASH_FLAG = 0x07;
    int EVENT_INIT = 0x08;
    int EVENT_HANDLE_ONE_FRAME = 0x09;
    int EVENT_SET_DISPLAY_ORIENTATION = 0x0a;
  }

  /**
   * Subscribes the listener to all ten event codes.
   */
  public void addOnCameraListener(OnCameraListener listener) {
    add(listener, OnCameraListener.EVENT_CREATE_CAMERA, OnCameraListener.EVENT_SET_CAMERA_PARAM,
        OnCameraListener.EVENT_START_CAMERA, OnCameraListener.EVENT_STOP_CAMERA, OnCameraListener.EVENT_DESTORY_CAMERA,
        OnCameraListener.EVENT_SWITCH_CAMERA, OnCameraListener.EVENT_MODIFY_FLASH_FLAG, OnCameraListener.EVENT_INIT,
        OnCameraListener.EVENT_HANDLE_ONE_FRAME, OnCameraListener.EVENT_SET_DISPLAY_ORIENTATION);
  }

  public void removeOnCameraListener(OnCameraListener listener) {
    remove(listener);
  }

  public boolean getIsPreview() {
    return mIsPreview;
  }
}
