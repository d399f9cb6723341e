/*
 * Base screen for the video editing steps. It takes recording data from an argument Bundle or a
 * saved state, and shows a ViewPager of watermarks with a dot or "n/total" page indicator. The
 * watermark on the selected page is wired into RecordManager's watermark timer and codec
 * callbacks. Watermark segments are kept as WatermarkRecordInfo entries whose start and end
 * indices come from mCurtCnt. Subclasses customise behaviour through the empty or trivial hooks:
 * getSettingIntent, switchWatermark, setBGMusic, otherHandle, onHandleMessage and resetFilePath.
 */
package com.tencent.maxvideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.common.GloableValue;
import com.tencent.maxvideo.common.MessageStruct;
import com.tencent.maxvideo.mediadevice.AVCodec;
import com.tencent.maxvideo.mediadevice.RecordManager;
import com.tencent.maxvideo.plugin.R;
import com.tencent.maxvideo.report.MakeVideoReportObj;
import com.tencent.maxvideo.report.MakeVideoReporter;
import com.tencent.maxvideo.tools.TCLog;
import com.tencent.maxvideo.watermark.IWatermark;
import com.tencent.maxvideo.watermark.LoadWatermark;
import com.tencent.maxvideo.watermark.ViewPagerAdapter;
import com.tencent.maxvideo.watermark.WatermarkRecordInfo;
import com.tencent.maxvideo.widget.ActionSheet;
import com.tencent.maxvideo.widget.DotNumberView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseActivity extends
        MaxVideoFragment implements AVCodec.AVCodecCallback, DotNumberView.OnNumberChangeListener {
    /**
     * Static, but every constructor overwrites it with the runtime subclass name, so it holds the
     * name of whichever instance was constructed last.
     */
    protected static String TAG ;
    private static final int MENU_ID_SETTING = Menu.FIRST;
    /**
     * Above this many pages the dot indicator is hidden and a "selected/total" text label is shown
     * instead.
     */
    private static int SHOW_DOT_MAX = 9;

    protected DisplayMetrics mDM;

    //ViewPager navigation
    protected ViewPager mViewViewpagerWatermark;
    protected DotNumberView mViewNavigation;
    protected TextView mViewNavigationNum;
    private boolean mHideNavigation = false;

    protected IWatermark mLastWatermark;

    protected ActionSheet mActionSheet;

    protected ViewPagerAdapter mAdapterWatermark;

    protected MakeVideoReportObj mReport;

    /**
     * Static, so it is shared by all instances; while it is empty, setViewPagerCurrentItem leaves
     * the pager on its default page.
     */
    protected static String mWatermarkId = "";
    protected String mRefer;

    //从录像界面携带而来的数据
    protected int mTotalFrame_clark;
    protected String mFilePath_clark;
    protected String mCoverFilePath_clark;
    protected String mFileDir_clark;
    protected String mWaterMark_clark;
    protected List<WatermarkRecordInfo> mWatermarkList;
    /**
     * Frame position used as the start and end index of watermark segments; it is first read from
     * the "maxvideo.video.index" argument.
     */
    protected int mCurtCnt;
    protected HashMap<Integer, Boolean> mFlagMap ;

    //音乐参数
    protected int selected_music_index = 0;
    protected int selected_music_res = 0;

    public BaseActivity() {
        TAG = getClass().getSimpleName();
        mFlagMap = new HashMap<>();
    }

    /**
     * Each value is stored under a key equal to its field name, and onRestoreState reads the same
     * keys, so a rename must be made in both places. mWatermarkList must be a Serializable list
     * for the cast to succeed; the ArrayList created in startMarkUpWater is one.
     */
    protected void onSaveState(Bundle outState) {
        if (outState == null)
            return;
        outState.putInt("mTotalFrame_clark", mTotalFrame_clark);
        outState.putString("mFilePath_clark", mFilePath_clark);
        outState.putString("mCoverFilePath_clark", mCoverFilePath_clark);
        outState.putString("mFileDir_clark", mFileDir_clark);
        outState.putString("mWaterMark_clark", mWaterMark_clark);
        outState.putSerializable("mWatermarkList", (Serializable) mWatermarkList);
        outState.putInt("mCurtCnt", mCurtCnt);
        outState.putSerializable("mFlagMap", mFlagMap);
        outState.putBoolean("mHideNavigation", mHideNavigation);
        outState.putInt("totalNavigation", totalNavigation);
        outState.putInt("selectedNavigation", selectedNavigation);
    }

    protected void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return ;
        // Keys missing from the Bundle give 0 or false for the primitive fields and null for the
        // strings and serialized objects.
        mTotalFrame_clark = savedInstanceState.getInt("mTotalFrame_clark");
        mFilePath_clark = savedInstanceState.getString("mFilePath_clark");
        mCoverFilePath_clark = savedInstanceState.getString("mCoverFilePath_clark");
        mFileDir_clark = savedInstanceState.getString("mFileDir_clark");
        mWaterMark_clark = savedInstanceState.getString("mWaterMark_clark");
        // Unchecked casts: the stored object's type is only checked when its elements are later
        // used.
        mWatermarkList = (List<WatermarkRecordInfo>) savedInstanceState.getSerializable("mWatermarkList");
        mCurtCnt = savedInstanceState.getInt("mCurtCnt");
        mFlagMap = (HashMap<Integer,Boolean>)savedInstanceState.getSerializable("mFlagMap");
        mHideNavigation = savedInstanceState.getBoolean("mHideNavigation");
        totalNavigation = savedInstanceState.getInt("totalNavigation");
        selectedNavigation = savedInstanceState.getInt("selectedNavigation");
    }

    /**
     * Nothing is sent while mReport is null; otherwise the report's string form is what gets sent.
     */
    protected void report() {
        if(mReport == null) {
            TCLog.w(TAG, " report() mReport is null");
            return;
        }
        TCLog.d(TAG, "sUin = " + GloableValue.sUin);
        MakeVideoReporter.report(mReport.toString());
        TCLog.i(TAG, "report() " + mReport.toString());
    }

    /*
     * setting menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is handled here, and the call still falls through to the superclass.
        if (item.getItemId() == MENU_ID_SETTING) {
            toSetting();
        }
        return super.onOptionsItemSelected(item);
    }

    protected Intent getSettingIntent() {
        return null;
    }

    /**
     * The base getSettingIntent returns null, so this does nothing until a subclass supplies an
     * intent; then the new screen starts and this one finishes.
     */
    protected void toSetting() {
        Intent it = getSettingIntent();
        if (it != null) {
            startActivity(it);
            finish();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object. Every
     * message goes to onHandleMessage, and that method's return value is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    protected Handler getHandler() { return mHandler; }

    /**
     * The base version only reports whether a message was given; subclasses override it to act on
     * message contents.
     */
    protected boolean onHandleMessage(Message msg) {
        if(null == msg ){
            return false;
        }

        return true;
    }


    /**
     * 自动跳转到上次选择的水印
     */
    protected void setViewPagerCurrentItem() {
        if (TextUtils.isEmpty(mWatermarkId)) {
            return;
        }

        // Found indices map onto pager positions with an offset of one, except index 0, which also
        // lands on page 1. For example, index 0 goes to page 1 and index 3 goes to page 4.
        int index = LoadWatermark.getWatermarkIndex(mWatermarkId);

        TCLog.d(TAG, "currenteItem index = " + index);
        if (index == 0) {
            mViewViewpagerWatermark.setCurrentItem(1);
        } else {
            mViewViewpagerWatermark.setCurrentItem(index+1);
        }
    }

    protected void initWatermark() {
        // Both listeners below use mViewNavigation, which is only looked up at the end of this
        // method.
        mViewViewpagerWatermark = (ViewPager) findViewById(R.id.watermark);
        mViewViewpagerWatermark.setVisibility(View.VISIBLE);
        // The pager's pages come from LoadWatermark.getData applied to this fragment's arguments.
        mAdapterWatermark = new ViewPagerAdapter(getActivity(), LoadWatermark.getData(getArguments()));
        mViewViewpagerWatermark.setAdapter(mAdapterWatermark);
        setViewPagerCurrentItem();
        mAdapterWatermark.setOnAddItemListener(new ViewPagerAdapter.OnAddItemListener() {
            @Override
            public void onAddItemListener(int position, IWatermark watermark, boolean isFirst) {
                if (isFirst) {
                    // Only the current page sets up the navigation and callbacks, because no
                    // page-change event has fired yet for the initial page.
                    mViewNavigation.setSelected(position, mAdapterWatermark.getCount());
                    registerCallback(getCurrentWatermark());
                    // Seeding mLastWatermark lets the first onPageSelected unregister this
                    // watermark.
                    mLastWatermark = getCurrentWatermark();
                }
            }
        });

        mViewViewpagerWatermark.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                mViewNavigation.setSelected(position, mAdapterWatermark.getCount());
                // The old watermark must be unregistered before the new one is registered.
                // Unregistering clears the timer's single callback, so the reverse order would
                // leave the timer with no callback.
                unregisterCallback(mLastWatermark);
                IWatermark currentWatermark = getCurrentWatermark();
                registerCallback(currentWatermark);
                // The hook runs after registration, so a subclass sees the new watermark already
                // attached to the timer and codec.
                switchWatermark(mLastWatermark, currentWatermark);
                mLastWatermark = currentWatermark;
            }

        });

        mViewNavigation = (DotNumberView) findViewById(R.id.navigation);
        mViewNavigation.setDotImageDrawable(R.drawable.maxvideo_selector_dot);
        mViewNavigation.setOnNumberChangeListener(this);

        mViewNavigationNum = (TextView) findViewById(R.id.navigation_num);
    }

    protected void switchWatermark(IWatermark lastWM, IWatermark currentWM) {
        //子类如果有其他操作可以重载此方法
    }

    protected void setBGMusic() {
        //子类如果有其他操作可以重载此方法
    }

    /**
     * A null watermark is ignored. Otherwise the watermark is flagged for update, made the timer's
     * only callback with its count reset to 0, and added to the codec callbacks, after which the
     * setBGMusic hook runs.
     */
    protected void registerCallback(IWatermark callback) {
        TCLog.d(TAG,"registerCallback(), cur:"+callback);
        if (callback != null) {
            callback.setUpdate(true);
            RecordManager.get().getWatermarkTimer().setTimerCallback(callback);
            RecordManager.get().getWatermarkTimer().setCurCnt(0);
            RecordManager.get().getAVideoCodec().addCodecCallback(callback);
            setBGMusic();
        }
    }

    protected void unregisterCallback(IWatermark callback) {
        TCLog.d(TAG,"unregisterCallback(), last:"+callback);
        if (callback != null) {
            // The timer callback is cleared whatever watermark it currently holds, not only when
            // it holds this one.
            RecordManager.get().getWatermarkTimer().setTimerCallback(null);
            RecordManager.get().getAVideoCodec().removeCodecCallback(callback);
        }
    }

    /**
     * Returns null until initWatermark has created the pager and adapter.
     */
    protected IWatermark getCurrentWatermark() {
        if (mViewViewpagerWatermark == null || mAdapterWatermark == null) {
            return null;
        }

        return mAdapterWatermark.getItem(mViewViewpagerWatermark.getCurrentItem());
    }

    protected void otherHandle( int curtCnt){

    }

    /**
     * Every recorded segment is rewritten with the current watermark's type and dir, so all clips
     * end up with one watermark. The clip count is the list size, including any null entries.
     * mReport must be set before this runs.
     */
    protected void markUpWater() {
        TCLog.d(TAG,"markUpWater()");
        IWatermark watermark = getCurrentWatermark();

        if (watermark == null || mWatermarkList == null) {
            return;
        }

        for (WatermarkRecordInfo item : mWatermarkList) {
            if (item != null) {
                item.mType = watermark.getWatermarkInfo().mType;
                item.mDir = watermark.getWatermarkInfo().mDir;
            }
        }
        mWaterMark_clark = watermark.getWatermarkInfo().mDir;

        mReport.mClipCount = mWatermarkList.size();
        TCLog.d(TAG,"markUpWater(), mReport.mClipCount:"+mReport.mClipCount);
    }

    protected void startMarkUpWater() {
        IWatermark watermark = getCurrentWatermark();

        if (watermark == null) {
            return;
        }

        if (mWatermarkList == null) {
            mWatermarkList = new ArrayList<WatermarkRecordInfo>();
        }

        WatermarkRecordInfo info = new WatermarkRecordInfo();
        info.mType = watermark.getWatermarkInfo().mType;
        info.mDir = watermark.getWatermarkInfo().mDir;
        // A non-zero count is shifted by one so that a new segment does not share its first frame
        // with the previous segment's end. For example, mCurtCnt 0 gives start 0, and mCurtCnt 30
        // gives start 31 after a segment that ended at 30.
        info.mStartIndex = mCurtCnt == 0 ? mCurtCnt : mCurtCnt + 1;
         // The hook gets the count before the new segment is added to the list.
         otherHandle(mCurtCnt);

        mWatermarkList.add(info);
    }

    /**
     * Closes only the most recently started segment, ending it at the current count; nothing
     * happens if no segment exists.
     */
    protected void endMarkUpWater() {
        if (mWatermarkList == null || mWatermarkList.isEmpty()) {
            return;
        }

        WatermarkRecordInfo info = mWatermarkList.get(mWatermarkList.size() - 1);

        if (info != null) {
            info.mEndIndex = mCurtCnt;
        }
    }

    protected void resetWatermarkList() {
        if (mWatermarkList != null) {
            mWatermarkList.clear();
        }
    }

    /**
     * Returns the first non-null segment whose inclusive range [mStartIndex, mEndIndex] contains
     * index, or null. With segments [0,30] and [31,60], index 31 returns the second one.
     */
    protected WatermarkRecordInfo getWatermarkInfo(int index) {

        if (mWatermarkList == null) {
            return null;
        }

        for (WatermarkRecordInfo item : mWatermarkList) {
            if (item == null) {
                continue;
            }

            if ((item.mStartIndex <= index) && (item.mEndIndex >= index)) {
                return item;
            }
        }

        return null;
    }



    /**
     * A null Bundle changes nothing. String keys missing from the Bundle set their fields to null,
     * and missing int keys set them to 0.
     */
    protected void setData(Bundle data) {
        if (data == null) {
            return;
        }
        mFilePath_clark = data.getString("maxvideo.file.mp4");
        mCoverFilePath_clark = data.getString("maxvideo.file.cover");
        mTotalFrame_clark = data.getInt("maxvideo.frames");
        mFileDir_clark = data.getString("maxvideo.file.path");
        mWaterMark_clark = data.getString("maxvideo.watermark");
        mCurtCnt = data.getInt("maxvideo.video.index");
        selected_music_res = data.getInt("maxvideo.bgmusic");
        mRefer = data.getString("video_refer");
    }

    protected void resetFilePath() {
    }

    @Override
    public void onAVCodecEvent(AVCodec.AVCodecCallback callback, MessageStruct msg){

    }

    private int totalNavigation;
    private int selectedNavigation;

    @Override
    public void onNumberChange(int total, int selected) {
        showNavigation(total, selected);
    }

    /**
     * Re-renders using the last values that showNavigation stored.
     */
    protected void hideNavigation(boolean hide) {
        mHideNavigation = hide;
        showNavigation(totalNavigation, selectedNavigation);
    }

    private void showNavigation(int total, int selected) {
        // While hidden, both views are gone and the incoming values are not stored, so un-hiding
        // shows the last values received before hiding.
        if (mHideNavigation) {
            mViewNavigation.setVisibility(View.GONE);
            mViewNavigationNum.setVisibility(View.GONE);
            return;
        }
        totalNavigation = total;
        selectedNavigation = selected;
        // Out-of-range values are still stored, but neither view is changed.
        if (total < 0 || selected < 0 || selected >= total) {
            return;
        }
        // For example, 12 pages with selection 0 show the text "1/12" with the dots hidden, while
        // 5 pages show the dots and hide the text.
        if (total > SHOW_DOT_MAX) {
            mViewNavigation.setVisibility(View.GONE);
            mViewNavigationNum.setText((selected + 1) + "/" + total);
            mViewNavigationNum.setVisibility(View.VISIBLE);
        } else {
            mViewNavigation.setVisibility(View.VISIBLE);
            mViewNavigationNum.setVisibility(View.GONE);
        }
    }

}
