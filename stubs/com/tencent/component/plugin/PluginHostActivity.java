// Stand-in for the host app's activity that shows plug-in fragments. It shows the fragment
// class its intent names, with the intent's arguments, and passes back presses and touches on
// to the shown plug-in screen. A screen that the entry hands off to is shown over the hidden
// entry, and its result goes to the entry's onActivityResult when it finishes.
package com.tencent.component.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.plugin.R;

import java.lang.reflect.Method;

public class PluginHostActivity extends FragmentActivity {
    public static final String EXTRA_FRAGMENT = "plugin.fragment";
    public static final String EXTRA_ARGS = "plugin.args";
    /** The entry that handed off to the shown screen: hidden until that screen finishes. */
    private Fragment mCaller;
    private int mResultCode = RESULT_CANCELED;
    private Intent mResultData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginManager.getInstance(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);
        String className = getIntent().getStringExtra(EXTRA_FRAGMENT);
        if (savedInstanceState == null && className != null) {
            replacePluginFragment(className, getIntent().getBundleExtra(EXTRA_ARGS));
        }
    }

    public void replacePluginFragment(String className, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, className, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mCaller = getSupportFragmentManager().findFragmentById(R.id.container);
        if (mCaller != null) {
            transaction.hide(mCaller);
        }
        transaction.add(R.id.container, fragment).commit();
    }

    /** A plug-in screen's result: the activity's result, and what the entry is handed. */
    public void setPluginResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
        setResult(resultCode, data);
    }

    /** A screen that an entry handed off to finishes into the entry's onActivityResult. */
    @Override
    public void finish() {
        Fragment caller = mCaller;
        mCaller = null;
        if (caller == null) {
            super.finish();
        } else {
            caller.onActivityResult(0, mResultCode, mResultData);
        }
    }

    public MaxVideoFragment getPluginFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof MaxVideoFragment ? (MaxVideoFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        MaxVideoFragment fragment = getPluginFragment();
        if (fragment != null) {
            try {
                Method method = MaxVideoFragment.class.getDeclaredMethod("onBackPressed");
                method.setAccessible(true);
                if ((Boolean) method.invoke(fragment)) {
                    return;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        MaxVideoFragment fragment = getPluginFragment();
        if (fragment != null && fragment.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MaxVideoFragment fragment = getPluginFragment();
        if (fragment != null && fragment.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
