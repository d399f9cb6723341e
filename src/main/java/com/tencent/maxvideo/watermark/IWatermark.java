/*
 * Declares what a watermark page must do: take its info, expose its view, free and reload its
 * image, and toggle updating and badge visibility; through the extended callback types it also
 * receives codec frame events and timer ticks.
 */
package com.tencent.maxvideo.watermark;

import android.view.View;

import com.tencent.maxvideo.mediadevice.AVCodec;

public interface IWatermark extends WatermarkConstants, AVCodec.AVCodecCallback, WatermarkTimer.TimerCallback {

    /**
     * 设置水印信息
     */
    void setWatermarkInfo(WatermarkInfo data);

    /**
     * 获取水印信息
     */
    WatermarkInfo getWatermarkInfo();

    /**
     * 获取水印主view
     */
    View getView();

    /**
     * 回收
     */
    void recycle();

    /**
     * 重新加载
     */
    void reload();

    /**
     * 设置是否需要更新
     */
    void setUpdate(boolean isUpdate);

    /**
     * 设置黄标visibility
     */
    void setVisibilityYellow(int visibility);

    /**
     * 设置音乐visibility
     */
    void setVisibilityMusic(int visibility);
}
