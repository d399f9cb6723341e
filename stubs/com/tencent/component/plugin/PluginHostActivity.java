// Stand-in for the host app's activity that shows plug-in fragments. It shows the fragment
// class its intent names, with the intent's arguments, and passes back presses and touches on
// to the shown plug-in screen.
package com.tencent.component.plugin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.maxvideo.MaxVideoFragment;
import com.tencent.maxvideo.plugin.R;

import java.lang.reflect.Method;

public class PluginHostActivity extends FragmentActivity {
    public static final String EXTRA_FRAGMENT = "plugin.fragment";
    public static final String EXTRA_ARGS = "plugin.args";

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
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
