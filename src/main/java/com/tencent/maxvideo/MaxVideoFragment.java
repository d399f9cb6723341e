package com.tencent.maxvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.component.plugin.PluginHostActivity;
import com.tencent.maxvideo.common.GloableValue;

/**
 * Base of every plug-in screen: a support Fragment that the host activity shows. Results and
 * finishing go to the host activity; back and touch events come from it.
 */
public class MaxVideoFragment extends Fragment {

    protected View mRootView;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context and the plug-in's directories are set here because onAttach runs
        // before onCreate and onCreateView, so screen code can rely on GloableValue.
        GloableValue.setApplication(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a first start, so overrides of onRestoreState must accept
        // null.
        onRestoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mUin", GloableValue.sUin);
        onSaveState(outState);
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onRestoreState(Bundle savedInstanceState) {
    }

    protected void setContentView(LayoutInflater inflater, int layoutResId) {
        // Inflated without a parent, so the layout root's own layout params are not applied. Until
        // this runs, mRootView is null and findViewById returns null.
        mRootView = inflater.inflate(layoutResId, null);
    }

    public View findViewById(int id) {
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    public void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        // Inside the plug-in host, the result goes through setPluginResult. In any other activity,
        // the activity's own result is set. Without an activity, the result is dropped.
        if (activity instanceof PluginHostActivity) {
            // the host hands it on to the entry that started this screen
            ((PluginHostActivity) activity).setPluginResult(resultCode, data);
        } else if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getConfigInt(String key, int defValue) {
        Bundle args = getArguments();
        return args == null ? defValue : args.getInt(key, defValue);
    }

    public void postToUiThread(Runnable runnable) {
        // Posts to the main looper whether or not the fragment is still attached.
        mUiHandler.post(runnable);
    }

    /**
     * @return true when the screen handled the back key itself
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * @return true when the event is consumed and the host should not dispatch it further
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
