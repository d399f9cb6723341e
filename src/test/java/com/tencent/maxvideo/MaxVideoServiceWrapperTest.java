/*
 * Checks that the wrapper binds the host's MaxVideoService component, logs the connection and
 * unbinds, and that a second stop returns true and a start with a null context returns false.
 */
package com.tencent.maxvideo;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaxVideoServiceWrapperTest {
    @Test
    public void bindsTheHostServiceAndUnbinds() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app.getPackageName(), "com.tencent.maxvideo.MaxVideoService");
        // Registers a Binder for that component so Robolectric completes the bind.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder());
        MaxVideoServiceWrapper wrapper = new MaxVideoServiceWrapper();

        assertTrue(wrapper.startService(app));
        // Idling the main looper delivers the connection callback before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(wrapper));
        assertTrue(ShadowLog.getLogsForTag("MaxVideo.Plugin.Service").get(0).msg.startsWith("Service Connected with"));

        assertTrue(wrapper.stopService(app));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(wrapper));
        // A second stop still returns true.
        assertTrue(wrapper.stopService(app));
        assertFalse(wrapper.startService(null));
    }
}
