/*
 * Gives every IWatermark method a body that does nothing, with the getters returning null, so a
 * subclass overrides only the calls it reacts to; the blank and frame-showing pages inside
 * ViewPagerItem build on it.
 */
package com.tencent.maxvideo.watermark;

import android.view.View;

import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.mediadevice.AVCodec;

/**
 * 水印空实现
 */

    class DefaultWatermark implements IWatermark {

        @Override
        public void setWatermarkInfo(WatermarkInfo data) {

        }

        @Override
        public WatermarkInfo getWatermarkInfo() {
            // Null here; ViewPagerItem answers this call from its own field, so its inner pages
            // never reach this.
            return null;
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public void recycle() {

        }

        @Override
        public void reload() {

        }

        @Override
        public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg) {

        }

        @Override
        public void timeExpire(int curCnt) {

        }

        @Override
        public void setVisibilityYellow(int visibility) {

        }

        @Override
        public void setVisibilityMusic(int visibility) {

        }

        @Override
        public void setUpdate(boolean isUpdate) {

        }
    }
