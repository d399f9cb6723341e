package com.tencent.maxvideo;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.component.plugin.PluginHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void entryShowsRecorder() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addSystemAvailableFeature(new android.content.pm.FeatureInfo());
        Bundle args = new Bundle();
        args.putInt("maxvideo.start", 10086);
        args.putLong("maxvideo.uin", 10001L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginHostActivity.class)
                .putExtra(PluginHostActivity.EXTRA_FRAGMENT, MaxVideoEntry.class.getName())
                .putExtra(PluginHostActivity.EXTRA_ARGS, args);
        ActivityController<PluginHostActivity> c = Robolectric.buildActivity(PluginHostActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("shown: " + c.get().getPluginFragment());
        assertNotNull(c.get().getPluginFragment());
    }
}
