/*
 * Wraps one watermark entry for the pager, forwarding every IWatermark call except
 * getWatermarkInfo to an inner page picked by mType: an image page for 1 or 2, a blank View
 * otherwise. Timer ticks make the image page ask the codec for a frame, a matching
 * MSG_WATERMARK_FRAME event turns the pixel array into a Bitmap, and a Handler sets it on the view
 * under mLock. setWatermarkInfo must come first, as it creates the inner page the other calls go
 * to.
 */
package com.tencent.maxvideo.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.tools.TCLog;

public class ViewPagerItem implements IWatermark {
    private static String TAG = null;

    private Context mContext;
    private IWatermark mItemView;
    private WatermarkInfo mData;

    public ViewPagerItem(Context context) {
        mContext = context;
        TAG = getClass().getSimpleName();
    }

    @Override
    public void setWatermarkInfo(WatermarkInfo data) {
        mData = data;

        // mData is assigned first because the image page's constructor reads it to choose the
        // badge's visibility.
        mItemView = factory(mData.mType);
        mItemView.setWatermarkInfo(mData);
    }

    @Override
    public WatermarkInfo getWatermarkInfo() {
        return mData;
    }

    @Override
    public View getView() {
        return mItemView.getView();
    }

    @Override
    public void recycle() {
        mItemView.recycle();
    }

    @Override
    public void reload() {
        mItemView.reload();
    }

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {
        mItemView.onAVCodecEvent(callback, msg);
    }

    @Override
    public void timeExpire(int curCnt)
    {
        mItemView.timeExpire(curCnt);
    }

    @Override
    public void setVisibilityYellow(int visibility) {
        mItemView.setVisibilityYellow(visibility);
    }

    @Override
    public void setVisibilityMusic(int visibility) {
        mItemView.setVisibilityMusic(visibility);
    }

    @Override
    public void setUpdate(boolean isUpdate) {
        mItemView.setUpdate(isUpdate);
    }

    @Override
    public String toString(){
        // Log lines that print this item show its folder path.
        return mData.mDir;
    }

    private IWatermark factory(int type) {
        switch (type) {
            case 1: // 静态水印
                return new StaticWatermark();
            case 2: // 动态水印
                return new DynamicWatermark();
            default:
                return new NoneWatermark();
        }
    }

    /**
     * Used for any mType other than 1 or 2: a bare View and no-op callbacks.
     */
    private class NoneWatermark extends DefaultWatermark {
        private View mRoot;

        public NoneWatermark() {
            mRoot = new View(mContext);
        }

        @Override
        public View getView() {
            return mRoot;
        }
    }

    /**
     * Adds nothing, so type 1 behaves exactly like type 2.
     */
    private class StaticWatermark extends DynamicWatermark {
    }

    private class DynamicWatermark extends DefaultWatermark {
        private View mRoot;
        private ImageView mImg;
        private ImageView mYellow;

        private Bitmap mBitmapUI;

        /**
         * Made on the thread that builds the page, so frames posted to it are applied on that
         * thread's looper.
         */
        private Handler mHandler;
        /**
         * Guards mBitmapUI, which the posted frame task, timer ticks and recycle all touch.
         */
        private Object mLock = new Object();
        /**
         * setUpdate(false) makes incoming frames ignored and stops frame requests; volatile so a
         * write is seen by other threads.
         */
        private volatile boolean mUpdate = true;

        /**
         * The range the shown bitmap covers; each arriving frame resets both to 0, so only a tick
         * with curCnt 0 keeps it without a new request.
         */
        private int mStartIndex, mEndIndex;

        public DynamicWatermark() {
            mHandler = new Handler();
            mRoot = LayoutInflater.from(mContext).inflate(R.layout.viewpager_itemview, null);
            mImg = (ImageView) mRoot.findViewById(R.id.album_imgview);
            mYellow = (ImageView)mRoot.findViewById(R.id.flag_yellow);

            if(mData.isYellow()){
                mYellow.setVisibility(View.VISIBLE);
            }else{
                mYellow.setVisibility(View.GONE);
            }
        }

        /**
         * Ignores its argument; right after construction no bitmap exists, so the image stays
         * empty until the first frame arrives.
         */
        @Override
        public void setWatermarkInfo(WatermarkInfo data) {
            update();
        }

        /**
         * Afterwards the bitmap is null, so reload shows nothing and the next tick requests a new
         * frame.
         */
        @Override
        public void recycle() {
            synchronized(mLock){
                if(mBitmapUI != null){
                    mBitmapUI.recycle();
                    mBitmapUI = null;
                }
            }
            mImg.setImageBitmap(null);
        }

        @Override
        public void reload()
        {
            update();
        }

        @Override
        public View getView() {
            return mRoot;
        }

        @Override
        public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {
            // 水印帧数据回调
            if(msg.mId == AVCodec.MSG_WATERMARK_FRAME){
                String watermark = (String) msg.mObj1;
                // Frames for another folder, with an empty name, or while updates are off are
                // dropped; mObj0 must hold at least mDstVideoWidth times mDstVideoHeight pixels.
                if(mUpdate && !TextUtils.isEmpty(watermark) && watermark.equals(mData.mDir)) {
                    try {
                        final Bitmap tmp = Bitmap.createBitmap((int[]) msg.mObj0, CodecParam.mDstVideoWidth,
                                CodecParam.mDstVideoHeight, Bitmap.Config.ARGB_8888);

                        // The Bitmap is built here but swapped in on the handler's thread,
                        // recycling the previous one under the lock before update shows it.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                mStartIndex = 0;
                                mEndIndex = 0;
                                synchronized (mLock){
                                    if(mBitmapUI != null){
                                        mBitmapUI.recycle();
                                        mBitmapUI = null;
                                    }
                                    mBitmapUI = tmp;
                                }
                                update();
                            }
                        });
                    }catch ( OutOfMemoryError e){
                        // An allocation failure drops only this frame after logging.
                        TCLog.e(ViewPagerItem.TAG, "onAVCodecEvent OOM");
                    }
                }
            }
        }

        @Override
        public void timeExpire(final int curCnt)
        {
            // Example: curCnt 5 with a live bitmap and a range of 0 to 0 sends a request passing
            // 7, since 5*3/2 rounds down in integer math.
            if(mUpdate) {
                boolean isRequest = false;
                synchronized (mLock){
                    isRequest = mBitmapUI == null || mBitmapUI.isRecycled()
                            || curCnt > mEndIndex
                            || curCnt < mStartIndex;
                }
                if(isRequest){
                    RecordManager.get().getAVideoCodec().getWatermarkFrame(mData,curCnt * 3/2);
                }
            }
        }

        @Override
        public void setVisibilityYellow(int visibility) {
            if(mYellow != null){
                mYellow.setVisibility(visibility);
            }
        }

        @Override
        public void setVisibilityMusic(int visibility) {
        }

        @Override
        public void setUpdate(boolean isUpdate) {
            mUpdate = isUpdate;
        }

        /**
         * Only a live bitmap is set; a missing or recycled one leaves the ImageView unchanged.
         */
        private void update(){
            synchronized (mLock){
                if(mImg != null && mBitmapUI != null && !mBitmapUI.isRecycled()){
                    mImg.setImageBitmap(mBitmapUI);
                }
            }
        }
    }
}
