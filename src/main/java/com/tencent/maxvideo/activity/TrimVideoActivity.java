/*
 * Reads the video path from the fragment arguments, plays it in a FixedSizeVideoView and lets the
 * seek bar slide a fixed-length window over it, looping that window until the user answers. The
 * window length is fixed once the player is prepared. mStart and mLength are shared by the
 * listeners, the title and the result. mLength stays -1 until onPrepared, which keeps the seek
 * bar, the OK button and resume inactive. OK sends the path, start, end and length through
 * setResult and closes the host. Cancel or a play error returns RESULT_CANCELED, and a missing
 * path only finishes.
 */
package com.tencent.maxvideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.mediadevice.CodecParam;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.widget.trim.FixedSizeVideoView;

/**
 * The trim screen: plays "file_send_path", lets the user choose the start with the seek bar (the
 * length is the video's duration capped at CodecParam.mTotalTime) and returns the range on OK.
 */
public class TrimVideoActivity extends MaxVideoFragment implements View.OnClickListener {
    private static final String TAG = "TrimVideoActivity";

    private FixedSizeVideoView mVideoView;
    private SeekBar mSeekBar;
    private TextView mTitle;
    private View mBtnOk;

    private String mPath;
    private int mStart;
    /** -1 until the player is prepared */
    private int mLength = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(inflater, R.layout.maxvideo_activity_trim_video);
        mPath = getArguments() == null ? null : getArguments().getString("file_send_path");
        // With no path the root is returned unwired, so mVideoView stays null and onResume,
        // onPause and onDestroy skip the player.
        if (TextUtils.isEmpty(mPath)) {
            Toast.makeText(getActivity(), "视频参数错误", Toast.LENGTH_LONG).show();
            finish();
            return mRootView;
        }
        mVideoView = (FixedSizeVideoView) findViewById(R.id.video_view);
        mSeekBar = (SeekBar) findViewById(R.id.video_bar);
        mTitle = (TextView) findViewById(R.id.title);
        mBtnOk = findViewById(R.id.btn_ok);
        // OK is enabled only in onPrepared, so a result never carries the -1 length.
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = mVideoView.getDuration();
                // Suppose CodecParam.mTotalTime is 8000. A 20000 ms video gives mLength 8000 and a
                // seek bar max of 12000, so start plus length never passes the end. A 5000 ms
                // video gives mLength 5000 and max 0, so the whole video is the window.
                mLength = Math.min(duration, CodecParam.mTotalTime);
                mSeekBar.setMax(Math.max(0, duration - mLength));
                mVideoView.setPlayDuration(mStart, mLength);
                mVideoView.start();
                mBtnOk.setEnabled(true);
                updateTitle();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                TCLog.e(TAG, "play " + mPath + " error " + what + "," + extra);
                Toast.makeText(getActivity(), "播放视频文件错误", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
        });
        mVideoView.setOnFixVDPlayCompelteListener(new FixedSizeVideoView.OnTrimVDPlayCompelteListener() {
            @Override
            public void onComplete(MediaPlayer mp) {
                // When playback runs off the end of the file it restarts from the window's start.
                mVideoView.seekTo(mStart);
                mVideoView.start();
            }

            @Override
            public void onArriveTrimEnd(FixedSizeVideoView view, int startTime, int duration) {
                // plays the chosen range over and over
                view.seekTo(startTime);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes before the player is prepared are ignored, so mStart is still 0
                // when onPrepared applies it.
                if (mLength < 0) {
                    return;
                }
                mStart = progress;
                // Each move shifts the window: the start follows the bar in ms and the length
                // stays fixed.
                mVideoView.setPlayDuration(mStart, mLength);
                updateTitle();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mVideoView.setVideoPath(mPath);
        return mRootView;
    }

    private void updateTitle() {
        mTitle.setText(seconds(mStart) + " - " + seconds(mStart + mLength));
    }

    /**
     * Whole seconds plus one truncated tenths digit, so 12345 ms gives "12.3秒" and 999 gives
     * "0.9秒".
     */
    private static String seconds(int ms) {
        return ms / 1000 + "." + ms % 1000 / 100 + "秒";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            Intent data = new Intent();
            data.putExtra("file_send_path", mPath);
            data.putExtra("start_time", mStart);
            // Every time is in ms, and end_time is always start_time plus file_send_duration.
            data.putExtra("end_time", mStart + mLength);
            data.putExtra("file_send_duration", mLength);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (id == R.id.btn_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts on resume only once the player has been prepared.
        if (mVideoView != null && mLength >= 0) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }
}
