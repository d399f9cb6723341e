package com.tencent.maxvideo.activity;

import com.tencent.maxvideo.MaxVideoFragment;

/**
 * SKELETON: the trim screen. To be written.
 */
public class TrimVideoActivity extends MaxVideoFragment {
}
